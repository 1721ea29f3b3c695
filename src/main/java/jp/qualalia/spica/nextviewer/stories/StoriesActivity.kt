/*
 * Shows a book's stories in a ViewPager, with a carousel fragment, a bottom options sheet and
 * three swipe-to-refresh areas, and forwards every user action to a StoriesPresenter. onCreate
 * reads the Book, wires the views, builds the repositories and use cases, and hands them to the
 * presenter, which then loads the first page and resumes download progress. Stories are addressed
 * by position in the whole list, and each pager page holds ten, so a position splits into a page
 * (position / 10) and an index within that page (position % 10). A local broadcast receiver,
 * registered in onResume, lets other screens report actions on a story by its waId. A result from
 * a child screen is held in activityResult and, at the next onResume, finishes this activity with
 * that result.
 */
package jp.qualalia.spica.nextviewer.stories

import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import common.AlertOfflineErrorDialog
import app.story2.ConnectivityHelper
import helper.ReviewHelper
import app.config.AppPrefs
import app.config.getColorCompat
import dialogs.DownloadAllConfirmationDialog
import dialogs.DownloadFailedDialog
import dialogs.RemoveConfirmationDialog
import java.util.Timer
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.main.MainActivity
import kotlin.math.floor
import app.data.remote.ContentDownloadRepository
import app.data.remote.ContentDownloader
import app.data.repository.ContentsFileRepository
import app.data.repository.DownloadProgressRepository
import app.data.repository.DownloadStateRepository
import app.data.repository.DownloadTicketRepository
import app.data.repository.HeaderFileRepository
import app.data.repository.StoryRepository
import resources.ColorRes
import resources.IdRes
import resources.LayoutRes
import resources.MenuRes
import resources.NotificationDrawableRes
import app.storage.ContentCache
import app.storage.DownloadProgressStore
import app.storage.DownloadStateStore
import app.storage.HeaderCache
import stories.StoriesPresenter
import app.stories.CarouselStoriesFragment
import app.stories.StoriesFragment
import app.stories.StoriesPagerAdapter
import app.stories.StoryAction
import app.stories.StoryDetailFragment
import app.stories.StoryListViewModel
import app.stories.StoryType
import app.domain.usecase.DownloadFileCleaner
import app.domain.usecase.ResumeDownloadProgressUseCase
import app.domain.usecase.StoryCatalog
import app.domain.usecase.StoryDownloader
import app.book.ViewInfoRepository

/**
 * Implements the host and listener interfaces of the fragments and dialogs it shows, so their
 * callbacks arrive here and are mostly forwarded to storiesPresenter.
 */
