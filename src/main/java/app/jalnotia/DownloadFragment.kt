/*
 * Requests v2/download and hands the result to the hosting activity. download builds the query
 * pairs, stores the PointType in the arguments and starts the request; onResult reads that type
 * back to pick the SwitchApiListener callback.
 */
package app.jalnotia

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse

class DownloadFragment : ApiFragment() {

    enum class SwitchTarget(val value: String) {
        Next("next"), Previous("previous")
    }

    enum class PointType {
        Point, NoPoint
    }

    companion object {
        fun download(manager: FragmentManager, type: PointType, xid: String, target: SwitchTarget, npoint: String? = null, userCoupon: String? = null, checkId: String? = null, agreeDangerous: Boolean = false) {
            val f = DownloadFragment()
            // xid and target are always sent; each optional value is added only when non-null and
            // agree_dangerous only when true, so a call with only xid and Next sends two pairs.
            val params = arrayListOf("xid" to xid, "target" to target.value)
            npoint?.let { params.add("npoint" to it) }
            userCoupon?.let { params.add("user_coupon" to it) }
            checkId?.let { params.add("checkid" to it) }
            if (agreeDangerous) params.add("agree_dangerous" to "1")
            f.setup("v2/download", params = params as List<Pair<String, String?>>?, progressType = ApiProgressType.SPINNER)
            f.arguments!!.putSerializable("type", type)
            f.startWithTag(manager)
        }
    }

    override fun onResult(result: Map<String, Any>) {
        val call = ApiResult(result, "NDOK", ViewInfoResponse::class)
        when (arguments!!.getSerializable("type")) {
            PointType.Point -> (activity as SwitchApiListener).onPointDownloaded(call)
            PointType.NoPoint -> (activity as SwitchApiListener).onNoPointDownloaded(call)
        }
    }
}
