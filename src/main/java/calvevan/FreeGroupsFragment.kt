/*
 * Fetches the list of free-book groups without authentication and passes on the parsed reply.
 * show() sends a GET to v2/jikkuri_groups with the platform and page type, then starts under the
 * groups tag. onResult() wraps the raw map as FreeGroupsResponse and calls onFreeGroupsLoaded on
 * every FreeGroupsListener in the parent fragment's manager.
 */
package calvevan

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiMethod
import api.ApiResult
import app.config.AppResources
import jp.qualalia.spica.nextviewer.api.response.FreeGroupsResponse

class FreeGroupsFragment : ApiFragment() {
    override fun onResult(result: Map<String, Any?>) {
        val parentFragment = parentFragment
        // Nothing is delivered if this fragment has no parent, or if the parent has no fragment
        // manager.
        if (parentFragment != null) {
            val fragmentManager = parentFragment.fragmentManager
            if (fragmentManager != null) {
                val apiResult = ApiResult<FreeGroupsResponse?>(result, FreeGroupsResponse::class.java)
                for (fragment in fragmentManager.fragments) {
                    if (fragment is FreeGroupsListener) {
                        fragment.onFreeGroupsLoaded(apiResult)
                    }
                }
            }
        }
    }

    companion object {
        fun show(manager: FragmentManager) {
            val fragment = FreeGroupsFragment()
            fragment.call(
                "v2/jikkuri_groups",
                ApiMethod.GET,
                mapOf("os" to if (AppResources.isDistributedOnGooglePlay) "android_gp" else "android",
                      "type" to "page"),
                false
            )
            fragment.startWithTag(manager, FreeGroupsFragment2.groupsTag)
        }
    }
}
