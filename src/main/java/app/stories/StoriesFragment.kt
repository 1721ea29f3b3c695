/*
 * Shows one page of a book's stories in a RecyclerView, either as a list or as a three-column
 * grid, with pull-to-refresh on the normal, error and offline layouts. On view creation it
 * restores the book, the page number and the bottom-loading flag. It then takes the
 * activity-scoped StoryListViewModel and wires a StoryAdapter and a StoriesPresenter2 built on
 * newly created repositories. The stories shown are a subList of the view model's list chosen by
 * pageNumber, and replaceStory writes back into it. Row actions flow from the adapter through
 * StoryActionListener to the presenter, every refresh path asks the presenter to reload, and
 * activity results go to the StoriesHost activity.
 */
package app.stories

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.data.repository.ContentsFileRepository
import app.data.repository.DownloadProgressRepository
import app.data.repository.DownloadStateRepository
import app.data.repository.DownloadTicketRepository
import app.data.repository.HeaderFileRepository
import app.data.repository.StoryRepository

import app.book.ViewInfoRepository

import app.domain.usecase.ResumeDownloadProgressUseCase
import app.domain.usecase.StoryCatalog
import app.domain.usecase.StoryDownloader

import app.data.remote.ContentDownloadRepository
import app.data.remote.ContentDownloader

import app.storage.ContentCache
import app.storage.DownloadProgressStore
import app.storage.DownloadStateStore
import app.storage.HeaderCache

import app.story2.GridSpacingDecoration
import app.story2.afterMeasured

import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story

import resources.ColorRes
import resources.IdRes
import resources.LayoutRes

import stories.StoriesPresenter2

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

/**
 * Views, book, view model, adapter and presenter are lateinit and set only in onViewCreated, so
 * any member that touches them must not run before the view is created.
 */
abstract class StoriesFragment : Fragment() {

    /**
     * Set in onAttach only when the context implements StoriesHost, and cleared in onDetach; it
     * stays null for any other host.
     */
    var host: StoriesHost? = null
        private set

    lateinit var storiesViewModel: StoryListViewModel

    lateinit var storiesPresenter: StoriesPresenter2

    lateinit var storiesAdapter: StoryAdapter

    /**
     * 1-based page this fragment shows, read from arguments or saved state; 0 means
     * loadStoriesForPage takes no slice.
     */
    var pageNumber: Int = 0
        private set

    /**
     * Saved and restored across recreation, and reset to false on a fresh start.
     */
    var showBottomLoading: Boolean = false

    lateinit var book: Book

    private lateinit var storiesRefreshOffline: SwipeRefreshLayout

    private lateinit var storiesReloadButton: RelativeLayout

    private lateinit var storiesLoadingDialog: ProgressBar

    private lateinit var storiesView: RecyclerView

    private lateinit var storiesRefresh: SwipeRefreshLayout

    private lateinit var storiesRefreshInError: SwipeRefreshLayout

    /**
     * 0 picks a vertical list and 1 a three-column grid with spacing; any other value gets a grid
     * layout manager and leaves decorations as they are.
     */
    var layoutMode = 0

    private var itemDecoration: RecyclerView.ItemDecoration? = null

    private val keyShowBottomLoading = "keyShowBottomLoading"

    private val keySavedBook = "keySavedBook"

    private val keySavedPageNumber = "keySavedPageNumber"

    /**
     * After loadStoriesForPage this is a view backed by the view model's list, so writes here show
     * up there too.
     */
    var stories = mutableListOf<Story>()
        private set

    /**
     * A PublishSubject delivers only to subscribers present when a value is emitted; nothing is
     * replayed to later subscribers.
     */
    val reloadSignal: io.reactivex.subjects.PublishSubject<Unit> = io.reactivex.subjects.PublishSubject.create<Unit>()

    private val pageSize = 20

    private val lock = ReentrantLock()

