/*
 * Fetches recommended items for an xId from "v3/recommend_items" and delivers them as a list
 * through a Single. The response is parsed as GetRecommendedItemResponse together with "RMIOK". A
 * failure becomes an ApiException when a result code is present, or a bare Throwable when none is.
 * Nothing reaches a disposed emitter.
 */
package app.data.remote

import android.content.Context
import api.ApiClient
import api.ApiResult
import errors.ApiException
import jp.qualalia.spica.nextviewer.api.response.GetRecommendedItemResponse
import jp.qualalia.spica.nextviewer.api.response.RecommendedItem
import io.reactivex.Single
import io.reactivex.SingleEmitter

class RecommendedItemsRepository(private val context: Context) {

    fun getRecommendedItems(xId: String): Single<List<RecommendedItem>> {
        return Single.create<List<RecommendedItem>> { emitter ->
            fetchRecommendedItems(xId, emitter)
        }
    }

    private fun fetchRecommendedItems(xId: String, emitter: SingleEmitter<List<RecommendedItem>>) {
        try {
            val params = listOf("xid" to xId)
            ApiClient.get("v3/recommend_items", params, false, { data ->
                if (emitter.isDisposed) {
                } else {
                    // On success the items are copied into a new List before emission.
                    val result = ApiResult(data, "RMIOK", GetRecommendedItemResponse::class.java)
                    when {
                        result.isSuccess -> {
                            val items = result.value!!.items!!.toList()
                            emitter.onSuccess(items)
                        }
                        else -> {
                            val resCode = result.resCode
                            // A missing result code leaves no code to report, so a plain Throwable
                            // is emitted instead of an ApiException.
                            if (resCode == null) {
                                emitter.onError(Throwable())
                            } else {
                                emitter.onError(ApiException(resCode))
                            }
                        }
                    }
                }
            })
        } catch (throwable: Throwable) {
            if (emitter.isDisposed) {
            } else {
                emitter.onError(throwable)
            }
        }
    }
}
