/*
 * Loads one page of books for a free-book group and passes it to sibling fragments. show() picks
 * the authenticated or anonymous endpoint from logged_in and sends the group, platform, offset and
 * count as parameters. It then records the caller's position and starts under the given tag.
 * onResult() parses the reply and passes it, with that position, to each FreeBooksListener in the
 * parent fragment's manager.
 */
package calvevan

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiMethod
import api.ApiResult
import app.config.AppResources
import jp.qualalia.spica.nextviewer.api.response.FreeBooksResponse

class FreeBooksFragment : ApiFragment() {
    override fun onResult(result: Map<String, Any?>) {
        val parentFragment = parentFragment
        if (parentFragment != null) {
            val fragmentManager = parentFragment.fragmentManager
            if (fragmentManager != null) {
                // Loads one page of books for a free-book group and passes it to sibling
                // fragments. show() picks the authenticated or anonymous endpoint from logged_in
                // and sends the group, platform, offset and count as parameters. It then records
                // the caller's position and starts under the given tag. onResult() parses the
                // reply and passes it, with that position, to each FreeBooksListener in the parent
                // fragment's manager.
                val apiResult = ApiResult<FreeBooksResponse?>(result, FreeBooksResponse::class.java)
                for (fragment in fragmentManager.fragments) {
                    if (fragment is FreeBooksListener) {
                        // The position is returned unchanged, so a listener can match the page to
                        // its request. It is 0 if missing.
                        fragment.onFreeBooksLoaded(arguments!!.getInt("position", 0), apiResult)
                    }
                }
            }
        }
    }

    companion object {
        fun show(manager: FragmentManager, logged_in: Boolean, position: Int, groupId: String, offset: Int, count: Int, tag: String) {
            val fragment = FreeBooksFragment()
            // Offsets and counts go out as strings, so offset 20 and count 10 are sent as "20" and
            // "10". logged_in picks the endpoint and also fills the final argument.
            fragment.call(
                if (logged_in) "v2/auth/jikkuri_books" else "jikkuri_books",
                 ApiMethod.GET,
                 mapOf("group_id" to groupId,
                       "os" to if (AppResources.isDistributedOnGooglePlay) "android_gp" else "android",
                       "type" to "page",
                       "offset" to offset.toString(),
                       "count" to count.toString()),
                 logged_in
            )
            fragment.arguments!!.putInt("position", position)
            fragment.startWithTag(manager, tag)
        }
    }
}
