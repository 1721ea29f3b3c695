package app.data.repository

import android.content.Context
import android.util.Log
import app.story2.BookshelfSupport
import jp.qualalia.spica.nextviewer.api.response.UnreadableStory
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.schedulers.Schedulers

/**
 * Every read picks its source per call with BookshelfSupport.isAvailable(context): the remote data
 * source when it is true, the local one otherwise. The answer is not cached in this class.
 */
class StoryRepository(
    private val context: Context,
    private val storyLocalDataSource: app.story3.StoryRepository,
    private val storyRemoteDataSource: app.data.remote.StoryRepository
) {
    /**
     * Tag used when logging failed local inserts of fetched stories.
     */
    private val logTag = "doOnSuccessError"

    /**
     * Keeps only entries whose bookId equals the requested one, then marks them unreadable in the
     * local data source. An empty result still goes to markUnreadable.
     */
    private fun filterByBookId(
        bookId: Int,
        storyRepository: StoryRepository,
        unreads: List<UnreadableStory>
    ): SingleSource<List<UnreadableStory>> {
        val unreadable = unreads.filter { bookId == it.bookId }
        return storyRepository.storyLocalDataSource.markUnreadable(unreadable)
            .subscribeOn(Schedulers.io())
    }

    fun isStoryAvailable(
        bookId: Int,
        formatType: FormatType,
        waId: Int
    ): Boolean = storyLocalDataSource.isDownloaded(bookId, formatType, waId)

    fun getStory(
        bookId: Int,
        formatType: FormatType,
        exId: Int
    ): Single<Story> =
        if (BookshelfSupport.isAvailable(context)) {
            storyRemoteDataSource
                .getStory(bookId, formatType, exId)
                .subscribeOn(Schedulers.io())
        } else {
            storyLocalDataSource
                .getStory(bookId, formatType, exId)
                .subscribeOn(Schedulers.io())
        }

    fun getStoryDetail(
        bookId: Int,
        formatType: FormatType,
        exId: Int
    ): Single<Story> =
        if (BookshelfSupport.isAvailable(context)) {
            storyRemoteDataSource.getStory(bookId, formatType, exId)
                .subscribeOn(Schedulers.io())
        } else {
            storyLocalDataSource.getNextDownloadedStory(bookId, formatType, exId)
                .subscribeOn(Schedulers.io())
        }

    fun getStoryPreview(
        bookId: Int,
        formatType: FormatType,
        exId: Int
    ): Single<Story> =
        if (BookshelfSupport.isAvailable(context)) {
            storyRemoteDataSource.getCachedStory(bookId, formatType, exId)
                .subscribeOn(Schedulers.io())
        } else {
            storyLocalDataSource.getNextStory(bookId, formatType, exId)
                .subscribeOn(Schedulers.io())
        }

    fun getStoryExtra(
        bookId: Int,
        formatType: FormatType,
        exId: Int
    ): Single<Story> =
        if (BookshelfSupport.isAvailable(context)) {
            storyRemoteDataSource.getOfflineStory(bookId, formatType, exId)
                .subscribeOn(Schedulers.io())
        } else {
            storyLocalDataSource.getPreviousDownloadedStory(bookId, formatType, exId)
                .subscribeOn(Schedulers.io())
        }

    fun getStories(
        bookId: Int,
        formatType: FormatType
    ): Single<List<Story>> {
        // A remote list is written to local storage as it arrives, so a later call without
        // bookshelf support can read it locally.
        return if (BookshelfSupport.isAvailable(context)) {
            storyRemoteDataSource
                .getStories2(bookId, formatType)
                .doOnSuccess { cacheStories(this, bookId, formatType, it) }
                .subscribeOn(Schedulers.io())
        } else {
            storyLocalDataSource.getStories(bookId, formatType)
                .subscribeOn(Schedulers.io())
        }
    }

    // Stores the fetched stories locally; failures are only logged.
    private fun cacheStories(
        storyRepo: StoryRepository,
        bookId: Int,
        formatType: FormatType,
        stories: List<Story>
    ) {
        // Insert errors are only logged under logTag and never reach the caller of getStories. A
        // failed insert leaves the local list out of date.
        storyRepo.storyLocalDataSource.insertStories(bookId, formatType, stories)
            .subscribeOn(Schedulers.io())
            .subscribe(object : DisposableCompletableObserver() {
                override fun onError(e: Throwable) {
                    Log.e(storyRepo.logTag, Log.getStackTraceString(e))
                }

                override fun onComplete() {}
            })
    }

    /**
     * Always asks the remote source, whatever the bookshelf support. Entries for other books are
     * dropped before they are marked locally.
     */
    fun getUnreadableStories(bookId: Int): Single<List<UnreadableStory>> {
        return storyRemoteDataSource.getUnreadableStories(bookId)
            .subscribeOn(Schedulers.io())
            .flatMap { filterByBookId(bookId, this, it) }
    }

    fun getStoryPage(
        bookId: Int,
        formatType: FormatType,
        offset: Int,
        count: Int
    ): Single<kotlin.Pair<List<Story>, Int>> {
        // Same as getStories, but paged. The Int in the pair is passed through unchanged.
        return if (BookshelfSupport.isAvailable(context)) {
            storyRemoteDataSource.getStoriesPage(bookId, formatType, offset, count)
                .doOnSuccess { cacheStoriesPage(this, bookId, formatType, it) }
                .subscribeOn(Schedulers.io())
        } else {
            storyLocalDataSource.getStoriesWithCount(bookId, formatType, offset, count)
                .subscribeOn(Schedulers.io())
        }
    }

    // Stores the stories of a fetched page locally; failures are only logged.
    private fun cacheStoriesPage(
        repo: StoryRepository,
        bookId: Int,
        formatType: FormatType,
        page: kotlin.Pair<List<Story>, Int>
    ) {
        // Only page.first is stored; the Int that comes with the page is not kept locally.
        repo.storyLocalDataSource.insertStories(bookId, formatType, page.first)
            .subscribeOn(Schedulers.io())
            .subscribe(object : DisposableCompletableObserver() {
                override fun onError(e: Throwable) {
                    Log.e(repo.logTag, Log.getStackTraceString(e))
                }

                override fun onComplete() {}
            })
    }

    fun getRemoteStoryPage(
        bookId: Int, formatType: FormatType, offset: Int, count: Int
    ): Single<kotlin.Pair<List<Story>, Int>> {
        // Unlike getStoryPage, this has no local branch. Without bookshelf support the result is
        // built from a bare Throwable with no message.
        return if (BookshelfSupport.isAvailable(context))
            storyRemoteDataSource.getStoriesPageBookshelf(bookId, formatType, offset, count)
                .subscribeOn(Schedulers.io())
        else Single.error(Throwable())
    }
}
