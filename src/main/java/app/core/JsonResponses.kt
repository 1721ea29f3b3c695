package app.core

import k.h_2
import k.l_2
import k.s_2
import k.w_2
import k.x_2
import app.result.a_2
import ra.d_2

/**
 * Create a response body converter which converts to [JsonContent].
 * Converting to a JSONObject can be done by calling [JsonContent.toJsonObject].
 */
fun jsonConverter(): x_2<JsonContent> = object : x_2<JsonContent> {
    // The whole body is decoded into a string without parsing, so a body that is not JSON still
    // converts here and only fails later in toJsonObject.
    override fun a(response: w_2): JsonContent {
        val bodyString = String(response.b(), d_2.b)
        return JsonContent(bodyString)
    }
}

/**
 * Convert the response of an [s_2] to JSON.
 * @return Triple of the [s_2], the response [w_2] and the result holding
 * the parsed [JsonContent] or the error.
 */
fun s_2.jsonResponse() =
    h_2.a(this, jsonConverter())

/**
 * Convert the response to [JsonContent] and pass it to a handling function for callbacks.
 */
fun s_2.jsonResponseWith(handler: (s_2, w_2, a_2<JsonContent, l_2>) -> Unit) =
    h_2.b(this, jsonConverter(), handler)
