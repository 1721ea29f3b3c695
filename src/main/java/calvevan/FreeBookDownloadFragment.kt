/*
 * Asks the API for a download reply for one free book and hands the parsed result to sibling
 * fragments. show() sets up the v2/download call with the book's xid, stores the book in the
 * arguments and starts the fragment under the books tag. When the reply arrives, onResult() wraps
 * it and calls onFreeBookDownloadReady on every FreeBooksListener in the parent fragment's
 * manager.
 */
package calvevan

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiProgressType
import api.ApiResult
import app.book.ViewInfoResponse
import jp.qualalia.spica.nextviewer.api.response.FreeBook

class FreeBookDownloadFragment : ApiFragment() {
    override fun onResult(result: Map<String, Any?>) {
        val parentFragment = parentFragment
        if (parentFragment != null) {
            val fragmentManager = parentFragment.fragmentManager
            if (fragmentManager != null) {
                val apiResult = ApiResult<ViewInfoResponse?>(result, "NDOK", ViewInfoResponse::class)
                val book = arguments!!.getSerializable("freeBook") as FreeBook
                // If there is no listener, no parent or no fragment manager, the result is dropped
                // silently.
                for (fragment in fragmentManager.fragments) {
                    if (fragment is FreeBooksListener) {
                        fragment.onFreeBookDownloadReady(book, apiResult)
                    }
                }
            }
        }
    }

    companion object {
        fun show(manager: FragmentManager, book: FreeBook) {
            val fragment = FreeBookDownloadFragment()
            // Request method and authentication flag are left at their defaults
            fragment.call(
               "v2/download",
               params = mapOf("xid" to book.xid, "target" to "current"),
               progressType = ApiProgressType.NONE
            )
            // The non-null assertion requires arguments to exist after call(). The book stored
            // here is read back in onResult().
            fragment.arguments!!.putSerializable("freeBook", book)
            fragment.startWithTag(manager, FreeGroupsFragment2.booksTag)
        }
    }
}
