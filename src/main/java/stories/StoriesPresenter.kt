/*
 * Drives the story list screen for one book: it fetches pages of stories through the catalog use
 * case, stores them in the view model, and reacts to the view model's LiveData by adding pager
 * fragments and switching between content, error and offline layouts. Bulk download fetches the
 * full list, marks purchased but not yet downloaded stories WAITING, splits them into groups of
 * five that run one group after another, and reports progress through a shared counter, the
 * progress bar and saved progress. Load subscriptions live in a CompositeDisposable cleared by
 * destroy(), while download subscriptions go into the shared
 * StoryDownloader.DownloadSchedulerHolder.scheduler, which stopDownload and handleDownloadError
 * clear. observe() must be called before list changes reach the pager.
 */
package stories

import app.analytics.AnalyticsUserParams
import app.config.AppPrefs
import app.domain.usecase.DownloadFileCleaner
import app.domain.usecase.ResumeDownloadProgressUseCase
import app.domain.usecase.StoryCatalog
import app.domain.usecase.StoryDownloader
import app.stories.CarouselStoriesFragment
import app.stories.StoriesPagerAdapter
import app.stories.StoryAdapter
import app.stories.StoryDetailFragment
import app.stories.StoryAction as StoryEventType
import app.stories.StoryListViewModel
import app.stories.StoryType
import app.stories.toFormatType
import app.storage.DownloadState
import app.story2.ConnectivityHelper
import app.story2.ToastHelper
import app.story2.UrlProvider
import dialogs.DownloadFailedDialog
import dialogs.ErrorDialog
import dialogs.InfoDialog
import errors.ServerException
import errors.StorageException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLaunchRequestReceiver
import org.reactivestreams.Publisher
import resources.IdRes
import resources.StringRes
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import java.io.IOException
import java.util.concurrent.TimeUnit
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout

/**
 * Every view field is looked up in init and force-cast, so the activity's layout must be inflated
 * before construction; if a view is absent, the cast of null to a non-null type throws and
 * construction fails.
 */
