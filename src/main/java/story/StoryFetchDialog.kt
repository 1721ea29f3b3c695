/*
 * Requests v3/story for one xid with a spinner. The reply, wrapped in an ApiResult of
 * StoryResponse, goes to the hosting activity, which must implement StoryApiListener or the cast
 * throws.
 */
package story

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

class StoryFetchDialog: ApiFragment() {
    companion object {
        fun show(manager: FragmentManager, xid: String) {
            val dialog = StoryFetchDialog()
            dialog.setup("v3/story", params = listOf("xid" to xid, "target" to "current"), progressType = ApiProgressType.SPINNER)
            dialog.arguments
            dialog.startWithTag(manager)
        }
    }

    override fun onResult(result: Map<String, Any>) {
        (activity as StoryApiListener).onStoryLoaded(ApiResult<StoryResponse>(result, "NSOK", StoryResponse::class))
    }
}
