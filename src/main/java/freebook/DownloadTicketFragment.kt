/*
 * Requests a download reply for one free book and hands it to the hosting activity. show() sets up
 * the v2/download call for the book's xid with no progress indicator, saves the book in the
 * arguments and starts under a fixed tag. onResult() parses the reply and calls
 * onFreeBookDownloadReady only if the activity implements FreeBookDownloadListener. Otherwise the
 * result is dropped.
 */
package freebook

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse
import jp.qualalia.spica.nextviewer.api.response.FreeBook

class DownloadTicketFragment : ApiFragment() {
    override fun onResult(result: Map<String, Any?>) {
        val apiResult = ApiResult<ViewInfoResponse?>(result, "NDOK", ViewInfoResponse::class)
        val book = arguments!!.getSerializable("freeBook") as FreeBook
        val currentActivity: FragmentActivity? = activity
        if (currentActivity is FreeBookDownloadListener) {
            currentActivity.onFreeBookDownloadReady(book, apiResult)
        }
    }

    companion object {
        fun show(manager: FragmentManager, book: FreeBook) {
            val fragment = DownloadTicketFragment()
            // Request method and authentication flag are left at their defaults
            fragment.call(
                "v2/download",
                params = mapOf("xid" to book.xid, "target" to "current"),
                progressType = ApiProgressType.NONE
            )
            fragment.arguments!!.putSerializable("freeBook", book)
            fragment.startWithTag(manager, "freeBooksApiDownloadTicket")
        }
    }
}