class StoriesPresenter(
    private val storiesActivity: StoriesActivity,
    private val carouselStoriesFragment: CarouselStoriesFragment,
    private val storiesPagerAdapter: StoriesPagerAdapter,
    private val container: ViewPager,
    private var storiesStoryTypeChangeButton: RelativeLayout,
    private val getStoriesUseCase: StoryCatalog,
    private val downloadStoryUseCase: StoryDownloader,
    private val removeDownloadDataUseCase: DownloadFileCleaner,
    private val resumeDownloadProgressUseCase: ResumeDownloadProgressUseCase,
    private val storiesViewModel: StoryListViewModel,
    private val book: Book,
) {
    /**
     * Application context, used only for the toasts shown by stopDownload, deleteDownloadData and
     * onDownloadFinished.
     */
    private val context: Context
    private val insufficientCapacityTag = "tagInsufficientCapacity"
    /**
     * Group size for buildDownloadTasks: 12 purchased stories become groups of 5, 5 and 2, and
     * each group starts only after the previous one completes.
     */
    private val groupSize = 5
    /**
     * Log tag for page-load, story-fetch, list-fetch and per-story download errors.
     */
    private val errorLogTag = "errorStoriesPresenter"
    /**
     * Holds the subscriptions of page loads, single-story reloads and updateStory, and destroy()
     * clears it; bulk-download subscriptions are not kept here.
     */
    private var disposables = CompositeDisposable()
    /**
     * Receives Unit when a loaded page reports a total larger than the view model's story count;
     * as a PublishSubject it does not replay, so only current subscribers see each signal.
     */
    private val loadMoreSignal: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Bulk-download progress in percent, set by updateDownloadProgress and the resume observer.
     */
    private var downloadProgressBar: ProgressBar
    /**
     * Shows "current of total" through StringRes.downloadProgress.
     */
    private var downloadText: TextView

    /**
     * Shown while a bulk download runs, and hidden by onDownloadFinished, stopDownload and
     * handleDownloadError.
     */
    private var downloadProgressArea: RelativeLayout
    private var menuSheet: RelativeLayout
    /**
     * updateStoryTypeButtons shows this button or comaTypeButton, according to the current format
     * type.
     */
    private var pageTypeButton: ImageView

    private var comaTypeButton: ImageView
    /**
     * Bound to the pager in init, and disabled or hidden by updateTabVisibility.
     */
    private var tabLayout: TabLayout
    private var currentPageIndex: Int

    init {
        context = storiesActivity.applicationContext
        downloadProgressBar = storiesActivity.findViewById<View>(IdRes.storiesDownloadProgress) as ProgressBar
        downloadText = storiesActivity.findViewById<View>(IdRes.storiesDownloadText) as TextView
        downloadProgressArea = storiesActivity.findViewById<View>(IdRes.storiesDownloadProgressArea) as RelativeLayout
        menuSheet = storiesActivity.findViewById<View>(IdRes.storiesMenuSheet) as RelativeLayout
        pageTypeButton = storiesActivity.findViewById<View>(IdRes.storiesStoryTypeChangeButtonPage) as ImageView
        comaTypeButton = storiesActivity.findViewById<View>(IdRes.storiesStoryTypeChangeButtonComa) as ImageView
        tabLayout = storiesActivity.findViewById<View>(IdRes.tabs) as TabLayout
        // Links the tabs to the pager's adapter, so the tab count follows the number of pager
        // pages.
        tabLayout.setupWithViewPager(container)

        currentPageIndex = container.currentItem
    }

    /**
     * The only path by which subscriptions join disposables, so destroy() can release them.
     */
    fun addDisposable(event: Disposable) {
        disposables.add(event) // Add the disposable that was just created to the CompositeDisposable
    }

    /**
     * Ten stories per pager page: position 23 gives slot 3, on page 2 as replaceStory computes it.
     */
    private fun positionInPage(position: Int): Int {
        return position % 10
    }

    /**
     * The scheduler is cleared before the isDestroyed check, so pending batches are disposed even
     * when nothing else runs. The book's download counts are cleared with the first story's book
     * id and formatType, skipped if the list is empty or either is null. Without a current fragment, story states are
     * left as they are.
     */
    fun handleDownloadError(e: Throwable) {
        StoryDownloader.DownloadSchedulerHolder.scheduler.clear()
        if (storiesActivity.isDestroyed) {
            return
        }
        val storiesFragment = storiesPagerAdapter.currentFragment ?: return
        downloadProgressArea.visibility = View.GONE
        val story = storiesViewModel.stories.getOrNull(0)
        if (story != null && story.displayNumber != null && story.formatType != null) {
            downloadStoryUseCase.clearProgress(story.displayNumber!!, story.formatType!!)
        }
        // Only WAITING and DOWNLOADING stories go back to NONE; stories already DOWNLOADED keep
        // their state.
        for (pendingStory in storiesViewModel.stories) {
            if (pendingStory.availability != DownloadState.DOWNLOADING && pendingStory.availability != DownloadState.WAITING) {
                continue
            }
            pendingStory.availability = DownloadState.NONE
            storiesViewModel.postStory(StoryEventType.UPDATE_PAGE_STORY.ordinal, pendingStory)
        }
        // Empties the adapter's own stories list, the same list clearSelection and
        // onDownloadFinished clear, then redraws the adapter.
        storiesFragment.storiesAdapter.stories.clear()
        storiesFragment.storiesAdapter.notifyDataSetChanged()
        // All three dialogs share one tag. StorageException and ServerException get their own dialog; any
        // other error gets DownloadFailedDialog.
        when (e) {
            is StorageException -> InfoDialog().show(storiesActivity.supportFragmentManager, insufficientCapacityTag)
            is ServerException -> ErrorDialog().show(storiesActivity.supportFragmentManager, insufficientCapacityTag)
            else -> DownloadFailedDialog().show(storiesActivity.supportFragmentManager, insufficientCapacityTag)
        }
    }

    /**
     * Swaps one story into the fragment that shows it: index 23 gives page floor(2.3) = 2 and slot
     * 3. The swap happens only if that slot already holds a story, and any exception from the
     * lookup or the swap is swallowed, so the call then changes nothing.
     */
    private fun replaceStory(index: Int, story: Story) {
        val positionInPage = positionInPage(index)
        val page = floor(index / 10.0).toInt()
        try {
            if (storiesPagerAdapter.getFragmentAt(page).stories.getOrNull(positionInPage) != null) {
                storiesPagerAdapter.getFragmentAt(page).replaceStory(positionInPage, story)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Hands the view model's current list back to postStories; callers use it after changing
     * stories in place.
     */
    fun refreshStoryList() {
        val viewModel = storiesViewModel
        viewModel.postStories(viewModel.stories)
    }

    /**
     * With two or more tabs, each tab view in the strip (the TabLayout's first child) gets
     * isEnabled = false and the tab row is shown; with one or no tab, the row is hidden.
     */
    private fun updateTabVisibility() {
        if (tabLayout.tabCount > 1) {
            val tabCount = tabLayout.tabCount
            for (i in 0 until tabCount) {
                val tabStrip = tabLayout.getChildAt(0) as LinearLayout
                tabStrip.getChildAt(i).isEnabled = false
            }
            tabLayout.visibility = View.VISIBLE
        } else {
            tabLayout.visibility = View.GONE
        }
    }

    /**
     * Shows only the error layout and hides content, offline, header and app bar; each lookup is
     * nullable, so a missing view is skipped.
     */
    private fun showErrorLayout() {
        val activity: AppCompatActivity = storiesActivity
        val appBarLayout: AppBarLayout? = activity.findViewById(IdRes.storiesAppBar)
        val headerLayout: LinearLayout? = activity.findViewById(IdRes.storiesHeader)
        val contentLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesContentRefresh)
        val errorLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesErrorRefresh)
        val offlineLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesOfflineRefresh)
        contentLayout?.visibility = View.GONE
        errorLayout?.visibility = View.VISIBLE
        headerLayout?.visibility = View.GONE
        offlineLayout?.visibility = View.GONE
        appBarLayout?.visibility = View.GONE
    }

    /**
     * Same visibility as showErrorLayout, but it sets the error title to StringRes.noStories and
     * blanks the message; onStoriesLoaded calls it for an empty result while the device is
     * connected.
     */
    private fun showNoNetworkLayout() {
        val activity: AppCompatActivity = storiesActivity
        val appBarLayout: AppBarLayout? = activity.findViewById(IdRes.storiesAppBar)
        val headerLayout: LinearLayout? = activity.findViewById(IdRes.storiesHeader)
        val contentLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesContentRefresh)
        val errorLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesErrorRefresh)
        val offlineLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesOfflineRefresh)
        contentLayout?.visibility = View.GONE
        errorLayout?.visibility = View.VISIBLE
        headerLayout?.visibility = View.GONE
        offlineLayout?.visibility = View.GONE
        appBarLayout?.visibility = View.GONE
        val titleView: TextView? = errorLayout?.findViewById(IdRes.storiesErrorTitle)
        val messageView: TextView? = errorLayout?.findViewById(IdRes.storiesErrorMessage)
        titleView?.text = activity.resources.getString(StringRes.noStories)
        messageView?.text = ""
    }

    /**
     * Shows the offline layout and hides the rest; page loads use it for an empty result while the
     * device is not connected.
     */
    private fun showEmptyLayout() {
        val activity: AppCompatActivity = storiesActivity
        val appBarLayout: AppBarLayout? = activity.findViewById(IdRes.storiesAppBar)
        val headerLayout: LinearLayout? = activity.findViewById(IdRes.storiesHeader)
        val contentLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesContentRefresh)
        val errorLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesErrorRefresh)
        val offlineLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesOfflineRefresh)
        contentLayout?.visibility = View.GONE
        offlineLayout?.visibility = View.VISIBLE
        errorLayout?.visibility = View.GONE
        headerLayout?.visibility = View.GONE
        appBarLayout?.visibility = View.GONE
    }

    /**
     * Restores content, app bar and header, and hides error and offline; showContent does not
     * change these visibilities, so both are called after a fresh load.
     */
    private fun showContentLayout() {
        val activity: AppCompatActivity = storiesActivity
        val appBarLayout: AppBarLayout? = activity.findViewById(IdRes.storiesAppBar)
        val headerLayout: LinearLayout? = activity.findViewById(IdRes.storiesHeader)
        val contentLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesContentRefresh)
        val errorLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesErrorRefresh)
        val offlineLayout: ViewGroup? = activity.findViewById<SwipeRefreshLayout>(IdRes.storiesOfflineRefresh)
        contentLayout?.visibility = View.VISIBLE
        appBarLayout?.visibility = View.VISIBLE
        headerLayout?.visibility = View.VISIBLE
        errorLayout?.visibility = View.GONE
        offlineLayout?.visibility = View.GONE
    }

    /**
     * Appends a page of stories, retrying I/O errors. The loading flag is read before it is set to
     * true: the progress bar is shown only when nothing was loading, and that earlier value
     * travels to onStoriesPageLoaded, which hides the bar only when it was false, that is, only
     * when this call showed it. loadingValue and the progress bar must both be non-null.
     */
    private fun loadStories(bookId: Int, formatType: FormatType, offset: Int, limit: Int, inBookshelf: Boolean) {
        val loading = storiesViewModel.loadingValue
        val progressBar: ProgressBar? = storiesActivity.findViewById(IdRes.storiesLoadingProgress)
        if (!loading!!) {
            progressBar!!.visibility = View.VISIBLE
        }
        storiesViewModel.setLoadingState(true)
        // Unlike reloadStory there is no subscribeOn here, so the request runs wherever
        // getStoriesPage's source does its work.
        val disposable = getStoriesUseCase.getStoriesPage(bookId, formatType, offset, limit, inBookshelf)
            // retry I/O failures after 500 ms; other errors are passed on
            .retryWhen { retryDelay(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { storiesPair -> onStoriesPageLoaded(this, progressBar, loading, storiesPair) }
            )
            { throwable -> onPageLoadError(this, throwable) }

        addDisposable(disposable)
    }

    /**
     * Resets the bulk-download display to 0 of N, for example 0 of 7, and makes the area visible.
     */
    private fun showDownloadProgress(userFormatStories: Int) {
        downloadProgressArea.visibility = View.VISIBLE
        downloadProgressBar.progress = 0
        downloadText.text = storiesActivity.getString(StringRes.downloadProgress, 0, userFormatStories)
    }

    // Splits the stories into groups of groupSize that are downloaded one group after another
    private fun buildDownloadTasks(stories: List<Pair<Int, Story>>): Observable<Unit> {
        // withIndex plus groupBy(index / 5) assigns indices 0–4 to key 0, 5–9 to key 1, and so on;
        // groupBy keeps first-seen key order, and the map drops the index wrapper to keep the
        // original pairs.
        val dividedLists = stories.withIndex()
            .groupBy { it.index / groupSize }
            .map { entry -> entry.value.map { it.value } }
        // Built from an empty source with concatWith, so group n+1 is subscribed only after group
        // n's emitter completes, and an error from any group ends the chain. An empty list gives a
        // source that completes at once.
        var task = Observable.empty<Unit>()
        for (dividedList in dividedLists) {
            // Observable.create is lazy, so downloadDividedStories starts a group's downloads only
            // when concat subscribes to that group.
            task = task.concatWith(
                Observable.create<Unit> { parent -> downloadDividedStories(dividedList, this, parent) }
            )
        }
        return task
    }

    private fun setCurrentPageIndex(index: Int) {
        // Scrolls with animation, and only when the pager is not already on that page.
        if (container.currentItem != index) {
            container.setCurrentItem(index, true)
        }
    }

    /**
     * Refreshes the type buttons before expanding the sheet, so it opens with the current format's
     * button shown.
     */
    fun showMenuSheet() {
        updateStoryTypeButtons()
        BottomSheetBehavior.from(menuSheet).state = BottomSheetBehavior.STATE_EXPANDED
        menuSheet.isEnabled = false
        menuSheet.visibility = View.VISIBLE
    }

    /**
     * While any story is WAITING or DOWNLOADING, the reload is skipped and showContent only stops
     * the spinners. Otherwise the list is cleared and the first 100 stories are requested with
     * showErrorPage true. That sets pagingEnabled, so the next onStoriesChanged skips its pager
     * changes but still runs its common tail.
     */
    fun onRefresh() {
        if (!isDownloading()) {
            storiesViewModel.clearStories()
            val bookId = book.bookId!!
            loadStoriesPage(bookId.toInt(), storiesViewModel.formatType, 0, 100, book.inBookshelf, true)
        } else {
            showContent()
        }
    }

    /**
     * Registers both observers with the activity as lifecycle owner, so callbacks stop once the
     * activity is destroyed; call it once, or each change is handled more than once.
     */
    fun observe() {
        storiesViewModel.storiesLiveData.observe(storiesActivity) { list -> onStoriesChanged(this, list) }
        storiesViewModel.positionLiveData.observe(storiesActivity) { pair -> onStateChanged(this, pair) }
    }

    /**
     * Follows handleDownloadError's cleanup without its isDestroyed check or dialog. Clearing the
     * shared scheduler disposes both the group chain and every per-story download; afterwards a
     * fixed toast confirms the stop.
     */
    fun stopDownload() {
        StoryDownloader.DownloadSchedulerHolder.scheduler.clear()
        val storiesFragment = storiesPagerAdapter.currentFragment ?: return
        downloadProgressArea.visibility = View.GONE
        val story = storiesViewModel.stories.getOrNull(0)
        if (story != null && story.displayNumber != null && story.formatType != null) {
            downloadStoryUseCase.clearProgress(story.displayNumber!!, story.formatType!!)
        }
        for (pendingStory in storiesViewModel.stories) {
            if (pendingStory.availability != DownloadState.DOWNLOADING && pendingStory.availability != DownloadState.WAITING) {
                continue
            }
            pendingStory.availability = DownloadState.NONE
            storiesViewModel.postStory(StoryEventType.UPDATE_PAGE_STORY.ordinal, pendingStory)
        }
        storiesFragment.storiesAdapter.stories.clear()
        storiesFragment.storiesAdapter.notifyDataSetChanged()
        ToastHelper.show(context, "ダウンロードを中止しました")
    }

    /**
     * Toggles the stored story type between PAGE and COMA; any other stored value leaves
     * viewModel.storyType unchanged, but its label is still written back. carouselEnabled makes
     * the next onStoriesChanged rebuild the pager, and reloadFromStart is posted to the
     * container's queue, so it runs after the jump to page 0.
     */
    fun jalnoTiaType() {
        val viewModel = storiesViewModel
        val storyType = AppPrefs.getStoriesStoryType(storiesActivity)
        val page = StoryType.PAGE
        if (storyType == page.label) {
            viewModel.storyType = StoryType.COMA
        } else if (storyType == StoryType.COMA.label) {
            viewModel.storyType = page
        }
        AppPrefs.setStoriesStoryType(storiesActivity, viewModel.getStoryTypeLabel())
        viewModel.carouselEnabled = true
        moveTo(0)
        viewModel.position = 0
        container.post { reloadFromStart(this, viewModel) }
    }

    /**
     * For each selected story, deletes its files, resets availability to NONE and rank to 0, and
     * posts REMOVE with its list index; indexOf relies on Story equality, and a story not in the
     * list gets no event. Each story's waId must be non-null. Afterwards the selection is cleared
     * and a toast is shown.
     */
    fun deleteDownloadData() {
        val storiesAdapter = storiesPagerAdapter.currentFragment.storiesAdapter ?: return
        val bookId = book.bookId!!.toInt()
        val formatType = storiesViewModel.formatType
        for (entry in storiesAdapter.selectedStories.entries) {
            val value = entry.value
            removeDownloadDataUseCase.deleteStoryFiles(bookId, formatType, value.waId!!.toInt())
            value.availability = DownloadState.NONE
            value.rank = 0
            val indexOf = storiesViewModel.stories.indexOf(value)
            if (indexOf >= 0) {
                storiesViewModel.moveTo(StoryEventType.REMOVE.ordinal, indexOf)
            }
        }
        clearSelection()
        ToastHelper.show(context, "ダウンロードデータを削除しました")
    }

    /**
     * Attaches to a bulk download that the use case reports as running for this book and format,
     * for example after the screen is recreated. Progress is current / total * 100, so 3 of 8
     * shows 37.
     */
    fun resumeDownloadProgress(bookId: Int, formatType: FormatType) {
        if (resumeDownloadProgressUseCase.isDownloading(bookId, formatType)) {
            resumeDownloadProgressUseCase.resumeProgress(bookId, formatType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : DisposableObserver<Pair<Int, Int>>() {
                    // onStart runs before any item arrives, so the area appears at 0 of 0 even if
                    // the first progress value is delayed.
                    override fun onStart() {
                        super.onStart()
                        downloadProgressBar.progress = 0
                        downloadText.text = storiesActivity.getString(StringRes.downloadProgress, 0, 0)
                        downloadProgressArea.visibility = View.VISIBLE
                    }

                    override fun onNext(pair: Pair<Int, Int>) {
                        val (current, total) = pair
                        downloadProgressBar.progress = (current.toFloat() / total * 100.0f).toInt()
                        downloadText.text = storiesActivity.getString(StringRes.downloadProgress, current, total)
                    }

                    // An error is only logged, so the progress area stays visible.
                    override fun onError(e: Throwable) {
                        Log.e("error", Log.getStackTraceString(e))
                    }

                    override fun onComplete() {
                        onDownloadFinished()
                    }
                })
        }
    }

    fun showAppBar() {
        val appBarLayout: AppBarLayout? = storiesActivity.findViewById(IdRes.storiesAppBar)
        val headerLayout: LinearLayout? = storiesActivity.findViewById(IdRes.storiesHeader)
        appBarLayout?.setExpanded(true, true)
        appBarLayout?.visibility = View.VISIBLE
        headerLayout?.visibility = View.VISIBLE
    }

    /**
     * Returns false while the carousel is visible; otherwise it compares the book's available
     * count for the current type with the loaded count, so 230 available and 200 loaded gives
     * true. availableNumber is force-unwrapped, so missing page or coma data throws.
     */
    fun hasMoreStories(): Boolean {
        val viewModel = storiesViewModel
        val storyCount = viewModel.storyCount
        if (storiesViewModel.isCarouselVisible) {
            return false
        }
        return when (viewModel.storyType) {
            StoryType.PAGE -> book.page?.availableNumber!! > storyCount
            StoryType.COMA -> book.coma?.availableNumber!! > storyCount
            else -> false
        }
    }

    /**
     * Acts only when ConnectivityHelper reports a login: it clears the login and analytics params,
     * resets the launch counter to 0, shows the session-expired toast and returns the activity to
     * the top. Error handlers call it when an error message equals "E900".
     */
    fun openViewer() {
        if (ConnectivityHelper.isLoggedIn(storiesActivity)) {
            ConnectivityHelper.clearLogin(storiesActivity)
            ViewerLaunchRequestReceiver.LaunchCounter.setLaunchCount(storiesActivity, 0)
            AnalyticsUserParams.clearUserParams(storiesActivity)
            val activity: AppCompatActivity = storiesActivity
            Toast.makeText(activity, activity.resources.getString(StringRes.sessionExpired), Toast.LENGTH_LONG).show()
            storiesActivity.returnToTop()
        }
    }

    /**
     * The fragment tag matches the one isDetailVisible looks up, and the back-stack entry lets
     * Back return to the list.
     */
    fun showStoryDetail() {
        hideAppBar()
        val fragment = StoryDetailFragment.newInstance(book)
        storiesActivity.supportFragmentManager.beginTransaction()
            .replace(IdRes.storiesFragmentContainer, fragment, "StoriesDetailFragment")
            .addToBackStack(null)
            .commit()
    }

    fun hideAppBar() {
        val appBarLayout: AppBarLayout? = storiesActivity.findViewById(IdRes.storiesAppBar)
        val headerLayout: LinearLayout? = storiesActivity.findViewById(IdRes.storiesHeader)
        appBarLayout?.setExpanded(false, true)
        appBarLayout?.visibility = View.GONE
        headerLayout?.visibility = View.GONE
    }

    /**
     * Does nothing if the book has no id. The selection is cleared and the loading dialog shown
     * before the full list is fetched; the book id is then passed as the pageNumber argument of
     * onAllStoriesLoaded, and from there into saveProgress.
     */
    fun downloadAllStories() {
        val bookId = book.bookId?.toInt() ?: return
        val formatType = storiesViewModel.formatType
        clearSelection()
        val progressBar: ProgressBar? = storiesActivity.findViewById(IdRes.storiesLoadingDialog)
        val swipeRefreshLayout: SwipeRefreshLayout? = storiesActivity.findViewById(IdRes.storiesRefresh)
        progressBar?.visibility = View.VISIBLE
        val disposable = getStoriesUseCase.getStoryList(bookId, formatType)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { stories -> onAllStoriesLoaded(this, swipeRefreshLayout, progressBar, bookId, formatType, stories) }
            )
            { throwable -> onAllStoriesError(this, throwable) }
        addDisposable(disposable)
    }

    /**
     * Leaves the adapter in READABLE mode with no selection; it does nothing when there is no
     * current fragment.
     */
    fun clearSelection() {
        val storiesAdapter = storiesPagerAdapter.currentFragment?.storiesAdapter ?: return
        storiesAdapter.stories.clear()
        storiesAdapter.selectedStories.clear()
        storiesAdapter.mode = StoryAdapter.StoryMode.READABLE
        storiesAdapter.notifyDataSetChanged()
    }

    fun toggleMenuSheet() {
        // Any state other than STATE_EXPANDED, including collapsed, counts as closed and expands
        // the sheet.
        if (BottomSheetBehavior.from(menuSheet).state == BottomSheetBehavior.STATE_EXPANDED) {
            hideMenuSheet()
        } else {
            showMenuSheet()
        }
    }

    /**
     * Fetches one story on the io scheduler and, on the main thread, puts it in place through
     * onStoryUpdated, which reposts the given event type for that position. book.bookId,
     * story.formatType and story.waId must be non-null.
     */
    fun reloadStory(story: Story, position: Int, eventType: Int) {
        val disposable = getStoriesUseCase.getStoryById(book.bookId!!.toInt(), story.formatType!!, story.waId!!.toInt())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { newStory -> onStoryUpdated(this, position, eventType, newStory) }
            )
            { throwable -> onStoryFetchError(this, throwable) }
        addDisposable(disposable)
    }

    /**
     * Replaces the whole list, because onStoriesLoaded clears the view model before adding; unlike
     * loadStories, it has no retry. showErrorPage is only stored in pagingEnabled, and true makes
     * the next onStoriesChanged skip its fragment changes.
     */
    fun loadStoriesPage(
        bookId: Int,
        formatType: FormatType,
        offset: Int,
        limit: Int,
        inBookshelf: Boolean,
        showErrorPage: Boolean,
    ) {
        val progressBar: ProgressBar? = storiesActivity.findViewById(IdRes.storiesLoadingProgress)
        progressBar!!.visibility = View.VISIBLE
        storiesViewModel.pagingEnabled = showErrorPage
        val disposable = getStoriesUseCase
            .getStoriesPage(bookId, formatType, offset, limit, inBookshelf)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { storiesPair -> onStoriesLoaded(this, storiesPair) }
            )
            { throwable -> onStoriesLoadError(this, throwable) }
        addDisposable(disposable)
    }

    fun hideMenuSheet() {
        // Hides the sheet through its behavior and also sets it GONE.
        BottomSheetBehavior.from(menuSheet).state = BottomSheetBehavior.STATE_HIDDEN
        menuSheet.isEnabled = false
        menuSheet.visibility = View.GONE
    }

    /**
     * Stops all three refresh spinners, shows app bar and header, and hides the loading progress,
     * but leaves content, error and offline visibility alone. The app bar, header and progress bar
     * are force-unwrapped and must exist.
     */
    fun showContent() {
        val activity: AppCompatActivity = storiesActivity
        val appBarLayout: AppBarLayout? = activity.findViewById(IdRes.storiesAppBar)
        val headerLayout: LinearLayout? = activity.findViewById(IdRes.storiesHeader)
        val contentLayout: SwipeRefreshLayout? = activity.findViewById(IdRes.storiesContentRefresh)
        val errorLayout: SwipeRefreshLayout? = activity.findViewById(IdRes.storiesErrorRefresh)
        val offlineLayout: SwipeRefreshLayout? = activity.findViewById(IdRes.storiesOfflineRefresh)
        val progressBar: ProgressBar? = storiesActivity.findViewById(IdRes.storiesLoadingProgress)
        contentLayout?.isRefreshing = false
        errorLayout?.isRefreshing = false
        offlineLayout?.isRefreshing = false
        appBarLayout!!.visibility = View.VISIBLE
        headerLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.GONE
    }

    /**
     * Hides the type-change button when the book lacks both formats or the coma format has 0
     * available; nothing here shows it again. PV shows the coma button, FV shows the page button,
     * and any other format leaves both as they are.
     */
    fun updateStoryTypeButtons() {
        if (book.containsBoth) {
            val coma = book.coma
            if (coma?.availableNumber == 0) {
                storiesStoryTypeChangeButton.visibility = View.GONE
            }
        } else {
            storiesStoryTypeChangeButton.visibility = View.GONE
        }
        when (storiesViewModel.storyType.toFormatType()) {
            FormatType.PV -> {
                pageTypeButton.visibility = View.GONE
                comaTypeButton.visibility = View.VISIBLE
            }
            FormatType.FV -> {
                pageTypeButton.visibility = View.VISIBLE
                comaTypeButton.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    /**
     * Loads more only when connected, within the last two pager pages and with stories left: with
     * 5 pages, item 3 qualifies (5 - 2 <= 3) and item 2 does not.
     */
    fun shouldLoadMore(): Boolean {
        val isConnected = ConnectivityHelper.isConnected(storiesActivity.baseContext)
        if (!isConnected) {
            return false
        }
        return storiesPagerAdapter.count - 2 <= container.currentItem && hasMoreStories()
    }

    fun isDetailVisible(): Boolean {
        val fragment: Fragment? = storiesActivity.supportFragmentManager.findFragmentByTag("StoriesDetailFragment")
        return fragment != null && fragment.isVisible
    }

    /**
     * True if any story is WAITING or DOWNLOADING; an empty list gives false.
     */
    fun isDownloading(): Boolean {
        for (story in storiesViewModel.stories) {
            if (story.availability == DownloadState.DOWNLOADING || story.availability == DownloadState.WAITING) {
                return true
            }
        }
        return false
    }

    /**
     * The same first-page request as onRefresh, but with showErrorPage false, so pagingEnabled is
     * cleared and onStoriesChanged takes its rebuild or append branches.
     */
    fun loadFirstPage() {
        val bookId = book.bookId!!
        loadStoriesPage(bookId.toInt(), storiesViewModel.formatType, 0, 100, book.inBookshelf, false)
    }

    /**
     * Requests the next 100 stories starting at the loaded count, so 200 loaded gives offset 200.
     * Skipped when the storiesRefresh layout is missing or already refreshing.
     */
    fun refreshIfNotRefreshing() {
        val swipeRefreshLayout: SwipeRefreshLayout? = storiesActivity.findViewById(IdRes.storiesRefresh)
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing) {
            val bookId = book.bookId!!
            loadStories(bookId.toInt(), storiesViewModel.formatType, storiesViewModel.storyCount, 100, book.inBookshelf)
        }
    }

    /**
     * Moves the carousel to the view model's position and posts CAROUSEL_MOVE, which
     * onStateChanged answers by moving the pager to pageNumber.
     */
    fun moveCarousel() {
        val viewModel = storiesViewModel
        carouselStoriesFragment.goToPage(viewModel.position)
        viewModel.moveTo(StoryEventType.CAROUSEL_MOVE.ordinal, viewModel.position)
    }

    /**
     * The parameter shadows the book property. The shared text is the name, a newline, then the
     * base URL followed by "title/" and the book id; the chooser starts only if some activity
     * resolves the plain-text send intent.
     */
    fun shareBook(book: Book) {
        val intent = Intent()
        val url = String.format("%stitle/%s", UrlProvider.getBaseUrl(storiesActivity), book.bookId)
        val text = book.bookName + "\n" + url
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_TITLE, book.bookName)
        val chooser = Intent.createChooser(intent, storiesActivity.getString(StringRes.share))
        if (intent.resolveActivity(storiesActivity.packageManager) != null) {
            storiesActivity.startActivity(chooser)
        }
    }

    fun reloadCurrentFragment() {
        storiesPagerAdapter.currentFragment.refresh()
    }

    /**
     * Keeps the returned disposable in disposables, so destroy() releases it.
     */
    fun updateStory(storyId: Int) {
        addDisposable(getStoriesUseCase.cleanUnreadableStories(storyId))
    }

    fun destroy() {
        // clear() disposes the tracked subscriptions but keeps the composite usable; bulk
        // downloads in the scheduler holder keep running.
        disposables.clear()
    }

    fun moveTo(position: Int) {
        setCurrentPageIndex(position)
    }

    /**
     * Hides the progress area, empties the adapter's working list and shows a fixed completion
     * toast. With no adapter it returns before hiding anything, and any exception is printed, not
     * thrown.
     */
    private fun onDownloadFinished() {
        try {
            val storiesAdapter = storiesPagerAdapter.currentFragment.storiesAdapter ?: return
            downloadProgressArea.visibility = View.GONE
            storiesAdapter.stories.clear()
            ToastHelper.show(context, "ダウンロードが完了しました")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Ignores the posted list and acts on view model flags, in order. pagingEnabled is a
         * one-shot skip. carouselEnabled rebuilds the pager: fragments are removed from the last
         * index down to 1, so indices stay valid and page 0 survives, then pageCount - 1 pages are
         * added, so pageCount 3 ends with 3 pages. The carousel-visible branch returns early,
         * skipping the options-menu and showContent tail.
         */
        private fun onStoriesChanged(presenter: StoriesPresenter, storyList: List<Story>) {
            if (presenter.storiesViewModel.pagingEnabled) {
                presenter.storiesViewModel.pagingEnabled = false
            } else if (presenter.storiesViewModel.carouselEnabled) {
                for (i in presenter.storiesPagerAdapter.fragments.size - 1 downTo 1) {
                    presenter.storiesPagerAdapter.removeFragment(presenter.container, i)
                }

                val pages = presenter.storiesViewModel.pageCount - 1

                for (j in 1..pages) {
                    presenter.storiesPagerAdapter.addNextItem()
                }

                presenter.storiesPagerAdapter.clearVisitedPages()
                presenter.storiesPagerAdapter.notifyDataSetChanged()
                presenter.storiesViewModel.carouselEnabled = false
            } else if (presenter.storiesViewModel.isCarouselVisible) {
                // The range is fixed once, but count is read again on each pass: count 2 and
                // pageCount 4 scan 1..4 and add at 3 and 4, ending with 4 pages.
                for (i in presenter.storiesPagerAdapter.count - 1..presenter.storiesViewModel.pageCount) {
                    if (i > presenter.storiesPagerAdapter.count) presenter.storiesPagerAdapter.addNextItem()
                }
                presenter.storiesPagerAdapter.notifyDataSetChanged()
                if (presenter.storiesViewModel.loadingValue == true) presenter.storiesViewModel.setLoadingState(false)

                presenter.updateTabVisibility()
                return
            } else {
                // Adds pages until count reaches pageCount: count 1 and pageCount 3 add at i = 2
                // and i = 3; pageCount 0 adds nothing.
                for (i in 1..presenter.storiesViewModel.pageCount) {
                    if (i > presenter.storiesPagerAdapter.count) {
                        presenter.storiesPagerAdapter.addNextItem()
                    }
                }
                presenter.storiesPagerAdapter.notifyDataSetChanged()
            }

            presenter.storiesActivity.optionsMenuVisible = true
            ActivityCompat.invalidateOptionsMenu(presenter.storiesActivity)
            presenter.updateTabVisibility()
            presenter.showContent()
        }

        /**
         * pair.first is an event ordinal and pair.second a story position; the ordinals differ, so
         * at most one branch runs. DEFAULT divides the position by ten per page, so 37 goes to
         * page 3. CAROUSEL_MOVE uses the view model's pageNumber and may load the next page.
         * PURCHASED redraws the row at pageNumber.
         */
        private fun onStateChanged(presenter: StoriesPresenter, pair: Pair<Int, Int>) {
            if (pair.first == StoryEventType.DEFAULT.ordinal) {
                val page = pair.second / 10
                if (page != presenter.storiesPagerAdapter.primaryPosition) {
                    presenter.moveTo(page)
                }
            }

            if (pair.first == StoryEventType.CAROUSEL_MOVE.ordinal) {
                val pageNumber = presenter.storiesViewModel.pageNumber
                if (pageNumber != presenter.storiesPagerAdapter.primaryPosition) {
                    presenter.moveTo(pageNumber)
                    if (presenter.shouldLoadMore()) {
                        presenter.refreshIfNotRefreshing()
                    }
                }
            }

            if (pair.first == StoryEventType.PURCHASED.ordinal) {
                presenter.storiesPagerAdapter.currentFragment.storiesAdapter
                    .notifyItemChanged(presenter.storiesViewModel.pageNumber)
            }
        }

        /**
         * Runs from the container's message queue after a type toggle, requesting the first 100
         * stories of the new format with paging off.
         */
        private fun reloadFromStart(presenter: StoriesPresenter, viewModel: StoryListViewModel) {
            val bookId = presenter.book.bookId!!
            presenter.loadStoriesPage(
                bookId.toInt(),
                viewModel.formatType,
                0,
                100,
                presenter.book.inBookshelf,
                false
            )
        }

        /**
         * Merges the full list into the view model before scanning it, so indices refer to the
         * merged list. Each purchased story not yet DOWNLOADED becomes WAITING in the use case and
         * the view model. With none to fetch, the completion path runs at once. Otherwise the
         * chain runs on io, and its callbacks run on the main thread.
         */
        private fun onAllStoriesLoaded(
            presenter: StoriesPresenter,
            swipeRefreshLayout: SwipeRefreshLayout?,
            progressBar: ProgressBar?,
            pageNumber: Int,
            formatType: FormatType,
            fetchedStories: List<Story>
        ) {
            swipeRefreshLayout?.isRefreshing = false
            progressBar?.visibility = View.GONE

            presenter.storiesViewModel.addOrUpdateStories(fetchedStories.toMutableList())
            presenter.refreshStoryList()

            val purchasedStories = ArrayList<Pair<Int, Story>>()

            presenter.storiesViewModel.stories.forEachIndexed { index, story ->
                if (story.isPurchased && story.availability != DownloadState.DOWNLOADED) {
                    purchasedStories.add(index to story)
                    val waiting = DownloadState.WAITING
                    story.availability = waiting
                    presenter.downloadStoryUseCase.setState(story, waiting)
                    presenter.storiesViewModel.postStory(StoryEventType.UPDATE_PAGE_STORY.ordinal, story)
                }
            }

            if (purchasedStories.isEmpty()) {
                presenter.onDownloadFinished()
                return
            }

            val purchasedStoryCount = purchasedStories.size
            // A mutable int box, so the start, step and progress callbacks share one counter.
            val downloadedCount = Ref.IntRef()

            val downloadTasks = presenter.buildDownloadTasks(purchasedStories)

            // Added to the same holder as each per-story download, so one clear() from
            // stopDownload or handleDownloadError stops both the chain and the running downloads.
            StoryDownloader.DownloadSchedulerHolder.scheduler.add(
                downloadTasks
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe { disposable ->
                        onDownloadStarted(
                            presenter,
                            purchasedStories,
                            pageNumber,
                            formatType,
                            downloadedCount,
                            purchasedStoryCount,
                            disposable
                        )
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { unit -> onDownloadStep(downloadedCount, presenter, pageNumber, formatType, purchasedStoryCount, unit) },
                        { error -> onDownloadError(presenter, error) },
                        { resetDownload(presenter) }
                    )
            )
        }

        /**
         * Runs at subscription, before the first group starts: it shows 0 of N and saves progress
         * with the counter still at 0.
         */
        private fun onDownloadStarted(
            presenter: StoriesPresenter,
            purchasedStories: List<Pair<Int, Story>>,
            pageNumber: Int,
            formatType: FormatType,
            downloadedCount: Ref.IntRef,
            purchasedStoryCount: Int,
            disposable: Disposable
        ) {
            presenter.showDownloadProgress(purchasedStories.size)
            presenter.downloadStoryUseCase.saveProgress(
                pageNumber,
                formatType,
                downloadedCount.element,
                purchasedStoryCount
            )
        }

        /**
         * Called once per finished story, because onStoryDownloaded emits one item each. The
         * counter rises before the display update and the save, so both see the new count; the
         * Unit argument is not used.
         */
        private fun onDownloadStep(
            downloadedCount: Ref.IntRef,
            presenter: StoriesPresenter,
            pageNumber: Int,
            formatType: FormatType,
            purchasedStoryCount: Int,
            z1: Unit
        ) {
            downloadedCount.element++

            presenter.storiesActivity.runOnUiThread {
                updateDownloadProgress(
                    presenter,
                    downloadedCount,
                    purchasedStoryCount
                )
            }
            presenter.downloadStoryUseCase.saveProgress(
                pageNumber,
                formatType,
                downloadedCount.element,
                purchasedStoryCount
            )
        }

        /**
         * The ratio is taken as a float before truncation: 3 of 8 gives 37.5, shown as 37.
         */
        private fun updateDownloadProgress(presenter: StoriesPresenter, downloadedCount: Ref.IntRef, purchasedStoryCount: Int) {
            presenter.downloadProgressBar.progress =
                (downloadedCount.element.toFloat() / purchasedStoryCount * 100.0f).toInt()
            presenter.downloadText.text = presenter.storiesActivity.getString(
                StringRes.downloadProgress,
                downloadedCount.element,
                purchasedStoryCount
            )
        }

        /**
         * The parameter named story holds the event type handed to moveTo. For index 23,
         * pageNumber becomes 3, the story is put in slot 3 of page 2, and the event is posted for
         * 23.
         */
        private fun onStoryUpdated(presenter: StoriesPresenter, purchasedIndex: Int, story: Int, newStory: Story) {
            val positionInPage = presenter.positionInPage(purchasedIndex)
            presenter.storiesViewModel.pageNumber = positionInPage
            presenter.replaceStory(purchasedIndex, newStory)
            presenter.storiesViewModel.moveTo(story, purchasedIndex)
        }

        private fun onDownloadError(presenter: StoriesPresenter, error: Throwable) {
            Log.e("downloading", Log.getStackTraceString(error))
            presenter.handleDownloadError(error)
        }

        /**
         * Only the "E900" message leads to further action; any other failure is just logged.
         */
        private fun onStoryFetchError(presenter: StoriesPresenter, throwable: Throwable) {
            Log.e(presenter.errorLogTag, Log.getStackTraceString(throwable))
            if (throwable.message == "E900") {
                presenter.openViewer()
            }
        }

        /**
         * A failed list fetch goes through handleDownloadError, so it also resets WAITING and
         * DOWNLOADING stories and shows a dialog.
         */
        private fun onAllStoriesError(presenter: StoriesPresenter, throwable: Throwable) {
            Log.e(presenter.errorLogTag, Log.getStackTraceString(throwable))
            presenter.handleDownloadError(throwable)
        }

        /**
         * The pair's second value is the total the server reports. For an empty result, a
         * connected device gets showNoNetworkLayout and an offline one gets showEmptyLayout, then
         * showContent stops the spinners and shows the app bar. Offline, when the first story's
         * cartCount is 1, the list is sorted by waNo, highest first.
         */
        private fun onStoriesLoaded(presenter: StoriesPresenter, stories: Pair<List<Story>, Int>) {
            val result = stories.first
            val storyCount = stories.second
            presenter.showContentLayout()
            presenter.showContent()
            presenter.storiesViewModel.clearStories()
            presenter.storiesViewModel.addStories(result)
            if (presenter.storiesViewModel.storyCount == 0) {
                if (ConnectivityHelper.isConnected(presenter.storiesActivity.baseContext)) {
                    presenter.showNoNetworkLayout()
                } else {
                    presenter.showEmptyLayout()
                }
                presenter.showContent()
                return
            }

            if (storyCount > presenter.storiesViewModel.storyCount) {
                presenter.loadMoreSignal.onNext(Unit)
            }

            if (!ConnectivityHelper.isConnected(presenter.storiesActivity.baseContext) && result[0].cartCount == 1) {
                val viewModelStories = presenter.storiesViewModel.stories
                if (viewModelStories.size > 1) {
                    viewModelStories.sortWith { o1, o2 -> compareValues(o2.waNo, o1.waNo) }
                }
            }

            presenter.updateStoryTypeButtons()
            presenter.refreshStoryList()
        }

        /**
         * showContent runs before showErrorLayout, so the app bar and header it shows are hidden
         * again by the error layout.
         */
        private fun onStoriesLoadError(presenter: StoriesPresenter, throwable: Throwable) {
            Log.e(presenter.errorLogTag, Log.getStackTraceString(throwable))
            presenter.showContent()
            presenter.showErrorLayout()
            presenter.storiesViewModel.clearStories()
            if (throwable.message == "E900") {
                presenter.openViewer()
            }
        }

        /**
         * A missing view counts as not refreshing, so this is true only if an existing swipe
         * layout is refreshing or the loading dialog is visible.
         */
        private fun isAnyRefreshing(presenter: StoriesPresenter): Boolean {
            val swipeRefreshLayout: SwipeRefreshLayout? = presenter.storiesActivity.findViewById(IdRes.storiesRefresh)
            val swipeRefreshLayout2: SwipeRefreshLayout? = presenter.storiesActivity.findViewById(IdRes.storiesRefreshInError)
            val swipeRefreshLayout3: SwipeRefreshLayout? = presenter.storiesActivity.findViewById(IdRes.storiesRefreshOffline)
            val progressBar: ProgressBar? = presenter.storiesActivity.findViewById(IdRes.storiesLoadingDialog)
            val isRefreshing =
                if (swipeRefreshLayout == null) false else swipeRefreshLayout.isRefreshing
            val isRefreshing2 =
                if (swipeRefreshLayout2 == null) false else swipeRefreshLayout2.isRefreshing
            val isRefreshing3 =
                if (swipeRefreshLayout3 == null) false else swipeRefreshLayout3.isRefreshing
            val anyProgressVisible =
                if (progressBar == null) false else progressBar.visibility == View.VISIBLE
            return isRefreshing || isRefreshing2 || isRefreshing3 || anyProgressVisible
        }

        /**
         * showErrorPage holds the loading flag as it was before this request. While any refresh is
         * running, the fetched page is dropped unadded. For an empty result, a connected device
         * gets the error layout and an offline one the offline layout. The loading flag is not
         * reset here; the carousel-visible branch of onStoriesChanged clears it.
         */
        private fun onStoriesPageLoaded(
            presenter: StoriesPresenter,
            progressBar: ProgressBar?,
            showErrorPage: Boolean,
            fetchedStories: Pair<List<Story>, Int>
        ) {
            val stories = fetchedStories.first
            val requestedCount = fetchedStories.second

            if (!showErrorPage && progressBar != null) progressBar.visibility = View.GONE

            if (isAnyRefreshing(presenter)) {
                return
            }

            presenter.storiesViewModel.addStories(stories)
            if (presenter.storiesViewModel.storyCount == 0) {
                if (ConnectivityHelper.isConnected(presenter.storiesActivity)) {
                    presenter.showErrorLayout()
                } else {
                    presenter.showEmptyLayout()
                }

                return
            }
            if (requestedCount > presenter.storiesViewModel.storyCount) {
                presenter.loadMoreSignal.onNext(Unit)
            }

            presenter.refreshStoryList()
        }

        private fun onPageLoadError(presenter: StoriesPresenter, throwable: Throwable) {
            Log.e(presenter.errorLogTag, Log.getStackTraceString(throwable))
            presenter.showContent()
            presenter.showErrorLayout()
            presenter.storiesViewModel.clearStories()
            if (throwable.message == "E900") {
                presenter.openViewer()
            }
        }

        /**
         * Each error maps to a timer or an error; the timer's emission resubscribes to the page
         * request, and an error ends the retries.
         */
        private fun retryDelay(it: Flowable<Throwable>): Publisher<Long> {
            return it.flatMap { error -> delayRetry(error) }
        }

        private fun delayRetry(it: Throwable): Publisher<Long> {
            // An IOException whose message is "E900" is not retried; every other IOException
            // schedules another attempt, and no count of attempts is kept.
            if (it.message == "E900" || it !is IOException) return Flowable.error(it)
            return Flowable.timer(500L, TimeUnit.MILLISECONDS)
        }

        /**
         * Runs when every group has completed, hiding the progress area and showing the completion
         * toast.
         */
        private fun resetDownload(presenter: StoriesPresenter) {
            presenter.onDownloadFinished()
        }

        /**
         * Forwards only while the group's emitter is live; after the first onError it is disposed,
         * so later failures in the group are only logged. The error ends the concatenated chain,
         * so later groups never start and onDownloadError runs.
         */
        private fun onDividedError(
            presenter: StoriesPresenter,
            parent: ObservableEmitter<Unit>,
            throwable: Throwable,
        ) {
            Log.e(presenter.errorLogTag, Log.getStackTraceString(throwable))
            if (!parent.isDisposed) {
                parent.onError(throwable)
            }
        }

        /**
         * Marks the story DOWNLOADED and posts a DOWNLOAD position of waId - 1, so waId 12 gives
         * 11. Each onNext drives one onDownloadStep. The counter belongs to this group, and when
         * it reaches the group size, for example the fifth of five, the emitter completes and
         * concat starts the next group.
         */
        private fun onStoryDownloaded(
            story: Story,
            presenter: StoriesPresenter,
            parent: ObservableEmitter<Unit>,
            count: Ref.IntRef,
            dividedList: List<Pair<Int, Story>>,
        ) {
            story.availability = DownloadState.DOWNLOADED
            presenter.storiesViewModel.postStory(StoryEventType.UPDATE_PAGE_STORY.ordinal, story)
            presenter.storiesViewModel.postPosition(
                StoryEventType.DOWNLOAD.ordinal,
                story.waId!!.toInt() - 1
            )

            parent.onNext(Unit)

            synchronized(count.element) {
                count.element++
            }

            if (dividedList.size == count.element) {
                parent.onComplete()
            }
        }

        private fun markStoryDownloading(story: Story, presenter: StoriesPresenter) {
            story.availability = DownloadState.DOWNLOADING
            presenter.storiesViewModel.postStory(StoryEventType.UPDATE_PAGE_STORY.ordinal, story)
        }

        /**
         * Progress is truncated into rank, so 42.7 becomes 42.
         */
        private fun updateStoryProgress(story: Story, presenter: StoriesPresenter, progress: Float) {
            story.rank = progress.toInt()
            presenter.storiesViewModel.postStory(StoryEventType.UPDATE_PAGE_STORY.ordinal, story)
        }

        /**
         * Starts every story of one group in a single pass, without waiting for any of them; map
         * serves only for iteration. The DOWNLOADING mark is posted to the current list view's
         * queue and is skipped when no view exists, while the download itself still starts.
         */
        private fun downloadDividedStories(
            dividedList: List<Pair<Int, Story>>,
            presenter: StoriesPresenter,
            parent: ObservableEmitter<Unit>,
        ) {
            val count = Ref.IntRef()

            dividedList.map { (_, story) ->
                val view = presenter.storiesPagerAdapter.currentFragment.view
                val recyclerView: ViewGroup? = view?.findViewById<RecyclerView>(IdRes.storiesView)

                recyclerView?.post {
                    markStoryDownloading(story, presenter)
                }

                // Each per-story download goes into the shared holder; progress updates rank, the
                // first error fails the group, and completion counts toward the group's end.
                StoryDownloader.DownloadSchedulerHolder.scheduler.add(
                    presenter.downloadStoryUseCase.download(story)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { progress -> updateStoryProgress(story, presenter, progress) },
                            { error -> onDividedError(presenter, parent, error) },
                            { onStoryDownloaded(story, presenter, parent, count, dividedList) }
                        )
                )
            }
        }
    }
}
