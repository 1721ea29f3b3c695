package app.data.repository

import app.bitmapfont.DataFactory
import app.data.remote.ContentDownloadRepository
import app.storage.HeaderCache
import io.reactivex.Single
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

/** The header files of the episodes: fetched for a download ticket, deleted with the episode's download. */
class HeaderFileRepository(
    private val headerCache: HeaderCache,
    private val contentDownloadRepository: ContentDownloadRepository
) {
    fun createTask(ticket: String, ofuId: String, checkId: String, startPage: Int): Single<DataFactory> =
        contentDownloadRepository.downloadTicketFiles(ticket, ofuId, checkId, startPage)

    fun delete(bookId: Int, formatType: FormatType, exId: Int) {
        headerCache.deleteHeaderFile(bookId, formatType, exId)
    }
}
