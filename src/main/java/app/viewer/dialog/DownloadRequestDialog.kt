/*
 * Requests download information for one title and passes the returned ticket to the viewer. show
 * builds the request parameters and starts the fragment, and onResult runs when the API answer
 * arrives.
 */
package app.viewer.dialog

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiResult
import app.book.ViewInfoResponse
import jp.co.brirovia.android.nextviewer.core.Viewer

internal class DownloadRequestDialog : ApiFragment() {

    override fun onResult(result: Map<String, Any?>) {
        // ApiResult is given the "NDOK" string and the response class, and the ticket is read only
        // when it reports success. A null response, view information or ticket skips the update,
        // and the host activity must be a Viewer.
        val response = ApiResult(result, "NDOK", ViewInfoResponse::class)
        if (response.isSuccess) {
            (response.value as ViewInfoResponse?)?.viewInformation?.ticket?.let {
                (activity as Viewer).updateTicket(it)
            }
        }
    }

    companion object {

        fun show(manager: FragmentManager, xid: String) {
            DownloadRequestDialog().apply {
                val params = mutableListOf(
                    "xid" to xid,
                    "target" to "current"
                )
                params.add("npoint" to "0")
                params.add("quality" to "high")
                setup("v2/download", params = params)
                startWithTag(manager)
            }
        }
    }
}
