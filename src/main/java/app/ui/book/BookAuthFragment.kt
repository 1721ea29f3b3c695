/*
 * Calls GET v2/auth/book for one book id through the ApiFragment base, with a spinner shown, and
 * delivers the parsed BookResponse result. show configures the request and starts the fragment
 * under a fixed tag. onResult wraps the raw map once and hands it to the hosting activity and to
 * every sibling fragment that implements BookResultListener.
 */
package app.ui.book

import androidx.fragment.app.FragmentManager

import api.ApiFragment
import api.ApiMethod
import api.ApiProgressType
import api.ApiResult

import jp.qualalia.spica.nextviewer.api.response.BookResponse

class BookAuthFragment: ApiFragment() {

    companion object {
        fun show(manager: FragmentManager, bookId: String) {
            val fragment = BookAuthFragment()
            val params = listOf("book_id" to bookId)
            fragment.setup("v2/auth/book", ApiMethod.GET, params, true, ApiProgressType.SPINNER)
            fragment.startWithTag(manager, "tag_bookAuthApi")
        }
    }


    override fun onResult(result: Map<String, Any?>) {
        val apiResult = ApiResult(result, BookResponse::class.java)
        (activity as? BookResultListener)?.onBookResult(apiResult)
        // With no parent fragment, only the activity is notified.
        parentFragment?.fragmentManager?.fragments?.forEach { fragment ->
            (fragment as? BookResultListener)?.onBookResult(apiResult)
        }
    }

    interface BookResultListener {
        fun onBookResult(result: ApiResult<BookResponse>)
    }
}
