/*
 * API fragment that posts a download request for a story and hands the parsed result back to its
 * hosting activity.
 */
package galroria

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse

class StoryDownloadRequest : ApiFragment() {

    /**
     * The hosting activity must implement ResumeApiListener, or the cast fails.
     */
    override fun onResult(result: Map<String, Any?>) {
        (activity as ResumeApiListener).onDownloadResult(
            ApiResult(result, "NDOK", ViewInfoResponse::class)
        )
    }

    companion object {
        fun requestDownload(
            manager: FragmentManager,
            xid: String,
            quality: String?
        ) {
            val fragment = StoryDownloadRequest()
            // The request is configured first and then sent by show, with a spinner as its
            // progress indicator.
            fragment.call(
                path = "v2/download",
                data = buildList {
                    add("xid" to xid)
                    add("target" to "current")
                    // The quality entry is left out entirely when quality is null.
                    quality?.let { add("quality" to it) }
                },
                progress = ApiProgressType.SPINNER
            )
            fragment.show(manager)
        }
    }
}
