package app.core

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result

/**
 * Create a response body converter which converts to [JsonContent].
 * Converting to a JSONObject can be done by calling [JsonContent.toJsonObject].
 */
fun jsonConverter(): ResponseDeserializable<JsonContent> = object : ResponseDeserializable<JsonContent> {
    // The whole body is decoded into a string without parsing, so a body that is not JSON still
    // converts here and only fails later in toJsonObject.
    override fun deserialize(response: Response): JsonContent {
        val bodyString = String(response.data, Charsets.UTF_8)
        return JsonContent(bodyString)
    }
}

/**
 * Convert the response of a [Request] to JSON.
 * @return Triple of the [Request], the [Response] and the result holding
 * the parsed [JsonContent] or the error.
 */
fun Request.jsonResponse() =
    response(jsonConverter())

/**
 * Convert the response to [JsonContent] and pass it to a handling function for callbacks.
 */
fun Request.jsonResponseWith(handler: (Request, Response, Result<JsonContent, FuelError>) -> Unit) =
    response(jsonConverter(), handler)
