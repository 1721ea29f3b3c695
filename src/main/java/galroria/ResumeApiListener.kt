/*
 * Callback an activity implements to receive parsed story and download API results.
 */
package galroria

import api.ApiResult
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import app.book.ViewInfoResponse

interface ResumeApiListener {
    fun onStoryResult(result: ApiResult<StoryResponse>)
    fun onDownloadResult(result: ApiResult<ViewInfoResponse>)
}
