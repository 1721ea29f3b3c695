/*
 * API fragment that fetches a story by xid and passes the parsed StoryResponse back to its hosting
 * activity.
 */
package galroria

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import jp.qualalia.spica.nextviewer.api.response.StoryResponse

class StoryRequest : ApiFragment() {

    /**
     * The hosting activity must implement ResumeApiListener.
     */
    override fun onResult(result: Map<String, Any?>) {
        (activity as ResumeApiListener).onStoryResult(
            ApiResult(result, "NSOK", StoryResponse::class)
        )
    }

    companion object {
        fun requestStory(manager: FragmentManager, xid: String) {
            val fragment = StoryRequest()
            // The request always targets the current story for the given xid.
            fragment.call(
                path = "v3/story",
                data = listOf("xid" to xid, "target" to "current"),
                progress = ApiProgressType.SPINNER
            )
            fragment.arguments
            // The request goes out once the fragment is shown.
            fragment.show(manager)
        }
    }
}
