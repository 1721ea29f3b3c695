package app.request

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

/**
 * Sends requests and passes their result to a callback.
 */
object ApiClient {
    fun send(request: Request, callback: (Result<FuelJson, FuelError>) -> Unit) {
        // Only the third callback argument is forwarded; the first two are ignored.
        request.responseJson { _, _, result ->
            callback(result)
        }
    }

    /**
     * params may be null and is passed to Fuel.get as is.
     */
    fun requestPath(path: String, params: List<Pair<String, Any>>?, callback: (Result<FuelJson, FuelError>) -> Unit) {
        return send(request = Fuel.get(path, params), callback)
    }
}
