/*
 * Callbacks the hosting activity implements to receive the parsed results of the story, download
 * ticket and recommend track requests. Each of those dialogs casts its activity to this interface
 * without checking.
 */
package story

import api.ApiResult
import app.book.ViewInfoResponse
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

interface StoryApiListener {
    fun onStoryLoaded(result: ApiResult<StoryResponse>)
    fun onDownloadTicketWithPoint(result: ApiResult<ViewInfoResponse>, xid: String)
    fun onDownloadTicketWithoutPoint(result: ApiResult<ViewInfoResponse>)
    fun onDownloadTicketSample(result: ApiResult<ViewInfoResponse>)
    fun onRecommendTrack(simpleResult: ApiResult<SimpleResponse>, result: ApiResult<ViewInfoResponse>)
}
