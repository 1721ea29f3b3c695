package app.domain.usecase

import android.util.Log
import app.data.repository.ContentsFileRepository
import app.data.repository.HeaderFileRepository
import app.data.repository.StoryRepository
import app.story3.FormatTypeConverters
import jp.qualalia.spica.nextviewer.api.response.UnreadableStory
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class StoryCatalog(
    private val storyRepository: StoryRepository,
    private val headerFileRepository: HeaderFileRepository,
    private val contentsFileRepository: ContentsFileRepository
) {

    /**
     * The stored format int is converted back to FormatType, then header and contents files are
     * deleted for each entry.
     */
    private fun removeUnreadable(
        catalog: StoryCatalog,
        unreadables: List<UnreadableStory>
    ) {
        unreadables.forEach {
            val bookId   = it.bookId
            val waId     = it.waId
            val format   = FormatTypeConverters.intToFormatType(it.formatType)
            catalog.headerFileRepository.delete(bookId, format, waId)
            catalog.contentsFileRepository.delete(bookId, format, waId)
        }
    }

    private fun logRemoveError(err: Throwable) {
        Log.e(
            "removeUnreadableStories",
            Log.getStackTraceString(err)
        )
    }

    /**
     * Failures while fetching or removing are only logged under "removeUnreadableStories". Nothing
     * is retried.
     */
    fun cleanUnreadableStories(bookId: Int): Disposable =
        storyRepository
            .getUnreadableStories(bookId)
            .observeOn(Schedulers.io())
            .subscribe(
                { removeUnreadable(this, it) },
                { logRemoveError(it) }
            )

    fun getStoryList(bookId: Int, formatType: FormatType): Single<List<Story>> =
        storyRepository.getStories(bookId, formatType)

    /**
     * inBookshelf chooses getStoryPage, which falls back to local data, or getRemoteStoryPage,
     * which has no local fallback.
     */
    fun getStoriesPage(bookId: Int, formatType: FormatType, offset: Int, count: Int, inBookshelf: Boolean): Single<Pair<List<Story>, Int>> =
        if (inBookshelf) {
            storyRepository.getStoryPage(bookId, formatType, offset, count)
        } else {
            storyRepository.getRemoteStoryPage(bookId, formatType, offset, count)
        }

    fun getStoryById(bookId: Int, formatType: FormatType, exId: Int): Single<Story> =
        storyRepository.getStory(bookId, formatType, exId)
}
