/*
 * Posts a recommend_track request for one story. When the reply arrives, the hosting
 * StoryApiListener receives both the parsed reply and an earlier result that was carried along in
 * the fragment arguments.
 */
package story

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiMethod
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse
import java.io.Serializable
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse

class RecommendTrackDialog: ApiFragment() {
    companion object {
        fun show(manager: FragmentManager,
                 xid: String,
                 opt_data: Any?) {
            val params = mutableListOf("xid" to xid)
            val dialog = RecommendTrackDialog()
            dialog.setup("recommend_track", ApiMethod.POST, params, progressType = ApiProgressType.SPINNER)
            // opt_data must be Serializable, or this cast throws. onResult later reads it back as
            // an ApiResult of ViewInfoResponse.
            if(opt_data != null) dialog.arguments?.putSerializable("data", opt_data as Serializable)
            dialog.startWithTag(manager)
        }
    }

    override fun onResult(result: Map<String, Any>) {
        val response = ApiResult<SimpleResponse>(result, "RMTOK", SimpleResponse::class)
        @Suppress("UNCHECKED_CAST")
        (activity as StoryApiListener).onRecommendTrack(response, arguments!!.getSerializable("data") as ApiResult<ViewInfoResponse>)
    }
}
