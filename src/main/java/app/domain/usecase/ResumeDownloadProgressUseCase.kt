package app.domain.usecase

import app.data.repository.ContentsFileRepository
import app.data.repository.DownloadProgressRepository
import app.data.repository.DownloadStateRepository
import app.data.repository.StoryRepository
import io.reactivex.Observable
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import java.util.concurrent.TimeUnit

/**
 * Follows a download of a book's episodes that is still running (StoryDownloader keeps the counts
 * done and in all as it goes), for a screen opened again while it runs.
 */
class ResumeDownloadProgressUseCase(
    private val progressRepository: DownloadProgressRepository,
    private val stateRepository: DownloadStateRepository,
    private val contentRepository: ContentsFileRepository,
    private val storyRepository: StoryRepository
) {
    /** A download runs now and the book's counts say it has episodes left. */
    fun isDownloading(bookId: Int, formatType: FormatType): Boolean {
        val (done, total) = progressRepository.counts(bookId, formatType)
        return StoryDownloader.DownloadSchedulerHolder.scheduler.size() > 0 && total > 0 && done < total
    }

    /** (done, in all) each time it changes, completing once every episode is done. */
    fun resumeProgress(bookId: Int, formatType: FormatType): Observable<Pair<Int, Int>> =
        Observable.interval(0, 200, TimeUnit.MILLISECONDS)
            .map { progressRepository.counts(bookId, formatType) }
            .distinctUntilChanged()
            .takeUntil { (done, total) -> done >= total }
}
