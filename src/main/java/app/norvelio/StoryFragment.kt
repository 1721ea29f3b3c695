/*
 * Requests "v3/story" for the given xid with target fixed to "next", shows a spinner, and hands
 * the StoryResponse result to the hosting activity.
 */
package app.norvelio

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

class StoryFragment : ApiFragment() {

    @Suppress("UNCHECKED_CAST")
    override fun onResult(result: Map<String, Any>) {
        // No type is kept in the arguments, so every result goes to onStoryLoaded.
        val ret = ApiResult(result, "NSOK", StoryResponse::class)
        (activity as EndApiListener).onStoryLoaded(ret)
    }

    companion object StoryCompanion {
        fun show(manager: FragmentManager, xid: String) {
            val storyFragment = StoryFragment()

            val opts = listOf(
                    Pair("xid", xid),
                    Pair("target", "next")
            )

            storyFragment.setup("v3/story", params = opts, progressType = ApiProgressType.SPINNER)
            storyFragment.show(manager)
        }
    }
}
