package app.request

import app.bitmapfont.ContentsData
import app.bitmapfont.ContentsIndex

/** Lets the launcher change the content as it is read: the header, then each content file. */
interface DataListener {
    fun adjustHeader(header: ContentsIndex)

    fun insertImagePage(contentData: ContentsData)
}
