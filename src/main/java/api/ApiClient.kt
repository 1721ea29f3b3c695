package api

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.AppError
import app.config.UrlConfig
import app.core.JsonContent
import app.result.Result
import app.story2.ConnectivityHelper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Request
import java.net.URL

/**
 * Calls the app's API at `<apiUrl>/<path>` (apiUrl from the corenextviewer_url settings). The
 * callback gets a map that ApiResult reads: the body under "data" as JsonContent, or an AppError
 * under "error" when no answer came back; it runs on the main thread.
 */
object ApiClient {
    private const val TOKEN_HEADER = "X-MgKing-Token"

    private var apiUrl: String? = null
    private var context: Context? = null

    fun configureEndpoint(context: Context) {
        apiUrl = UrlConfig.getApiUrl(context)
    }

    fun initialize(context: Context) {
        this.context = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        FuelManager.instance.callbackExecutor = java.util.concurrent.Executor { main.post(it) }
    }

    fun reset() {
        apiUrl = null
    }

    /** The headers that tell the server who calls: the login token when useToken is set. */
    fun signHeaders(useToken: Boolean, url: URL): Map<String, String> {
        val token = context?.let { ConnectivityHelper.getLoginId(it) }
        return if (useToken && token != null) mapOf(TOKEN_HEADER to token) else emptyMap()
    }

    fun get(path: String, params: List<Pair<String, Any?>>?, cookie: Boolean, callback: (Map<String, Any?>) -> Unit) {
        send(build(Method.GET, path, params, cookie), callback)
    }

    fun post(path: String, params: List<Pair<String, Any?>>, useToken: Boolean, callback: (Map<String, Any?>) -> Unit) {
        send(build(Method.POST, path, params, useToken), callback)
    }

    fun post(path: String, params: Map<String, Any?>, useToken: Boolean, callback: (Map<String, Any?>) -> Unit) {
        post(path, params.toList(), useToken, callback)
    }

    fun request(path: String, params: List<Pair<String, Any?>>, useToken: Boolean, callback: (Map<String, Any?>) -> Unit) {
        post(path, params, useToken, callback)
    }

    fun call(method: ApiMethod, path: String, params: List<Pair<String, Any?>>?, useToken: Boolean, callback: (Map<String, Any?>) -> Unit) {
        send(build(if (method == ApiMethod.POST) Method.POST else Method.GET, path, params, useToken), callback)
    }

    /** A GET that blocks the calling thread until the body or the failure is there. */
    fun execute(path: String, params: List<Pair<String, Any?>>?, cookie: Boolean): Result<JsonContent, FuelError> {
        val (_, _, result) = build(Method.GET, path, params, cookie).response()
        return result.fold({ Result.success(JsonContent(String(it, Charsets.UTF_8))) }, { Result.failure(it) })
    }

    private fun build(method: Method, path: String, params: List<Pair<String, Any?>>?, useToken: Boolean): Request {
        val url = "${apiUrl ?: throw IllegalStateException("API URL not configured")}/$path"
        val values = params?.filter { it.second != null }
        return Fuel.request(method, url, values).header(signHeaders(useToken, URL(url)))
    }

    private fun send(request: Request, callback: (Map<String, Any?>) -> Unit) {
        request.response { _, response, result ->
            result.fold(
                { callback(mapOf("data" to JsonContent(String(it, Charsets.UTF_8)))) },
                {
                    val code = if (response.statusCode > 0) response.statusCode.toString() else null
                    callback(mapOf("error" to AppError(AppError.ErrorType.NETWORK_ERROR, code)))
                }
            )
        }
    }
}
