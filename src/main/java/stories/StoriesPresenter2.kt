package stories

import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.domain.usecase.ResumeDownloadProgressUseCase
import app.domain.usecase.StoryCatalog
import app.domain.usecase.StoryDownloader
import app.storage.DownloadState
import app.stories.StoriesFragment
import app.stories.StoryAction
import app.stories.StoryAdapter
import app.stories.StoryListViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import resources.IdRes

/**
 * Presenter of one page of ten episodes (StoriesFragment). The page shows the slice of the shared
 * view model's list that belongs to it and follows that list as it changes. Reading, buying and the
 * samples go through the carousel's presenter, which starts them for the whole screen; a download
 * runs here, in StoryDownloader's shared scheduler, and the screen follows its progress.
 */
class StoriesPresenter2(
    private val activity: FragmentActivity?,
    private val fragment: StoriesFragment,
    private val storiesAdapter: StoryAdapter,
    private val downloadStoryUseCase: StoryDownloader,
    private val getStoriesUseCase: StoryCatalog,
    private val resumeDownloadProgressUseCase: ResumeDownloadProgressUseCase,
    private val storiesViewModel: StoryListViewModel,
) {
    private val errorLogTag = "errorStoriesPresenter2"
    private val disposables = CompositeDisposable()

    /** The index in the whole list of the row at this position of the page. */
    private fun indexOf(position: Int): Int = (fragment.pageNumber - 1) * 10 + position

    private val carouselPresenter: StoriesCarouselPresenter?
        get() = (activity as? StoriesActivity)?.carouselStoriesFragment?.carouselFragmentPresenter

    private fun stopRefreshing() {
        val view = fragment.view ?: return
        view.findViewById<SwipeRefreshLayout>(IdRes.storiesRefresh)?.isRefreshing = false
        view.findViewById<SwipeRefreshLayout>(IdRes.storiesRefreshInError)?.isRefreshing = false
        view.findViewById<SwipeRefreshLayout>(IdRes.storiesRefreshOffline)?.isRefreshing = false
        view.findViewById<View>(IdRes.storiesLoadingDialog)?.visibility = View.GONE
    }

    private fun refreshRow(story: Story) {
        val position = fragment.stories.indexOf(story)
        if (position >= 0) storiesAdapter.notifyItemChanged(position)
    }

    /** The list, the single episodes and the actions on them, as the view model posts them. */
    fun observeViewModel() {
        storiesViewModel.storiesLiveData.observe(fragment.viewLifecycleOwner) {
            fragment.loadStoriesForPage()
            storiesAdapter.notifyDataSetChanged()
            stopRefreshing()
        }
        storiesViewModel.storyLiveData.observe(fragment.viewLifecycleOwner) { (action, story) ->
            if (action == StoryAction.UPDATE_PAGE_STORY.ordinal) refreshRow(story)
        }
        storiesViewModel.positionLiveData.observe(fragment.viewLifecycleOwner) { (_, index) ->
            val position = index - indexOf(0)
            if (position in 0 until fragment.stories.size) storiesAdapter.notifyItemChanged(position)
        }
    }

    /** Loads this page's episodes again and puts them in the shared list in place of the old ones. */
    fun reloadStories() {
        val bookId = fragment.book.bookId?.toIntOrNull() ?: return
        val disposable = getStoriesUseCase
            .getStoriesPage(bookId, storiesViewModel.formatType, indexOf(0), 10, fragment.book.inBookshelf)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { (stories, _) ->
                    storiesViewModel.updateStories(stories)
                    storiesViewModel.postStories(storiesViewModel.stories)
                    stopRefreshing()
                },
                { throwable ->
                    Log.e(errorLogTag, Log.getStackTraceString(throwable))
                    stopRefreshing()
                    if (throwable.message == "E900") fragment.host?.onReaderClosed()
                }
            )
        disposables.add(disposable)
    }

    /** Switches the page between the list (0) and the three-column grid (1). */
    fun toggleDisplayMode() {
        fragment.layoutMode = if (fragment.layoutMode == 0) 1 else 0
    }

    /** A new page shows the display mode of the pages already shown. */
    fun applyDisplayMode() {
        val shown = (activity as? StoriesActivity)?.storiesPagerAdapter?.fragments
            ?.firstOrNull { it !== fragment && it.view != null }
        if (shown != null) fragment.layoutMode = shown.layoutMode
    }

    fun clearDisposables() {
        disposables.clear()
    }

    fun selectPage(position: Int) {
        fragment.view?.findViewById<RecyclerView>(IdRes.storiesView)?.scrollToPosition(position)
    }

    fun selectCarouselPage(position: Int) {
        fragment.view?.findViewById<RecyclerView>(IdRes.storiesView)?.smoothScrollToPosition(position)
    }

    /** The purchase button: the episode opens in StoryActivity to be bought. */
    fun onStoryItemClick(position: Int) {
        carouselPresenter?.onReadStory(indexOf(position))
    }

    /** The read button: a bought episode opens. */
    fun onStoryReadClick(position: Int) {
        carouselPresenter?.onStoryTapped(indexOf(position))
    }

    /** The jikkuri sample with its page count. */
    fun onStoryDetailClick(position: Int) {
        carouselPresenter?.onJikkuriStory(indexOf(position))
    }

    /** The sample button of a jikkuri sample without a page count. */
    fun onStoryRetryClick(position: Int) {
        carouselPresenter?.onJikkuriNoPagesStory(indexOf(position))
    }

    /** The normal sample. */
    fun onStoryShareClick(position: Int) {
        carouselPresenter?.onNormalSampleStory(indexOf(position))
    }

    /** The sample that is free in effect. */
    fun onStoryPreviewClick(position: Int) {
        carouselPresenter?.onActuallyFreeStory(indexOf(position))
    }

    /**
     * The remove button: the episode joins the selection whose downloads the screen removes once
     * the user confirms.
     */
    fun setStorySelected(position: Int, selected: Boolean) {
        val story = fragment.stories.getOrNull(position) ?: return
        if (selected) {
            storiesAdapter.selectedStories[position] = story
            fragment.host?.onStoriesUpdated()
        } else {
            storiesAdapter.selectedStories.remove(position)
        }
    }

    /**
     * The download button: the episode's ticket, header and content files are fetched into the
     * cache, its row shows the progress, and the screen follows the book's download counts.
     */
    fun onDownloadClick(position: Int) {
        val story = fragment.stories.getOrNull(position) ?: return
        if (story.availability != DownloadState.NONE && story.availability != DownloadState.ERROR) return
        val bookId = fragment.book.bookId?.toIntOrNull() ?: return
        val formatType = storiesViewModel.formatType
        val index = indexOf(position)
        story.availability = DownloadState.WAITING
        downloadStoryUseCase.setState(story, DownloadState.WAITING)
        downloadStoryUseCase.saveProgress(bookId, formatType, 0, 1)
        storiesViewModel.postStory(StoryAction.UPDATE_PAGE_STORY.ordinal, story)
        StoryDownloader.DownloadSchedulerHolder.scheduler.add(
            downloadStoryUseCase.download(story)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { progress ->
                        story.availability = DownloadState.DOWNLOADING
                        story.rank = progress.toInt()
                        storiesViewModel.postStory(StoryAction.UPDATE_PAGE_STORY.ordinal, story)
                    },
                    { error ->
                        Log.e(errorLogTag, Log.getStackTraceString(error))
                        (activity as? StoriesActivity)?.storiesPresenter?.handleDownloadError(error)
                    },
                    {
                        story.availability = DownloadState.DOWNLOADED
                        downloadStoryUseCase.saveProgress(bookId, formatType, 1, 1)
                        storiesViewModel.postStory(StoryAction.UPDATE_PAGE_STORY.ordinal, story)
                        storiesViewModel.postPosition(StoryAction.DOWNLOAD.ordinal, index)
                    }
                )
        )
        fragment.host?.onFormatSelected(bookId, formatType)
    }
}
