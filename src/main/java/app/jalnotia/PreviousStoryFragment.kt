/*
 * Mirror of the next-story request: it calls v3/story with target fixed to previous for the given
 * xid and delivers the StoryResponse result to onPreviousStory, so the hosting activity must
 * implement SwitchApiListener.
 */
package app.jalnotia

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

class PreviousStoryFragment : ApiFragment() {

    companion object {
        fun fetchPreviousStory(manager: FragmentManager, xid: String) {
            val f = PreviousStoryFragment()
            f.setup("v3/story", params = listOf("xid" to xid, "target" to "previous"), progressType = ApiProgressType.SPINNER)
            f.startWithTag(manager)
        }
    }

    override fun onResult(result: Map<String, Any>) {
        val call = ApiResult(result, "NSOK", StoryResponse::class)
        (activity as SwitchApiListener).onPreviousStory(call)
    }

}
