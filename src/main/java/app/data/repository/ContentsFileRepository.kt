package app.data.repository

import app.bitmapfont.DataFactory
import app.data.remote.ContentDownloader
import app.storage.ContentCache
import io.reactivex.Observable
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

/** The content files of the episodes: fetched with their progress in percent, and deleted. */
class ContentsFileRepository(
    private val contentCache: ContentCache,
    private val contentDownloader: ContentDownloader
) {
    fun downloadContents(dataFactory: DataFactory): Observable<Float> = contentDownloader.createDownload(dataFactory)

    fun delete(bookId: Int, formatType: FormatType, exId: Int) {
        contentCache.deleteContentFile(bookId, formatType, exId)
    }
}
