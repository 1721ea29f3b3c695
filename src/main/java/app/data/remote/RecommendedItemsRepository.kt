package app.data.remote

import android.content.Context
import api.ApiClient
import api.ApiResult
import errors.ApiException
import jp.qualalia.spica.nextviewer.api.response.GetRecommendedItemResponse
import jp.qualalia.spica.nextviewer.api.response.RecommendedItem
import o3.o_2
import o3.p_2

class RecommendedItemsRepository(private val context: Context) {

    /**
     * Emits the item list from "v3/recommend_items" for xId.
     */
    fun getRecommendedItems(xId: String): o_2<List<RecommendedItem>> {
        return o_2.c<List<RecommendedItem>> { emitter ->
            fetchRecommendedItems(xId, emitter)
        }
    }

    private fun fetchRecommendedItems(xId: String, emitter: p_2<List<RecommendedItem>>) {
        try {
            val params = listOf("xid" to xId)
            ApiClient.fetch("v3/recommend_items", params, false, { data ->
                if (emitter.f()) {
                } else {
                    // Success is judged against the "RMIOK" result code.
                    val result = ApiResult(data, "RMIOK", GetRecommendedItemResponse::class.java)
                    when {
                        result.isSuccess -> {
                            // On success both value and its items must be non-null. Otherwise the
                            // !! throws inside the callback instead of reaching the emitter.
                            val items = result.value!!.getItems()!!.toList()
                            emitter.c(items)
                        }
                        else -> {
                            val resCode = result.resCode
                            // A failure without a resCode becomes a bare Throwable; otherwise an
                            // ApiException with that code.
                            if (resCode == null) {
                                emitter.a(Throwable())
                            } else {
                                emitter.a(ApiException(resCode))
                            }
                        }
                    }
                }
            })
        } catch (throwable: Throwable) {
            if (emitter.f()) {
            } else {
                emitter.a(throwable)
            }
        }
    }
}
