/*
 * Posts xid to v2/recommend_track and answers through onDownloadTicket, carrying along a
 * caller-supplied payload. The payload rides in the fragment arguments from recommendTrack to
 * onResult, where it is read back as a ViewInfoResponse.
 */
package app.jalnotia

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiMethod
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse
import java.io.Serializable
import jp.qualalia.spica.nextviewer.api.response.SimpleResponse

/**
 * お薦めを送信する(onDownloadTicketのレスポンスが返ってくる)
 */
class RecommendTrackFragment : ApiFragment() {

    companion object {
        fun recommendTrack(manager: FragmentManager, xid: String, data: Any?) {
            val h = RecommendTrackFragment()
            h.setup("v2/recommend_track", ApiMethod.POST, mutableListOf("xid" to xid), progressType = ApiProgressType.SPINNER)
            // data must be Serializable to be stored here, and onResult casts whatever sits under
            // this key to ViewInfoResponse.
            data?.let { h.arguments!!.putSerializable("data", it as Serializable) }
            h.startWithTag(manager)
        }
    }


    override fun onResult(result: Map<String, Any>) {
        val call = ApiResult(result, "RMTOK", SimpleResponse::class)
        (activity as SwitchApiListener).onDownloadTicket(call, arguments!!.getSerializable("data") as ViewInfoResponse)
    }



}
