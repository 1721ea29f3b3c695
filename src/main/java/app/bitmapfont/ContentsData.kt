package app.bitmapfont

import java.io.Serializable

/** The scenes read from one content file, in order. */
class ContentsData : Serializable {
    private val pages = ArrayList<Page>()

    val pageCount: Int
        get() = pages.size

    fun pageAt(i: Int): Page = pages[i]

    fun addPage(page: Page) {
        pages.add(page)
    }

    fun insertPage(i: Int, page: Page) {
        pages.add(i, page)
    }
}