    /**
     * Forwards each adapter callback's position straight to one presenter call, so the target call
     * shows what happens; onStoryPurchased is the only one that passes an extra flag, marking that
     * story selected.
     */
    private val itemListener = object : StoryActionListener {
        override fun onStoryOpened(position: Int) = storiesPresenter.onDownloadClick(position)

        override fun onStoryBookmarked(position: Int) = storiesPresenter.onStoryPreviewClick(position)

        override fun onStoryShared(position: Int) = storiesPresenter.onStoryDetailClick(position)

        override fun onStoryDownloaded(position: Int) = storiesPresenter.onStoryShareClick(position)

        override fun onStoryPurchased(position: Int) = storiesPresenter.setStorySelected(position, true)

        override fun onStoryRated(position: Int) = storiesPresenter.onStoryItemClick(position)

        override fun onStoryDeleted(position: Int) = storiesPresenter.onStoryRetryClick(position)

        override fun onStoryUpdated(position: Int) = storiesPresenter.onStoryReadClick(position)
    }

    /**
     * Unlike the swipe handlers, the button also shows the progress bar before asking the
     * presenter to reload.
     */
    private fun onReloadClicked(view: View) {
        storiesLoadingDialog.visibility = View.VISIBLE
        storiesPresenter.reloadStories()
    }

    private fun setupLayoutManager() {
        if (layoutMode == 0) {
            val linearLayoutManager = LinearLayoutManager(activity)
            storiesView.layoutManager = linearLayoutManager
        } else {
            val gridLayoutManager = GridLayoutManager(activity, 3)
            storiesView.layoutManager = gridLayoutManager
        }

        // Removing the first decoration before adding one keeps repeated calls, such as one per
        // refresh, from stacking grid spacing; switching to the list drops it.
        if (layoutMode == 0) {
            val decorationCount = storiesView.itemDecorationCount
            if (decorationCount > 0) storiesView.removeItemDecorationAt(0)
        }
        if (layoutMode == 1) {
            val decorationCount = storiesView.itemDecorationCount
            if (decorationCount > 0) storiesView.removeItemDecorationAt(0)
            storiesView.addItemDecoration(GridSpacingDecoration(3, 20))
        }
    }

    private fun setupViews() {
        // The cast assumes the RecyclerView still has a DefaultItemAnimator; turning off change
        // animations stops the cross-fade when an item is rebound in place.
        val defaultItemAnimator = storiesView.itemAnimator as DefaultItemAnimator
        defaultItemAnimator.supportsChangeAnimations = false
        storiesView.setHasFixedSize(true)
        if (layoutMode == 0) {
            // The adapter is attached inside the afterMeasured block, not directly here.
            storiesView.afterMeasured { adapter = storiesAdapter }
        }
        if (layoutMode == 1) {
            // Example: a measuredWidth of 1080 gives 1080 / 3 = 360 by integer division, 360 * 1.3
            // = 468.0, and 468.0 - 20 = 448 pixels; the height is set before the adapter is
            // attached, so the first bind already uses it.
            storiesView.afterMeasured {
                val spacingInPixels = 20
                // Grid item height follows a third of the measured list width
                val itemHeight =
                    (measuredWidth / 3 * 1.3 - spacingInPixels).toInt()
                storiesAdapter.itemHeight = itemHeight
                adapter = storiesAdapter
            }
        }
        setupLayoutManager()

        storiesRefresh.setOnRefreshListener { onStoriesRefresh() }
        storiesRefresh.setColorSchemeResources(ColorRes.refreshIndicator)

        storiesRefreshInError.setOnRefreshListener { onErrorRefresh() }
        storiesRefreshInError.setColorSchemeResources(ColorRes.refreshIndicator)

        storiesRefreshOffline.setOnRefreshListener { onOfflineRefresh() }
        storiesRefreshOffline.setColorSchemeResources(ColorRes.refreshIndicator)
    }

    /**
     * setupViews builds the layout from layoutMode, so the presenter's toggle runs first; then the
     * views are rebuilt and the list is reloaded.
     */
    fun refresh() {
        storiesPresenter.toggleDisplayMode()
        setupViews()
        refreshData()
    }

