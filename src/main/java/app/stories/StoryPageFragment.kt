/*
 * Builds story page fragments whose arguments hold a Book under "keyBookFromActivity" and a page
 * number under "keyPageNumber", which the reading code must match.
 */
package app.stories

import android.os.Bundle

import jp.qualalia.spica.nextviewer.api.response.Book

class StoryPageFragment : StoriesFragment() {

    companion object {
        fun newInstance(book: Book, pageNumber: Int): StoriesFragment =
            StoryPageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("keyBookFromActivity", book)
                    putInt("keyPageNumber", pageNumber)
                }
            }
    }
}
