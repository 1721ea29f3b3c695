package app.norvelio

import api.ApiResult
import app.book.ViewInfoResponse
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

/**
 * The hosting activity must implement this. The norvelio fragments cast their activity to it and
 * throw ClassCastException otherwise.
 */
interface EndApiListener {
    fun onJumpSite(result: ApiResult<SimpleResponse>, sid: String)
    fun onRead(result: ApiResult<SimpleResponse>, xid: String)
    fun onPurchased(result: ApiResult<SimpleResponse>, data: ViewInfoResponse)
    fun onPoint(result: ApiResult<ViewInfoResponse>)
    fun onNoPoint(result: ApiResult<ViewInfoResponse>)
    fun onStoryLoaded(result: ApiResult<StoryResponse>)
    fun onRecommended(result: ApiResult<ViewInfoResponse>)
    fun onCancel2()
    fun onFinish()
}
