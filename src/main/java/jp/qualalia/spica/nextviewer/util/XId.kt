/*
 * Holds the viewer parameters that Jackson reads from JSON. @Keep stops shrinking from renaming
 * the fields those annotations bind to.
 */
package jp.qualalia.spica.nextviewer.util

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonProperty
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

@Keep
data class XId(
        @JsonProperty("userId")
        val userId: String,
        @JsonProperty("userStatus")
        val userStatus: Int,
        @JsonProperty("bookId")
        val bookId: Int,
        @JsonProperty("chapterId")
        val exId: Int,
        @JsonProperty("formatType")
        val formatType: FormatType,
        @JsonProperty("quality")
        val quality: Int,
        @JsonProperty("contentType")
        val contentType: Int,
        @JsonProperty("limitControl")
        val limitControl: Boolean)
