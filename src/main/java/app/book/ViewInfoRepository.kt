/*
 * Wraps one GET to the v2/download endpoint in an RxJava Single that yields the view information
 * of the response. Nothing runs until subscription. loadViewInfo then rejects an empty id,
 * prepares ApiClient from the context and sends the request with fixed query parameters. The
 * response callback parses the body through ApiResult into ViewInfoResponse and emits either the
 * unwrapped ViewInformation or an error.
 */
package app.book

import android.content.Context
import api.ApiClient
import api.ApiResult
import errors.ApiException
import errors.EmptyXIdException
import jp.qualalia.spica.nextviewer.api.response.ViewInformation
import io.reactivex.Single

class ViewInfoRepository(private val context: Context){
    fun loadViewInfo(xId: String): Single<ViewInformation> {
        return Single.create<ViewInformation> { emitter ->
            try {
                if (xId.isEmpty()) {
                    throw EmptyXIdException()
                }
                // Endpoint configuration and client initialization run again on every
                // subscription, before the request goes out.
                ApiClient.configureEndpoint(context)
                ApiClient.initialize(context)
                ApiClient.get(
                    "v2/download",
                    listOf(
                        "xid" to xId,
                        "target" to "current",
                        "download_only" to "true",
                        "quality" to "high",
                    ),
                    true
                ) { response ->
                    if (emitter.isDisposed) return@get
                    // The response is dropped without emitting when the emitter is disposed.
                    val result = ApiResult(response, "NDOK", ViewInfoResponse::class.java)

                    if (result.isSuccess) {
                        // The double-bang operators throw if the parsed body or its view_info is
                        // null even though the result reports success.
                        val viewInfo = result.value!!.viewInformation!!
                        emitter.onSuccess(viewInfo)
                    } else {
                        // A failed result that carries a response code becomes an ApiException
                        // with that code, and one without a code becomes a bare Throwable.
                        result.resCode?.let {
                            emitter.onError(ApiException(it))
                        } ?: run {
                            emitter.onError(Throwable())
                        }
                    }
                }
            } catch (e: Exception) {
                // Synchronous failures, including the empty-id check, are forwarded only while
                // the emitter is not disposed.
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }
        }
    }
}