class StoriesActivity : AppCompatActivity(),
    StoriesFragment.StoriesHost,
    DownloadAllConfirmationDialog.DownloadAllConfirmationDialogListener,
    RemoveConfirmationDialog.RemoveConfirmationDialogListener,
    DownloadFailedDialog.DownloadFailedListener,
    StoryDetailFragment.DetailListener,
    CarouselStoriesFragment.CarouselFragmentListener {

    lateinit var carouselStoriesFragment: CarouselStoriesFragment
    private lateinit var toolbar: Toolbar
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var storiesAppBar: AppBarLayout
    lateinit var container: ViewPager
    private lateinit var storiesPoint: TextView
    private lateinit var storiesMenuSheet: RelativeLayout
    private lateinit var storiesDownloadCloseButton: ImageButton
    private lateinit var downloadAllStoriesButton: RelativeLayout
    private lateinit var storiesLayoutChangeButton: RelativeLayout
    private lateinit var storiesBookInfoButton: RelativeLayout
    private lateinit var storiesStoryTypeChangeButton: RelativeLayout
    private lateinit var storiesShareButton: RelativeLayout
    private lateinit var storiesRefreshOffline: SwipeRefreshLayout
    private lateinit var storiesReloadButton: RelativeLayout
    private lateinit var storiesLoading: ProgressBar
    private lateinit var storiesRefresh: SwipeRefreshLayout
    private lateinit var storiesRefreshInError: SwipeRefreshLayout
    private lateinit var getStoriesUseCase: StoryCatalog
    /**
     * Read by onCreateOptionsMenu to show or hide the menu item; setting it has no visible effect
     * until invalidateOptionsMenu rebuilds the menu.
     */
    var optionsMenuVisible = false
    /**
     * Keeps registerReceiver and unregisterReceiver from registering twice or unregistering a
     * receiver that was never registered.
     */
    private var receiverRegistered = false
    private lateinit var book: Book
    lateinit var storiesPagerAdapter: StoriesPagerAdapter
    lateinit var storiesPresenter: StoriesPresenter
    /**
     * Tags for finding the dialogs in supportFragmentManager.
     */
    private val downloadAllConfirmationTag = "tag_download_all_confirmation_dialog"
    private val removeConfirmationTag = "tag_remove_confirmation_dialog"
    private val alertOfflineErrorTag = "tag_alert_offline_error_dialog"

    lateinit var storiesViewModel: StoryListViewModel
    private lateinit var receiver: BroadcastReceiver

    /**
     * Cancelled and cleared in onPause and reset in onCreate; delays are in milliseconds.
     */
    private var timer: Timer? = null
    private val initialDelay = 5000L
    private var delay = initialDelay
    private val maxDelay = 60000L

    /**
     * Result code and data saved by onActivityResultReceived and consumed by the next onResume;
     * while it is non-null the receiver is not registered.
     */
    private var activityResult: Map<String, Any?>? = null
    /**
     * Bundle key that onSaveInstanceState writes the book under and onCreate reads back first.
     */
    private var keySavedBook = "keySavedBook"


    /**
     * Configura el menú inferior de opciones (ocultable, sin estado colapsado)
     * y lo deja oculto.
     */
    private fun setupMenuSheet() {
        // Being hideable, skipping the collapsed state and peeking 0 px means the sheet is only
        // ever fully expanded or fully hidden.
        BottomSheetBehavior.from(storiesMenuSheet).run {
            isHideable = true
            skipCollapsed = true
            peekHeight = 0
        }
        // Also gone at the view level, so the sheet takes no layout space until it is shown again.
        storiesMenuSheet.visibility = View.GONE
    }

    /**
     * Cierra el menú de opciones y muestra el contenido.
     */
    private fun hideMenuAndShowContent() {
        storiesPresenter.run {
            hideMenuSheet()
            showContent()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(NotificationDrawableRes.homeAsUp)
        }
    }

    /**
     * Elimina el registro del receptor local si está registrado.
     */
    private fun unregisterReceiver() {
        // The flag is cleared only after a successful unregister, and any exception is swallowed,
        // so calling this repeatedly or before registration does nothing.
        if (receiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
                receiverRegistered = false
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Calcula el índice de página a partir de la posición de la historia
     * y lo envía al presentador.
     * @param position la posición de la historia
     */
    private fun setCurrentPageFromPosition(position: Int) {
        // Ten stories per page. For example, position 23 gives 2.3, floored to page 2, and
        // positions 0 to 9 give page 0.
        val page = floor(position.toDouble() / 10.0).toInt()
        storiesPresenter.moveTo(page)
    }

    private fun onDownloadAllClick(v: View) {
        // Each menu-sheet action hides the sheet before doing its work.
        storiesPresenter.hideMenuSheet()
        val dialog = DownloadAllConfirmationDialog()
        dialog.show(supportFragmentManager, downloadAllConfirmationTag)
    }

    private fun onLayoutChangeClick(v: View) {
        storiesPresenter.hideMenuSheet()
        storiesPresenter.reloadCurrentFragment()
    }

    private fun onStoryTypeClick(v: View) {
        storiesPresenter.hideMenuSheet()
        storiesPresenter.jalnoTiaType()
    }

    private fun onShareClick(v: View) {
        storiesPresenter.hideMenuSheet()
        // Passes the activity's current book, which may have been restored from saved state.
        val book = this.book
        storiesPresenter.shareBook(book)
    }

    private fun onBookInfoClick(v: View) {
        storiesPresenter.hideMenuSheet()
        storiesPresenter.showStoryDetail()
    }

    private fun onReloadClick(v: View) {
        storiesPresenter.run {
            showContent()
            loadFirstPage()
            updateStoryTypeButtons()
        }
        // The menu item stays hidden until content has loaded. invalidateOptionsMenu re-runs
        // onCreateOptionsMenu so that the new flag takes effect.
        optionsMenuVisible = true
        invalidateOptionsMenu()
    }

    /**
     * Método para registrar el receptor que en el activity de historias se ejecuta
     *
     * @see BroadcastReceiver
     */

    private fun registerReceiver() {
        if (!receiverRegistered) {
            // Handles only BROADCAST_ACTION_RECEIVE intents. The story is looked up by waId, with
            // a missing action defaulting to StoryAction.DEFAULT.ordinal and a missing id
            // defaulting to 0.
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == BROADCAST_ACTION_RECEIVE) {
                        val action = intent.getIntExtra(ACTION_RECEIVE_KEY, StoryAction.DEFAULT.ordinal)
                        val waid = intent.getIntExtra(ACTION_ID_RECEIVE_KEY, 0)
                        // A story whose waId is null never matches. When nothing matches, story is
                        // null and indexOf gives -1.
                        val story = storiesViewModel.stories.find {
                            it.waId?.toInt() == waid
                        }
                        val index = storiesViewModel.stories.indexOf(story)
                        // A purchase reloads the story only if it is not already marked purchased.
                        // Every other action goes to the view model with the story's index.
                        if (StoryAction.PURCHASED.ordinal == action) {
                            if (!story!!.isPurchased)
                                storiesPresenter.reloadStory(story, index, action)
                        } else
                            storiesViewModel.moveTo(action, index)
                    }
                }
            }.also {
                // Registered through LocalBroadcastManager, so it receives only intents sent
                // through that manager inside this app's process.
                val filter = IntentFilter(BROADCAST_ACTION_RECEIVE)
                LocalBroadcastManager.getInstance(this).registerReceiver(it, filter)
            }
            receiverRegistered = true
        }
    }

    /**
     * Pops the detail fragment only when one is on the back stack and the presenter reports it
     * visible; the app bar is shown in either case.
     */
    override fun onCloseRequested() {
        val manager = supportFragmentManager
        if (manager.backStackEntryCount > 0 && storiesPresenter.isDetailVisible()) {
            manager.popBackStack()
        }
        storiesPresenter.showAppBar()
    }

    override fun onDownloadAllCancelled() {
    }

    override fun onDownloadAllConfirmed() {
        // Starts the bulk download only when ConnectivityHelper reports the device online;
        // otherwise the offline error dialog is shown.
        if (ConnectivityHelper.isOnline(this)) {
            storiesPresenter.downloadAllStories()
        } else {
            val dialog = AlertOfflineErrorDialog()
            dialog.show(supportFragmentManager, alertOfflineErrorTag)
        }
    }

    /**
     * Single exit path used by back, home, returnToTop and onResume. It clears the decoration of
     * every StoriesFragment currently attached before finishing with the shared-element
     * transition.
     */
    fun closeActivity() {
        for (frag in supportFragmentManager.fragments) {
            if (frag is StoriesFragment)
                frag.clearDecoration()
        }
        supportFinishAfterTransition()
    }

    override fun onActivityResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result for request code 200 is kept to be passed on when the activity closes.
        // A review prompt and the menu reset apply to both 200 and 100.
        if (requestCode == STORY_ACTIVITY_REQUEST_CODE && resultCode == MainActivity.resultOkCode) {
            activityResult = mapOf("resultCode" to resultCode, "data" to data)
        }
        if (requestCode == STORY_ACTIVITY_REQUEST_CODE || requestCode == STORY_ACTIVITY_REQUEST_CODE_POP) {
            if (data?.getBooleanExtra(REVIEW_FLAG_KEY, false) == true) {
                ReviewHelper.requestReview(this, {}, {})
            }
            hideMenuAndShowContent()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // While the detail is visible, only the app bar is hidden and the base class never
        // receives the result.
        if (storiesPresenter.isDetailVisible()) {
            storiesPresenter.hideAppBar()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        val manager = supportFragmentManager
        // Back first closes the detail screen when one is stacked; otherwise the whole activity
        // closes.
        if (manager.backStackEntryCount > 0 && storiesPresenter.isDetailVisible()) {
            manager.popBackStack()
            storiesPresenter.showAppBar()
        } else {
            closeActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.storiesActivity)
        collapsingToolbar = findViewById(IdRes.collapsingToolbar)
        storiesAppBar = findViewById(IdRes.storiesAppBar)
        container = findViewById(IdRes.container)
        storiesPoint = findViewById(IdRes.storiesPoint)
        storiesMenuSheet = findViewById(IdRes.storiesMenuSheet)
        storiesDownloadCloseButton = findViewById(IdRes.storiesDownloadCloseButton)
        downloadAllStoriesButton = findViewById(IdRes.downloadAllStoriesButton)
        storiesLayoutChangeButton = findViewById(IdRes.storiesLayoutChangeButton)
        storiesBookInfoButton = findViewById(IdRes.storiesBookInfoButton)
        storiesStoryTypeChangeButton = findViewById(IdRes.storiesStoryTypeChangeButton)
        storiesShareButton = findViewById(IdRes.storiesShareButton)
        storiesRefreshOffline = findViewById(IdRes.storiesOfflineRefresh)
        // The reload button is found inside the offline refresh layout, not across the whole
        // activity.
        storiesReloadButton = storiesRefreshOffline.findViewById(IdRes.storiesReloadButton)
        storiesLoading = findViewById(IdRes.storiesLoadingProgress)
        storiesRefresh = findViewById(IdRes.storiesContentRefresh)
        storiesRefreshInError = findViewById(IdRes.storiesErrorRefresh)
        toolbar = findViewById(IdRes.toolbar)
        storiesViewModel = ViewModelProvider(this).get(StoryListViewModel::class.java)
        // A saved book takes precedence over the intent's. The intent must carry a Book under
        // KEY_BOOK for the cast to succeed.
        book = if (savedInstanceState != null) savedInstanceState.getSerializable(keySavedBook) as Book else intent.getSerializableExtra(KEY_BOOK) as Book
        setupToolbar()
        collapsingToolbar.run {
            // The scrim appears once the visible toolbar height falls below 80 % of the app bar's
            // layout height. For example, 500 px gives a trigger of 400.
            scrimVisibleHeightTrigger = (storiesAppBar.layoutParams.height * 0.8).toInt()
        }
        storiesPagerAdapter = StoriesPagerAdapter(this, container, book).apply {
            container.adapter = this

            container.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // Reacts only when the selected page differs from the adapter's
                    // primaryPosition. The view model's page number is updated, and more stories
                    // are requested when the presenter says so.
                    if (primaryPosition != position) {
                        storiesViewModel.pageNumber = position
                        storiesViewModel.moveToPage()
                        // storiesPresenter is assigned further down in onCreate, so a page change
                        // delivered before that assignment would throw for the uninitialised
                        // lateinit.
                        if (storiesPresenter.shouldLoadMore()) {
                            storiesPresenter.refreshIfNotRefreshing()
                        }
                    }
                }
            })
        }.also {
            // Keeps two pages on each side of the current one alive.
            container.offscreenPageLimit = 2
        }
        if (intent.hasExtra(KEY_POINT)) {
            // The points label is set only when the caller passed KEY_POINT.
            storiesPoint.text = intent.getIntExtra(KEY_POINT, 0).toString()
        }

        // Resets the timer and its back-off delay for this instance.
        timer = null
        delay = initialDelay

        downloadAllStoriesButton.setOnClickListener(this::onDownloadAllClick)
        storiesLayoutChangeButton.setOnClickListener(this::onLayoutChangeClick)
        storiesStoryTypeChangeButton.setOnClickListener(this::onStoryTypeClick)
        storiesShareButton.setOnClickListener(this::onShareClick)
        storiesBookInfoButton.setOnClickListener(this::onBookInfoClick)
        storiesReloadButton.setOnClickListener(this::onReloadClick)
        storiesRefresh.run {
            // Content pull-to-refresh starts disabled. The error and offline layouts are left at
            // their default enabled state.
            isEnabled = false
            setOnRefreshListener(this@StoriesActivity::onStoriesRefresh)
            setColorSchemeResources(ColorRes.accent)
        }
        storiesRefreshInError.run {
            setOnRefreshListener(this@StoriesActivity::onErrorRefresh)
            setColorSchemeResources(ColorRes.accent)
        }
        storiesRefreshOffline.run {
            setOnRefreshListener(this@StoriesActivity::onOfflineRefresh)
            setColorSchemeResources(ColorRes.accent)
        }

        window.statusBarColor = resources.getColorCompat(ColorRes.statusBar)

        // The carousel fragment gets the book and this class's simple name, and replaces whatever
        // is in the fragment container.
        carouselStoriesFragment = CarouselStoriesFragment.create(book, StoriesActivity::class.java.simpleName)
        supportFragmentManager.beginTransaction()
            .replace(IdRes.fragmentContainer, carouselStoriesFragment)
            .commit()

        val db = AppDatabase.getInstance(this)
        // Local and remote story sources are combined into one StoryRepository for the catalog use
        // case.
        val localRepository = app.story3.StoryRepository(db, this)
        val remoteRepository = app.data.remote.StoryRepository(this)
        val storyRepository = StoryRepository(this, localRepository, remoteRepository)
        val headerFileRepository = HeaderFileRepository(HeaderCache(this), ContentDownloadRepository(this))
        val contentsFileRepository = ContentsFileRepository(ContentCache(this), ContentDownloader(this))
        getStoriesUseCase = StoryCatalog(storyRepository, headerFileRepository, contentsFileRepository)

        // Each use case below is given its own repository instances, built from this context,
        // rather than the ones created above.
        val storyDownloader = StoryDownloader(
            DownloadTicketRepository(ViewInfoRepository(this)),
            HeaderFileRepository(HeaderCache(this), ContentDownloadRepository(this)),
            ContentsFileRepository(ContentCache(this), ContentDownloader(this)),
            DownloadProgressRepository(DownloadProgressStore(this)),
            DownloadStateRepository(DownloadStateStore(this))
        )

        val downloadFileCleaner = DownloadFileCleaner(
            HeaderFileRepository(HeaderCache(this), ContentDownloadRepository(this)),
            ContentsFileRepository(ContentCache(this), ContentDownloader(this))
        )

        val resumeDownloadProgressUseCase = ResumeDownloadProgressUseCase(
            DownloadProgressRepository(DownloadProgressStore(this)),
            DownloadStateRepository(DownloadStateStore(this)),
            ContentsFileRepository(ContentCache(this), ContentDownloader(this)),
            StoryRepository(
                this,
                app.story3.StoryRepository(AppDatabase.getInstance(this), this),
                app.data.remote.StoryRepository(this)
            )
        )

        // The presenter receives the views, adapter, view model and use cases it drives; it must
        // exist before any click or page callback fires.
        storiesPresenter = StoriesPresenter(
            storiesActivity = this,
            carouselStoriesFragment = carouselStoriesFragment,
            storiesPagerAdapter = storiesPagerAdapter,
            container = container,
            storiesStoryTypeChangeButton = storiesStoryTypeChangeButton,
            getStoriesUseCase = getStoriesUseCase,
            downloadStoryUseCase = storyDownloader,
            removeDownloadDataUseCase = downloadFileCleaner,
            resumeDownloadProgressUseCase = resumeDownloadProgressUseCase,
            storiesViewModel = storiesViewModel,
            book = book
        )

        storiesDownloadCloseButton.setOnClickListener(this::onCloseDownloadClick)

        // A book with pages uses StoryType.PAGE and any other uses COMA. The choice goes to the
        // view model and, by label, to preferences.
        val storyType = if (book.containsPage) StoryType.PAGE else StoryType.COMA
        storiesViewModel.storyType = storyType
        AppPrefs.setStoriesStoryType(this, storyType.label)

        storiesPresenter.run {
            observe()
            loadFirstPage()
            setupMenuSheet()
            // bookId must be present and numeric, because the !! and toInt conversion throw
            // otherwise.
            resumeDownloadProgress(book.bookId!!.toInt(), storiesViewModel.formatType)
        }
        // Starts each new instance with no pending result, so onResume will register the receiver.
        activityResult = null
    }

    private fun onCloseDownloadClick(v: View) {
        storiesPresenter.stopDownload()
    }

    private fun onStoriesMenuClick(v: View) {
        storiesPresenter.toggleMenuSheet()
    }

    private fun onStoriesRefresh() {
        storiesPresenter.onRefresh()
    }

    private fun onErrorRefresh() {
        storiesPresenter.onRefresh()
    }

    private fun onOfflineRefresh() {
        storiesPresenter.onRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.storiesMenu, menu)
        // The item's click is taken by the image inside its action view, which toggles the menu
        // sheet. The item's visibility follows optionsMenuVisible.
        menu.findItem(IdRes.storiesMenuItem).apply {
            actionView?.run {
                findViewById<ImageView?>(IdRes.storiesMenuImage)?.setOnClickListener(this@StoriesActivity::onStoriesMenuClick)
            }
            isVisible = optionsMenuVisible
        }
        return true
    }

    override fun onDestroy() {
        // Unregisters the receiver and releases the adapter's pages before the base class tears
        // down.
        unregisterReceiver()
        storiesPagerAdapter.destroyAll()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops any scheduled timer work while the screen is not in the foreground.
        timer?.cancel()
        timer = null
    }

    override fun onResume() {
        super.onResume()
        // The screen view is logged only when bookId parses as an integer.
        book.bookId?.toIntOrNull()?.run {
            ScreenViewLogger().logScreenView(
                ScreenViewType.BookshelfDetailScreen(bookId = this)
            )
        }

        val copyActivityResult = activityResult
        // With no pending result the receiver is registered, and errors are ignored. With a stored
        // result it is cleared first so that it is delivered once, then set as this activity's
        // result and the activity closes.
        if (copyActivityResult == null) {
            try {
                registerReceiver()
            } catch (e: Exception) {
            }
        } else {
            activityResult = null
            // data uses a safe cast, so a null intent is passed as null.
            setResult(copyActivityResult["resultCode"] as Int, copyActivityResult["data"] as? Intent)
            closeActivity()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(keySavedBook, book)
    }

    override fun onStart() {
        super.onStart()
        // Keeps the app bar hidden when the activity returns while the detail is showing.
        if (storiesPresenter.isDetailVisible())
            storiesPresenter.hideAppBar()
    }

    override fun onStop() {
        super.onStop()
        // On every stop the presenter's destroy is called, then its content is shown.
        storiesPresenter.let {
            it.destroy()
            it.showContent()
        }
    }

    fun selectStoryPage(pageNumber: Int) {
        setCurrentPageFromPosition(pageNumber)
        // For example, story 27 moves the pager to page 2 and selects index 7 within it.
        val position = pageNumber % 10
        storiesPagerAdapter.currentFragment.storiesPresenter.selectPage(position)
    }

    fun selectCarouselPage(pageNumber: Int) {
        setCurrentPageFromPosition(pageNumber)
        val position = pageNumber % 10
        storiesPagerAdapter.currentFragment.storiesPresenter.selectCarouselPage(position)
    }

    /**
     * Downloads the story at this position of the whole list, through the page that holds it, as
     * that page's own download button does.
     */
    fun startDownload(position: Int) {
        setCurrentPageFromPosition(position)
        // For example, position 34 downloads index 4 on page 3.
        storiesPagerAdapter.currentFragment.storiesPresenter.onDownloadClick(position % 10)
    }

    /**
     * Asks to remove the download of the story at this position, as the page's remove button does:
     * the story is selected and the confirmation follows.
     */
    fun removeDownload(position: Int) {
        setCurrentPageFromPosition(position)
        storiesPagerAdapter.currentFragment.storiesPresenter.setStorySelected(position % 10, true)
    }

    /** Back to the screen this one was opened from, the top of the app, after the session ended. */
    fun returnToTop() {
        closeActivity()
    }

    override fun onCarouselPageSelected() {
        // Each callback from here on forwards to the presenter or opens a dialog, and the empty
        // ones deliberately ignore the event.
        storiesPresenter.moveCarousel()
    }

    override fun onBackRequested() {}

    override fun onReaderClosed() {
        storiesPresenter.openViewer()
    }

    override fun onStoriesUpdated() {
        // Shows the removal confirmation, whose answer returns through onRemoveConfirmed or
        // onRemoveCancelled.
        RemoveConfirmationDialog().show(supportFragmentManager, removeConfirmationTag)
    }

    override fun onFormatSelected(storyId: Int, formatType: FormatType) {
        // Resumes progress for the given story id in the chosen format.
        storiesPresenter.resumeDownloadProgress(storyId, formatType)
    }

    override fun onRemoveCancelled() {}

    override fun onRemoveConfirmed() {
        storiesPresenter.deleteDownloadData()
    }

    override fun onDownloadFailedDismissed() {}

    companion object {
        /**
         * Intent extra keys, the local broadcast action and its extras, and the two request codes
         * that onActivityResultReceived checks.
         */
        const val KEY_BOOK = "stories_key_book"
        const val KEY_POINT = "stories_key_point"
        const val BROADCAST_ACTION_RECEIVE = "jp.qualalia.spica.nextviewer.stories.LOCAL_ACTION"
        const val ACTION_RECEIVE_KEY = "stories_key_action_status_receive"
        const val ACTION_ID_RECEIVE_KEY = "stories_key_action_waid_receive"
        const val REVIEW_FLAG_KEY = "param_review_flg"
        const val STORY_ACTIVITY_REQUEST_CODE = 200
        const val STORY_ACTIVITY_REQUEST_CODE_POP = 100
    }
}
