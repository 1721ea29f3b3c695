/*
 * Builds a download request for one story from optional purchase parameters and runs it through
 * ApiFragment with a spinner. It then routes the parsed result to the hosting activity. The ticket
 * type is kept in the fragment arguments beside the request, so onResult can choose which
 * StoryApiListener callback receives the response. The activity must implement StoryApiListener,
 * because onResult casts it without a check.
 */
package story

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse

class DownloadTicketDialog: ApiFragment() {
    enum class DownloadTicketType {
        Point, NoPoint, Sample
    }

    companion object {
        fun show(manager: FragmentManager,
                 type: DownloadTicketType,
                 xid: String,
                 npoint: String? = null,
                 userCoupon: String? = null,
                 checkId: String? = null,
                 quality: String? = null,
                 agreeDangerous: Boolean = false) {
            val dialog = DownloadTicketDialog()
            // Only non-null parameters are appended, so the request carries just what the caller
            // supplied. agree_dangerous=1 is added only when agreeDangerous is true.
            val params = mutableListOf("xid" to xid, "target" to "current")
            npoint?.let { params.add("npoint" to it) }
            userCoupon?.let { params.add("user_coupon" to it) }
            checkId?.let { params.add("checkid" to it) }
            quality?.let { params.add("quality" to it) }
            if(agreeDangerous) params.add("agree_dangerous" to "1")
            dialog.setup("v2/download", params = params, progressType = ApiProgressType.SPINNER)
            dialog.arguments!!.putSerializable("type", type)
            dialog.startWithTag(manager)
        }
    }

    override fun onResult(result: Map<String, Any>) {
        // xid is read back from the stored request parameters under api_params. If that list or
        // its xid entry is missing, an empty string is passed on instead.
        @Suppress("UNCHECKED_CAST")
        val xid = (arguments!!.getSerializable("api_params") as? List<Pair<String, Any>>)
                ?.find { it.first == "xid" }?.second as? String ?: ""
        val response = ApiResult<ViewInfoResponse>(result, "NDOK", ViewInfoResponse::class)
        val type = arguments!!.getSerializable("type")
        if (type == DownloadTicketType.Point) {
            (activity as StoryApiListener).onDownloadTicketWithPoint(response, xid)
        } else if (type == DownloadTicketType.NoPoint) {
            (activity as StoryApiListener).onDownloadTicketWithoutPoint(response)
        } else if (type == DownloadTicketType.Sample) {
            (activity as StoryApiListener).onDownloadTicketSample(response)
        }
    }
}
