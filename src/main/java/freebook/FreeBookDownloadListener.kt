/*
 * Activity-side callback that receives a free book together with its parsed download reply.
 */
package freebook

import api.ApiResult
import app.book.ViewInfoResponse
import jp.qualalia.spica.nextviewer.api.response.FreeBook

interface FreeBookDownloadListener {
    fun onFreeBookDownloadReady(book: FreeBook, result: ApiResult<ViewInfoResponse?>)
}
