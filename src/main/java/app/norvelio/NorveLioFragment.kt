/*
 * Sends a "v2/download" request with a spinner and routes its ViewInfoResponse result to the
 * hosting activity. The companion's show builds the parameters, sets up the fragment and stores a
 * NorveLioType in its arguments. onResult reads that type back to pick the EndApiListener
 * callback.
 */
package app.norvelio

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse

class NorveLioFragment : ApiFragment() {

    @Suppress("UNCHECKED_CAST")
    override fun onResult(result: Map<String, Any>) {
        val ret = ApiResult(result, "NDOK", ViewInfoResponse::class)
        // This reads back the type that show stored; a value matching none of the three branches
        // leads to no callback.
        val type = arguments!!.getSerializable("type")
        if (type == NorveLioType.Point) {
            (activity as EndApiListener).onPoint(ret)

        } else if (type == NorveLioType.NoPoint) {
            (activity as EndApiListener).onNoPoint(ret)

        } else if (type == NorveLioType.Recommended) {
            (activity as EndApiListener).onRecommended(ret)
        }
    }

    enum class NorveLioType {
        Point,
        NoPoint,
        Recommended,
    }

    companion object NorveLioCompanion {
        fun show(manager: FragmentManager,
                 type: NorveLioType,
                 xid: String,
                 target: String? = null,
                 npoint: String? = null,
                 userCoupon: String? = null,
                 checkid: String? = null,
                 agreeDangerous: Boolean = false) {
            val videoAdFragment = NorveLioFragment()

            // xid always comes first, and each optional value is added only when non-null, so
            // show(m, Point, "a", npoint = "5") sends xid=a, then npoint=5.
            val array = mutableListOf(
                    Pair("xid", xid)
            )
            if (npoint != null) {
                array.add(Pair("npoint", npoint))
            }
            if (userCoupon != null) {
                array.add(Pair("user_coupon", userCoupon))
            }
            if (checkid != null) {
                array.add(Pair("checkid", checkid))
            }
            // The flag is sent as "1" only when true and is left out otherwise.
            if (agreeDangerous) {
                array.add(Pair("agree_dangerous", "1"))
            }
            if (target != null) {
                array.add(Pair("target", target))
            }


            videoAdFragment.setup("v2/download", params = array, progressType = ApiProgressType.SPINNER)
            // This must follow setup, since arguments!! needs the bundle that setup leaves on the
            // new fragment.
            videoAdFragment.arguments!!.putSerializable("type", type)
            videoAdFragment.show(manager)
        }
    }
}
