package app.core

import org.json.JSONObject

/**
 * A container for decoded JSON operation response content.
 *
 * This class can be obtained through conversion of a response body
 * with [jsonResponse] or other similar response conversion functions.
 *
 * @property content Response body as string. Can be expected to be JSON, but does not have to.
 */
class JsonContent(private val content: String) {
    /**
     * Parse the response body as a JSON value.
     * @return JSON object parsed from string
     */
    fun toJsonObject(): JSONObject = JSONObject(content)
}
