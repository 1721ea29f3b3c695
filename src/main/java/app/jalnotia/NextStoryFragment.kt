/*
 * Fetches the story after xid from v3/story, with target fixed to next, and passes the result to
 * the hosting activity's onNextStory; the activity must implement SwitchApiListener or the cast in
 * onResult fails.
 */
package app.jalnotia

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

class NextStoryFragment : ApiFragment() {

    companion object {
        fun fetchNextStory(manager: FragmentManager, xid: String) {
            val f = NextStoryFragment()
            f.setup("v3/story", params = listOf("xid" to xid, "target" to "next"), progressType = ApiProgressType.SPINNER)
            f.startWithTag(manager)
        }
    }

    override fun onResult(result: Map<String, Any>) {
        val call = ApiResult(result, "NSOK", StoryResponse::class)
        (activity as SwitchApiListener).onNextStory(call)
    }

}
