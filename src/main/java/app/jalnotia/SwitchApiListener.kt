/*
 * Callbacks the request fragments in this package invoke on their hosting activity once a request
 * finishes; each fragment casts its activity to this type, so any host must implement every
 * method.
 */
package app.jalnotia

import api.ApiResult
import app.book.ViewInfoResponse
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

interface SwitchApiListener {
    fun onRegistered()
    fun onRegisterFailed()
    fun onDownloadTicket(call: ApiResult<SimpleResponse>, data: ViewInfoResponse)
    fun onPointDownloaded(call: ApiResult<ViewInfoResponse>)
    fun onNoPointDownloaded(call: ApiResult<ViewInfoResponse>)
    fun onNextStory(call: ApiResult<StoryResponse>)
    fun onPreviousStory(call: ApiResult<StoryResponse>)
}
