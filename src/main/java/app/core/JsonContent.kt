package app.core

import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject

/**
 * A container for decoded JSON operation response content.
 *
 * This class can be obtained through conversion of a response body
 * with [jsonResponse] or other similar response conversion functions.
 *
 * @property content Response body as string. Can be expected to be JSON, but does not have to.
 */
class JsonContent(val content: String) {
    /**
     * Parse the response body as a JSON value.
     * @return JSON object parsed from string
     */
    fun toJsonObject(): JSONObject = JSONObject(content)

    /** The body as a map of its top-level keys, or null when it is not a JSON object. */
    val asObject: Map<String, Any?>?
        get() = try {
            @Suppress("UNCHECKED_CAST")
            ObjectMapper().readValue(content, Map::class.java) as Map<String, Any?>
        } catch (e: Exception) {
            null
        }
}