    /**
     * Stops any fling or smooth scroll first, then removes the decoration held in itemDecoration
     * if one is set.
     */
    fun clearDecoration() {
        storiesView.stopScroll()
        val itemDecoration = itemDecoration
        if (itemDecoration != null) {
            storiesView.removeItemDecoration(itemDecoration)
        }
    }

    // Pages are 1-based and hold ten stories each
    fun loadStoriesForPage() {
        // A pageNumber of 0 leaves stories as it was.
        if (pageNumber > 0) {
            val page = pageNumber - 1
            // Page 3 spans indexes 20 to 30. With 25 stories, the end becomes the list's end, 25;
            // a page past the end of the list is empty.
            var currentIndex = minOf(page * 10, storiesViewModel.storyCount)
            // The end is exclusive: the start plus ten, cut back to storyCount. On page 1 with an
            // empty list both bounds are 0 and the slice is empty; minOf on the start keeps
            // subList from throwing for a page past the end.
            var count = 10 + currentIndex
            if (storiesViewModel.storyCount < count) {
                count = storiesViewModel.storyCount
            }
            if (currentIndex >= 0) {
                // subList returns a view and not a copy, so a structural change to the view
                // model's list afterwards makes this slice's behaviour undefined.
                stories = storiesViewModel.stories.subList(currentIndex, count)
            }
        }
    }

    /**
     * Holds both the instance monitor and lock while writing. position indexes the current page
     * slice, and an index outside it throws IndexOutOfBoundsException.
     */
    @Synchronized
    fun replaceStory(position: Int, story: Story) {
        lock.withLock {
            stories.set(position, story)
        }
    }

