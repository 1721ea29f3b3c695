/*
 * Passes GET, POST and PUT calls, with their path and optional parameter pairs, straight to Fuel's
 * shared manager and returns its Request for the caller to run.
 */
package app.http

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request

object HttpClient {
    private val engine = FuelManager.instance

    fun get(path: String, parameters: List<Pair<String, Any?>>?): Request {
        return engine.get(path, parameters)
    }

    fun post(path: String, parameters: List<Pair<String, Any?>>?): Request {
        return engine.post(path, parameters)
    }

    fun put(path: String, parameters: List<Pair<String, Any?>>?): Request {
        return engine.put(path, parameters)
    }

    private var debugEnabled = false  // true for debugging

    /**
     * Builds the message lazily, so the lambda runs only when debugEnabled is set.
     */
    fun debugLog(message: () -> String) {
        if (debugEnabled) {
            println(message())
        }
    }
}
