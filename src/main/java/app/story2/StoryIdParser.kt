package app.story2

import android.util.Base64
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.qualalia.spica.nextviewer.util.XId

/**
 * Reads what an episode's xid names: the xid is the episode's id record (XId) as JSON, in URL-safe
 * Base64. The format type is written in its lowercase code ("fv", "pv").
 */
object StoryIdParser {
    private val mapper = ObjectMapper()
        .configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .registerModule(KotlinModule.Builder().build())

    /** Null when the xid is not such a record. */
    fun parse(xid: String): XId? = try {
        mapper.readValue(Base64.decode(xid, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), XId::class.java)
    } catch (e: Exception) {
        null
    }
}
