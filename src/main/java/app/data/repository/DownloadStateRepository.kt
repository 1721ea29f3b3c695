package app.data.repository

import app.storage.DownloadState
import app.storage.DownloadStateStore
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

/** Whether each episode of a book is waiting, downloading, downloaded or failed. */
class DownloadStateRepository(private val downloadStateStore: DownloadStateStore) {
    fun updateState(bookId: Int, formatType: FormatType, no: Int, state: DownloadState) {
        downloadStateStore.saveState(bookId, formatType, no, state)
    }
}
