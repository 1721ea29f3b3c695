/*
 * Posts to "recommend_track" with a spinner and passes the SimpleResponse result to the hosting
 * activity together with caller-supplied data. show stores the RecommendType and, when given, the
 * data in the fragment's arguments. onResult reads both back, picks the callback by type, and
 * casts data to ViewInfoResponse for Purchase and to String for Read and JumpSite.
 */
package app.norvelio

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiMethod
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse
import java.io.Serializable
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse

class RecommendTrackFragment : ApiFragment() {

    @Suppress("UNCHECKED_CAST")
    override fun onResult(result: Map<String, Any>) {
        val ret = ApiResult(result, "RMTOK", SimpleResponse::class)
        val type = arguments!!.getSerializable("type")
        // The data passed to show must match the cast in the chosen branch; a missing or
        // differently typed value makes that cast throw.
        if (type == RecommendType.Purchase) {
            (activity as EndApiListener).onPurchased(ret, arguments!!.getSerializable("data") as ViewInfoResponse)

        } else if (type == RecommendType.Read) {
            (activity as EndApiListener).onRead(ret, arguments!!.getSerializable("data") as String)

        } else if (type == RecommendType.JumpSite) {
            (activity as EndApiListener).onJumpSite(ret, arguments!!.getSerializable("data") as String)
        }
    }

    enum class RecommendType {
        Purchase,
        Read,
        JumpSite,
    }

    companion object RecommendCompanion {
        fun show(manager: FragmentManager,
                 type: RecommendType,
                 xid: String,
                 sid: String? = null,
                 data: Any? = null) {
            val array = mutableListOf(
                    Pair("xid", xid)
            )
            if (sid != null) {
                array.add(Pair("sid", sid))
            }

            val rcmFragment = RecommendTrackFragment()
            rcmFragment.setup("recommend_track", ApiMethod.POST, array, progressType = ApiProgressType.SPINNER)
            rcmFragment.arguments!!.putSerializable("type", type)
            if (data != null) {
                // data must implement Serializable or this cast throws ClassCastException; null
                // data is simply not stored.
                rcmFragment.arguments!!.putSerializable("data", data as Serializable)
            }
            rcmFragment.show(manager)
        }
    }
}