    /**
     * The result goes to the activity checked at call time rather than to host, so it still
     * arrives while host is null, provided the activity implements StoriesHost.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (activity as? StoriesHost)?.onActivityResultReceived(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is StoriesHost) {
            host = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(LayoutRes.fragment_stories, container, false)

    override fun onDestroy() {
        // The view may never have been created, so the check avoids reading an unset lateinit
        // before the adapter is detached.
        if (::storiesView.isInitialized) storiesView.adapter = null
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        host = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(keyShowBottomLoading, showBottomLoading)
        // book is set only in onViewCreated, so saving state before the view exists throws on the
        // unset lateinit.
        outState.putSerializable(keySavedBook, book)
        outState.putSerializable(keySavedPageNumber, pageNumber)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Drops the presenter's subscriptions whenever the fragment stops.
        storiesPresenter.clearDisposables()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The reload button is looked up inside the offline layout, so it belongs to that state.
        storiesRefreshOffline = view.findViewById(IdRes.storiesRefreshOffline)
        storiesReloadButton = storiesRefreshOffline.findViewById(IdRes.storiesReloadButton)
        storiesLoadingDialog = view.findViewById(IdRes.storiesLoadingDialog)
        storiesView = view.findViewById(IdRes.storiesView)
        storiesRefresh = view.findViewById(IdRes.storiesRefresh)
        storiesRefreshInError = view.findViewById(IdRes.storiesRefreshInError)

        if (savedInstanceState == null) {
            // On first launch, a missing arguments bundle or a missing book makes these casts
            // throw; a missing page number reads as 0 through getInt.
            book = arguments?.getSerializable("keyBookFromActivity") as Book
            pageNumber = arguments?.getInt("keyPageNumber") as Int
            showBottomLoading = false
        } else {
            book = savedInstanceState.getSerializable(keySavedBook) as Book
            showBottomLoading = savedInstanceState.getBoolean(keyShowBottomLoading)
            pageNumber = savedInstanceState.getInt(keySavedPageNumber)
        }

        // Scoped to the activity, so every fragment of that activity shares one StoryListViewModel
        // and its story list.
        storiesViewModel = ViewModelProvider(requireActivity())[StoryListViewModel::class.java]

        // The adapter needs the view model's story type, and the presenter below needs both the
        // adapter and the view model, so this order is fixed.
        storiesAdapter = StoryAdapter(this, itemListener, storiesViewModel.storyType)

        // Each use case gets its own newly built repositories, and none are shared between
        // StoryDownloader, StoryCatalog and ResumeDownloadProgressUseCase; every context!! throws
        // if the fragment is not attached.
        storiesPresenter = StoriesPresenter2(
            activity,
            this,
            storiesAdapter ,
            StoryDownloader(
                downloadTicketRepository =  DownloadTicketRepository(ViewInfoRepository(context!!)),
                headerFileRepository = HeaderFileRepository(
                    HeaderCache(context!!), ContentDownloadRepository(context!!)
                ),
                contentsFileRepository = ContentsFileRepository(
                    ContentCache(context!!),
                    ContentDownloader(context!!)
                ),
                downloadProgressRepository = DownloadProgressRepository(
                    DownloadProgressStore(context!!)
                ),
                downloadStateRepository = DownloadStateRepository(
                    DownloadStateStore(context!!)
                )
            ),
            StoryCatalog(
                storyRepository = StoryRepository(
                    context!!,
                    storyLocalDataSource = app.story3.StoryRepository(
                        AppDatabase.getInstance(context!!),
                        context!!
                    ),
                    storyRemoteDataSource = app.data.remote.StoryRepository(context!!)
                ),
                headerFileRepository = HeaderFileRepository(
                    HeaderCache(context!!), ContentDownloadRepository(context!!)
                ),
                contentsFileRepository = ContentsFileRepository(
                    ContentCache(context!!),
                    ContentDownloader(context!!)
                )
            ),
            ResumeDownloadProgressUseCase(
                progressRepository = DownloadProgressRepository(
                    DownloadProgressStore(context!!)
                ),
                stateRepository = DownloadStateRepository(
                    DownloadStateStore(context!!)
                ),
                contentRepository = ContentsFileRepository(
                    ContentCache(context!!),
                    ContentDownloader(context!!)
                ),
                storyRepository = StoryRepository(
                    context!!,
                    storyLocalDataSource = app.story3.StoryRepository(
                        AppDatabase.getInstance(context!!),
                        context!!
                    ),
                    storyRemoteDataSource = app.data.remote.StoryRepository(context!!)
                )
            ),
            storiesViewModel
        )

        // startPresenter runs before setupViews, which builds the layout from layoutMode, and
        // observation starts last, once the adapter, the page slice and the click listener are in
        // place.
        startPresenter()
        setupViews()
        loadStoriesForPage()

        storiesReloadButton.setOnClickListener { onReloadClicked(it) }

        storiesPresenter.observeViewModel()
    }

    /**
     * Swipe, error and offline refreshes all end in the same presenter reload; they differ only in
     * which layout's indicator started it.
     */
    private fun onStoriesRefresh() {
        storiesPresenter.reloadStories()
    }

    private fun onErrorRefresh() {
        storiesPresenter.reloadStories()
    }

    private fun onOfflineRefresh() {
        storiesPresenter.reloadStories()
    }

    fun refreshData() {
        storiesPresenter.reloadStories()
    }

    fun startPresenter() {
        storiesPresenter.applyDisplayMode()
    }

    /**
     * Callbacks the hosting activity implements; onAttach keeps the activity as host only when it
     * implements this interface.
     */
    interface StoriesHost {
        fun onBackRequested()
        fun onFormatSelected(position: Int, formatType: FormatType)
        fun onStoriesUpdated()
        fun onReaderClosed()
        fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?)
    }

    companion object

    /**
     * Row actions the adapter reports by adapter position.
     */
    interface StoryActionListener {
        fun onStoryOpened(position: Int)
        fun onStoryBookmarked(position: Int)
        fun onStoryShared(position: Int)
        fun onStoryDownloaded(position: Int)
        fun onStoryPurchased(position: Int)
        fun onStoryRated(position: Int)
        fun onStoryDeleted(position: Int)
        fun onStoryUpdated(position: Int)
    }
}
