/*
 * Callback for fragments that receive a page of free books tagged with its request position, or a
 * parsed download reply for one book.
 */
package calvevan

import api.ApiResult
import app.book.ViewInfoResponse
import jp.qualalia.spica.nextviewer.api.response.FreeBook
import jp.qualalia.spica.nextviewer.api.response.FreeBooksResponse

interface FreeBooksListener {
    fun onFreeBooksLoaded(position: Int, result: ApiResult<FreeBooksResponse?>)
    fun onFreeBookDownloadReady(book: FreeBook, result: ApiResult<ViewInfoResponse?>)
}
