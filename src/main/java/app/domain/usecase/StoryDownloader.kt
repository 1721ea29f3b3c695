package app.domain.usecase

import app.bitmapfont.DataFactory
import app.data.repository.ContentsFileRepository
import app.data.repository.DownloadProgressRepository
import app.data.repository.DownloadStateRepository
import app.data.repository.DownloadTicketRepository
import app.data.repository.HeaderFileRepository
import app.storage.DownloadState
import jp.qualalia.spica.nextviewer.api.response.ViewInformation
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Each download moves a story through DOWNLOADING, then DOWNLOADED or ERROR, keyed by
 * displayNumber, formatType and waNo.
 */
class StoryDownloader(
    private val downloadTicketRepository: DownloadTicketRepository,
    private val headerFileRepository: HeaderFileRepository,
    private val contentsFileRepository: ContentsFileRepository,
    private val downloadProgressRepository: DownloadProgressRepository,
    private val downloadStateRepository: DownloadStateRepository
) {
    object DownloadSchedulerHolder {
        /**
         * Readable from outside, but only this object can replace it.
         */
        var scheduler = CompositeDisposable()
            private set
    }

    // The start page falls back to 1 when it is missing or not a number.
    private fun createDownloadTask(
        downloader: StoryDownloader,
        viewInfo: ViewInformation
    ) = downloader.headerFileRepository.createTask(
        viewInfo.ticket ?: "",
        viewInfo.ofuId ?: "",
        viewInfo.checkId ?: "",
        try {
            // Start page examples: null or "" gives 1, "5" gives 5, "abc" or "2.5" gives 1 because
            // toInt() throws.
            if (viewInfo.startPage.isNullOrEmpty()) {
                1
            } else {
                viewInfo.startPage!!.toInt()
            }
        } catch (e: Exception) {
            1
        }
    )

    private fun fetchContents(
        downloader: StoryDownloader,
        dataFactory: DataFactory
    ) = downloader.contentsFileRepository.downloadContents(dataFactory)

    private fun setDownloading(
        downloader: StoryDownloader,
        bookId: Int,
        formatType: FormatType,
        waId: Int,
        sub: Disposable
    ) = downloader.downloadStateRepository.updateState(
        bookId, formatType, waId, DownloadState.DOWNLOADING
    )

    /**
     * Progress is truncated, not rounded: 42.9 is stored as 42.
     */
    private fun updateProgress(
        downloader: StoryDownloader,
        bookId: Int,
        formatType: FormatType,
        waId: Int,
        progress: Float
    ) = downloader.downloadProgressRepository.update(
        bookId, formatType, waId, progress.toInt()
    )

    private fun setDownloaded(
        downloader: StoryDownloader,
        bookId: Int,
        formatType: FormatType,
        waId: Int
    ) {
        downloader.downloadStateRepository.updateState(
            bookId, formatType, waId, DownloadState.DOWNLOADED
        )
    }

    private fun setDownloadError(
        downloader: StoryDownloader,
        bookId: Int,
        formatType: FormatType,
        waId: Int,
        th: Throwable
    ) = downloader.downloadStateRepository.updateState(
        bookId, formatType, waId, DownloadState.ERROR
    )

    fun download(story: Story): Observable<Float> {
        val bookId = story.displayNumber
        val formatType = story.formatType
        val waId = story.waNo
        // If any key is missing, no ticket is requested and no state is written.
        if (bookId == null || formatType == null || waId == null) {
            return Observable.empty()
        }
        // The ticket's view information builds the task, and the task's DataFactory drives the
        // contents download.
        return downloadTicketRepository.requestTicket(story.xid)
            .flatMap { info ->
                createDownloadTask(this, info)
            }
            .flatMapObservable { dataFactory ->
                fetchContents(this, dataFactory)
            }
            .doOnSubscribe { disposable ->
                setDownloading(this, bookId, formatType, waId, disposable)
            }
            .doOnNext { progress ->
                updateProgress(this, bookId, formatType, waId, progress)
            }
            .doOnComplete {
                // Reached only on completion. A failure goes to the ERROR branch instead.
                setDownloaded(this, bookId, formatType, waId)
            }
            .doOnError { th ->
                setDownloadError(this, bookId, formatType, waId, th)
            }
    }

    fun saveProgress(
        bookId: Int,
        formatType: FormatType,
        seconds: Int,
        progress: Int
    ) {
        downloadProgressRepository.save(bookId, formatType, seconds, progress)
    }

    fun clearProgress(
        bookId: Int,
        formatType: FormatType
    ) {
        downloadProgressRepository.clear(bookId, formatType)
    }

    fun setState(
        story: Story,
        nextState: DownloadState
    ) {
        // Unlike download, a missing displayNumber, formatType or waNo here throws
        // NullPointerException.
        downloadStateRepository.updateState(
            story.displayNumber!!, story.formatType!!,
            story.waNo!!, nextState
        )
    }
}
