/*
 * Stand-in for the reader of the same name in src/main/java, which is not built yet (see the
 * stand-in ViewerFragment beside this file).
 */
package app.comic.reader

class PageViewActivity : ViewerFragment() {
    companion object {
        fun create(): PageViewActivity = PageViewActivity()
    }
}
