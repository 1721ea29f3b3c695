package app.data.repository

import app.storage.DownloadProgressStore
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

/** How far the downloads of a book's episodes have come. */
class DownloadProgressRepository(private val downloadProgressStore: DownloadProgressStore) {
    fun update(bookId: Int, formatType: FormatType, no: Int, progress: Int) {
        downloadProgressStore.saveProgress(bookId, formatType, no, progress)
    }

    fun save(bookId: Int, formatType: FormatType, downloadCount: Int, wholeDownloadCount: Int) {
        downloadProgressStore.saveDownloadCounts(bookId, formatType, downloadCount, wholeDownloadCount)
    }

    fun clear(bookId: Int, formatType: FormatType) {
        downloadProgressStore.clearDownloadCounts(bookId, formatType)
    }

    /** How many episodes of the book's download are done, and how many it has in all. */
    fun counts(bookId: Int, formatType: FormatType): Pair<Int, Int> = downloadProgressStore.getDownloadCounts(bookId, formatType)
}
