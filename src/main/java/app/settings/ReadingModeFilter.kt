package app.settings

import android.content.Context
import app.bitmapfont.Anchor
import app.bitmapfont.Bounds
import app.bitmapfont.CatalogEntry
import app.bitmapfont.ContentsData
import app.bitmapfont.ContentsIndex
import app.bitmapfont.Glyph
import app.bitmapfont.Line
import app.bitmapfont.Page
import app.request.DataListener
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable
import resources.RawRes

/**
 * A [DataListener] that, for content type "2", adds one extra page showing an image
 * from the application resources right after the last page counted in the header.
 */
class ReadingModeFilter(
    ctx: Context,
    contentType: String,
    mode: String
) : DataListener, Serializable {
    /**
     * Whether this listener changes anything; only true for content type "2".
     */
    private val enabled: Boolean = contentType == "2"

    /**
     * Page after which the image page is inserted, taken from the header.
     */
    private var currentPage: Int = 0

    /**
     * Image data of the inserted page, read from the application resources.
     */
    private var pageImage: ByteArray? = null

    /**
     * Flag to determine the size of the inserted page.
     */
    private val wideLayout: Boolean = mode == "1"

    /**
     * Mode "1" selects the compact image here and the 320 by 320 size in insertImagePage.
     */
    init {
        if (enabled) {
            // load end of content page data
            val output = ByteArrayOutputStream()
            val resource = ctx.resources.openRawResource(
                if (mode == "1") RawRes.lastpageCompact else RawRes.lastpage
            )
            val buffer = ByteArray(1024)
            try {
                var len: Int
                // read returns -1 only at the end of the stream, which ends the loop.
                while (resource.read(buffer).also { len = it } >= 0) {
                    output.write(buffer, 0, len)
                }
                pageImage = output.toByteArray()
            } catch (e: IOException) {
                // a failed read leaves pageImage unset
            } finally {
                // Each close has its own try, so a failure closing the resource still lets the
                // output close.
                try {
                    resource.close()
                } catch (e: IOException) {
                }
                try {
                    output.close()
                } catch (e: IOException) {
                }
            }
        }
    }

    /**
     * Raises the header's count by one for the inserted page and makes sure
     * the entry with the highest level reaches past the previous count.
     */
    override fun adjustHeader(header: ContentsIndex) {
        if (enabled) {
            // Example: depth 10 becomes 11 and currentPage becomes 10. If the highest level is 7,
            // that entry is raised to 11.
            val previousDepth = header.depth
            header.depth = previousDepth + 1

            // find deepest level
            var biggest = 0
            var deepest: CatalogEntry? = null
            for (f in header.fileInfos) {
                // The strict comparison keeps the first entry when two share the highest level.
                if (deepest == null || (deepest.level < f.level)) {
                    biggest = f.level
                    deepest = f
                }
            }
            if (previousDepth >= biggest) {
                // fileInfos must not be empty here. With no entries, biggest stays 0 and deepest
                // stays null.
                deepest!!.level = previousDepth + 1
            }

            currentPage = previousDepth
        }
    }

    /**
     * Insert the image page after [currentPage] when that page lies in the loaded range.
     */
    override fun insertImagePage(contentData: ContentsData) {
        // find content range of book.
        val first = contentData.pageAt(0)
        val last = contentData.pageAt(contentData.pageCount - 1)

        // insert an image page after the current page.
        if (enabled && first.sceneNo <= currentPage && currentPage <= last.sceneNo) {
            // Page sizes are 320 by 320 in wide layout and 1200 by 851 otherwise.
            val pageWidth = if (wideLayout) 320 else 1200
            val pageHeight = if (wideLayout) 320 else 851

            val newPage = Page()
            // Placed after currentPage, which is the last page counted before adjustHeader raised
            // the depth.
            newPage.sceneNo = currentPage + 1

            // page
            newPage.color = 0
            newPage.transitionRepeat = 0
            newPage.transitionDuration = 0
            newPage.transitionType = 0
            newPage.upperMetrics = Bounds()
            newPage.lowerMetrics = Bounds()
            newPage.pageWidth = pageHeight
            newPage.pageHeight = pageWidth
            newPage.pageGlyphCount = 1
            newPage.pageIndex = 0
            run {
                val m = 0
                val n = 0
                newPage.runs = arrayListOf<Line>().apply {
                    add(Line().apply {
                        lineNumber = m
                        lineStart = n
                        lineEnd = n
                        anchor = Anchor(Anchor.Mode.STEP).apply {
                            level = 0
                        }
                        glyphIndices = intArrayOf()
                    })
                }
            }

            // glyph
            val glyph = Glyph().also { it: Glyph ->
                it.index = 3
                it.advance = 0
                it.height = 0
                it.width = pageHeight // width/height 逆
                it.offsetX = pageWidth
                it.anchor = Anchor(Anchor.Mode.IMAGE).apply {
                    level = 0
                }
                // pitch carries the byte length of the image data stored in maskData.
                it.pitch = pageImage!!.size
                it.maskData = pageImage
            }

            newPage.addGlyph(glyph)

            // add new page to book.
            if (currentPage == last.sceneNo) {
                // If currentPage is the last loaded page, the image page is appended. Otherwise,
                // with first.sceneNo 5 and currentPage 7, it goes in at index 3, right after
                // that page when pages are consecutive.
                contentData.addPage(newPage)
            } else {
                contentData.insertPage(1 + (currentPage - first.sceneNo), newPage)
            }
        }
    }

    companion object
}
