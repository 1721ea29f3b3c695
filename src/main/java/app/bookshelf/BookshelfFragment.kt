/*
 * Shows the books of one bookshelf in a list or a three-column grid, with a ViewPager2 strip above
 * it that switches shelves only through arrow buttons. onCreate builds the storage, download and
 * manager objects and a BookshelfPresenter, and onViewCreated then wires the views and asks the
 * presenter for the shelves and a summary. The presenter answers through the BookshelfView
 * callbacks. onResult picks the shelf to show and requests its first 30 books. Scrolling to the
 * bottom requests further pages, gated by loadMoreSubject. Menus open dialogs that rename, edit,
 * reorder, fill or clear shelves, and a callback from the presenter shows an error dialog.
 */
package app.bookshelf

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import app.storage.ContentCache
import app.storage.HeaderCache
import app.bookshelf2.BookListAdapter
import app.bookshelf2.BookshelfListAdapter
import app.bookshelf3.BookshelfManager
import app.config.AppPrefs
import app.data.repository.BookRepository
import app.data.repository.ContentsFileRepository
import app.data.repository.HeaderFileRepository
import app.data.remote.ContentDownloadRepository
import app.data.remote.ContentDownloader
import app.book.storage.BookshelfRepository
import app.dialog2.BookSelectDialog
import app.dialog2.BookSelectDialog2
import app.dialog2.BookshelfPickerDialog
import app.dialog2.ConfirmActionDialog
import app.dialog2.MessageDialog
import app.dialog2.RenameDialogFragment
import app.story2.BookshelfSupport
import app.story2.GridSpacingDecoration
import app.story2.MenuPopup
import app.story2.afterMeasured
import bookshelf.presenter.BookshelfPresenter
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.Bookshelf
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.widget.SimpleFloatingLayout
import io.reactivex.subjects.PublishSubject
import resources.R
import scrollevents.RecyclerViewScrollEvent
import scrollevents.scrollEvents
import java.util.ArrayList

/**
 * Both filter listener callbacks lead to a full reload, so a change made in either filter dialog
 * takes effect the same way.
 */
class BookshelfFragment :
    Fragment(),
    SortFilterDialog.FilterChangeListener,
    FilterDialog.FilterChangeListener,
    BookshelfView {

    companion object {
        fun newInstance(): BookshelfFragment {
            return BookshelfFragment()
        }
    }

    /**
     * Set only when the attaching context implements ActivityEvents and cleared on detach, so
     * onBackClick does nothing while the fragment is detached or hosted elsewhere.
     */
    private var host: ActivityEvents? = null

    /**
     * 0f means the button's own elevation has not been captured yet; updateFilterButton fills it
     * on first use.
     */
    private var filterElevation = 0f

    private lateinit var bookshelfPresenter: BookshelfPresenter

    private lateinit var bookshelfAdapter: BookListAdapter
    private lateinit var bookShelf: RecyclerView
    private lateinit var bookShelfLoadingDialog: ProgressBar
    private lateinit var bookShelfFilterButton: SimpleFloatingLayout

    /**
     * 本棚を切り替えるためのViewPager
     */
    private lateinit var viewPager: ViewPager2
    private lateinit var viewPagerArrowLeft: View
    private lateinit var viewPagerArrowRight: View
    private lateinit var userBookshelfAdapter: BookshelfListAdapter
    private val keyShowBottomLoading = "key_show_bottom_loading"
    private val keyBooks = "key_books"
    var books: MutableList<Book> = ArrayList()

    var hasMore: Boolean = true // さらに書籍が存在するか
    private var showFilterButton = true // フィルタボタンを表示するかどうか
    var filterDimmed = false // フィルタボタンを薄くするかどうか
    val bookshelves: MutableList<Bookshelf> = ArrayList() // 本棚リスト

    /**
     * Starts at 1 because the page callback treats index 0 and the last index as wrap-around pages
     * and redirects away from them.
     */
    var selectedIndex = 1 // 選択中の本棚
    var selectedBookshelfId = "" // 選択中の本棚ID
    val userBookshelfIds = mutableListOf<String>() // ユーザ本棚ID
    var displayMode = 0
    /**
     * Each emission allows exactly one bottom-of-list load in the scroll chain set up in onStart.
     */
    val loadMoreSubject: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Every bound view holder is handed to the presenter, which decides what to open for it.
     */
    private val holderListener: HolderListener = object : HolderListener {
        override fun onHolderBound(holder: BookListAdapter.BaseViewHolder) {
            bookshelfPresenter.openStories(holder)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ActivityEvents) {
            host = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        host = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookshelf, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Filters are reset on every view creation, so a recreated view starts unfiltered.
        context?.let { ctx ->
            FilterPreferences.resetFilters(ctx)
        }

        // With hasMore false, the list divider is drawn under every row, including the last one,
        // until the presenter reports more pages.
        books.clear()
        hasMore = false
        bookShelf = view.findViewById(R.id.bookshelfRecyclerView)
        initBookShelf(view)
        bookShelfFilterButton = view.findViewById(R.id.bookshelfFilterButton)
        val retryLayout = view.findViewById<RelativeLayout>(R.id.bookshelfRetryLayout)
        val backLayout = view.findViewById<RelativeLayout>(R.id.bookshelfBackLayout)
        bookShelfLoadingDialog = view.findViewById(R.id.bookshelfProgressBar)
        bookShelfFilterButton.setOnClickListener { onFilterClick(it) }

        // 本棚切り替えのための ViewPager
        val userBookshelfViewPager = view.findViewById<ViewPager2>(R.id.userBookshelfViewPager)
        userBookshelfViewPager.isUserInputEnabled = false // 操作できないようにする
        // The adapter is attached before the callback is registered, so the callback only sees
        // pages that this adapter backs.
        userBookshelfViewPager.adapter = userBookshelfAdapter
        userBookshelfViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // idle(0) もしくは dragging(1) のときのみ処理を行う
                if (state == ViewPager2.SCROLL_STATE_IDLE || state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    // 見た目がループするように動かす
                    if (userBookshelfViewPager.currentItem == 0) {
                        // Wraps the ends. With five entries (indices 0 to 4), landing on 0 jumps
                        // to 3 and landing on 4 jumps to 1, and both jumps are made without
                        // animation.
                        userBookshelfViewPager.setCurrentItem(bookshelves.size - 2, false)
                    } else if (userBookshelfViewPager.currentItem == bookshelves.size - 1) {
                        userBookshelfViewPager.setCurrentItem(1, false)
                    }
                    // Read after the wrap jump, so the index and id always refer to a page that
                    // was not redirected.
                    selectedIndex = userBookshelfViewPager.currentItem
                    selectedBookshelfId = bookshelves[selectedIndex].bookshelfId ?: ""

                    // 次回起動後にも使用するため、選択したidを永続化します
                    AppPrefs.setCurrentBookshelfId(requireContext(), selectedBookshelfId)

                    // 表示する本を更新
                    bookshelfPresenter.loadBookshelfBooks(0, 30, selectedBookshelfId, userBookshelfIds)
                }
            }
        })
        viewPager = userBookshelfViewPager

        // 左右矢印
        viewPagerArrowLeft = view.findViewById(R.id.viewPagerArrowLeft)
        viewPagerArrowLeft.setOnClickListener { onPrevPageClick(it) }
        viewPagerArrowRight = view.findViewById(R.id.viewPagerArrowRight)
        viewPagerArrowRight.setOnClickListener { onNextPageClick(it) }

        view.findViewById<View>(R.id.bookshelfMoreButton).setOnClickListener { more ->
            onMoreClick(more)
        }
        view.findViewById<View>(R.id.bookshelfSortButton).setOnClickListener { sort ->
            onSortClick(sort)
        }
        retryLayout.setOnClickListener { retry ->
            onRetryClick(retry)
        }
        backLayout.setOnClickListener { back ->
            onBackClick(back)
        }
        // The spinner is shown before the first loads are requested.
        bookShelfLoadingDialog.visibility = View.VISIBLE

        // The results arrive later through onResult, which needs the shelf list that
        // loadBookshelves fills.
        bookshelfPresenter.loadBookshelves()
        bookshelfPresenter.loadBookshelfSummary()
    }

    /**
     * Chooses the shelf to show after the shelves load, persists the choice and requests the first
     * page of 30 books for it.
     */
    override fun onResult(currentBookshelfId: String?, userBookshelfIDs: List<String>) {
        // With at most one entry there is nothing to switch to, so both arrows are hidden but
        // still keep their space in the layout.
        if (bookshelves.size <= 1) {
            viewPagerArrowLeft.visibility = View.INVISIBLE
            viewPagerArrowRight.visibility = View.INVISIBLE
        } else {
            viewPagerArrowLeft.visibility = View.VISIBLE
            viewPagerArrowRight.visibility = View.VISIBLE
        }
        // 指定があれば永続化し、未指定時はPrefsに永続化済みのIDを使う
        val useCurrentBookshelfId = currentBookshelfId?.also {
            AppPrefs.setCurrentBookshelfId(requireContext(), it)
        } ?: AppPrefs.getCurrentBookshelfId(requireContext())
        // "すべて"は先頭から、それ以外は末尾から探す
        selectedIndex = if (useCurrentBookshelfId == "0") {
            bookshelves.indexOfFirst { bookshelf -> bookshelf.bookshelfId == useCurrentBookshelfId }
        } else {
            bookshelves.indexOfLast { bookshelf -> bookshelf.bookshelfId == useCurrentBookshelfId }
        }
        // When the id is not found, the shelf with id "0" is used if there is more than one entry,
        // otherwise index 0. With an empty list this still yields 0.
        if (selectedIndex == -1) {
            // 指定したIDが見つからない場合
            selectedIndex = if (bookshelves.size > 1) {
                bookshelves.indexOfFirst { bookshelf -> bookshelf.bookshelfId == "0" }
            } else {
                0
            }
        }
        // 選択中のアイテムへ切り替え
        viewPager.setCurrentItem(selectedIndex, false)

        // A missing shelf or a null id becomes an empty string, which is then passed to the
        // presenter and checked against "0" elsewhere.
        selectedBookshelfId = bookshelves.getOrNull(selectedIndex)?.bookshelfId ?: "" // 選択中のidを設定
        // The list is cleared and refilled rather than replaced, because the same instance is
        // passed to the presenter on later loads.
        userBookshelfIds.clear()
        userBookshelfIds.addAll(userBookshelfIDs)
        // 先頭ページの読み込み
        bookshelfPresenter.loadBookshelfBooks(0, 30, selectedBookshelfId, userBookshelfIds)
    }

    /**
     * 本棚リストの初期化
     *
     * @param view the view
     */
    private fun initBookShelf(view: View) {
        bookShelf.setHasFixedSize(false)
        // サイズを確定して SpanCount を設定してから adapter を設定する。
        var spanCount = 0
        // The adapter is attached only after the view has a measured width, so the adapter gets
        // its span count before it binds any item.
        bookShelf.afterMeasured {
            // Integer division happens first. A width of 1080 gives 1080 / 3 = 360, then 360 * 1.3
            // = 468, minus 20 = 448.
            spanCount = (measuredWidth / 3 * 1.3 - 20).toInt()
            bookshelfAdapter.setSpanCount(spanCount)
            adapter = bookshelfAdapter
        }
        // The layout manager and decoration are set at once, even though the adapter may not be
        // attached until measurement finishes.
        setupRecyclerView()
        val swipeRefreshBooks = view.findViewById<SwipeRefreshLayout>(R.id.bookshelfRefreshLayout)
        val swipeRefreshBookshelves = view.findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)
        val swipeOnPageBottom = view.findViewById<SwipeRefreshLayout>(R.id.networkErrorRefreshLayout)
        val swipeOnRetry = view.findViewById<SwipeRefreshLayout>(R.id.errorRefreshLayout)
        // All four refresh layouts end in a presenter refresh and do not show the central spinner.
        swipeRefreshBooks.setOnRefreshListener { reloadBooks() }
        swipeRefreshBooks.setColorSchemeResources(R.color.swipeRefreshColor)
        swipeRefreshBookshelves.setOnRefreshListener { reloadShelves() }
        swipeRefreshBookshelves.setColorSchemeResources(R.color.swipeRefreshColor)
        swipeOnPageBottom.setOnRefreshListener { reloadOnSwipe() }
        swipeOnPageBottom.setColorSchemeResources(R.color.swipeRefreshColor)
        swipeOnRetry.setOnRefreshListener { reloadOnRetry() }
        swipeOnRetry.setColorSchemeResources(R.color.swipeRefreshColor) // 単色
    }

    /**
     * Each dialog result reloads the shelf. A non-empty result reopens the dialog, seeded with
     * that result, so the user can keep selecting until an empty result ends the chain.
     */
    private fun showBookshelfSelectDialog(ids: List<String>) {
        BookSelectDialog2.newInstance(ids)
            .setResultCallback { result ->
                reloadBookshelf()
                if (result.isNotEmpty()) {
                    showBookshelfSelectDialog(result)
                }
            }
            .setOnItemClick { result ->
                reloadBookshelf()
                if (result.isNotEmpty()) {
                    showBookshelfSelectDialog(result)
                }
            }
            .setOnCancel {
                val activity = activity as? ActivityEvents
                activity?.onBackPressed2()
            }
            .show(childFragmentManager, BookSelectDialog2.TAG)
    }

    /**
     * The menu reports the tapped row by index. Rows 0 to 3 re-check BookshelfSupport when tapped
     * and do nothing if it is unavailable, while row 4 toggles the layout regardless.
     */
    private fun showBookshelfMenu(view: View, allBookShelfSelected: Boolean) {
        val activity = activity
        val context = requireContext()
        MenuPopup.showMenu(
            activity,
            view,
            allBookShelfSelected,
            BookshelfSupport.isAvailable(context)
        ) { item ->
            when (item) {
                0 -> { // 名前入力ダイアログを表示
                    if (!BookshelfSupport.isAvailable(requireContext())) {
                        return@showMenu
                    }
                    RenameDialogFragment.newInstance()
                        .setOnItemClick { inputText ->
                            bookShelfLoadingDialog.visibility = View.VISIBLE
                            bookshelfPresenter.renameBookshelf(inputText) { errorCode ->
                                bookShelfLoadingDialog.visibility = View.GONE
                                // Error code "E003" shows a specific message, and any other code
                                // shows the generic error text.
                                val id = if ("E003" == errorCode) {
                                    R.string.dialog_add_error_message
                                } else {
                                    R.string.dialog_error_message
                                }
                                MessageDialog.getInstance(
                                    getString(R.string.dialog_error_title),
                                    getString(id)
                                ).show(
                                    childFragmentManager,
                                    MessageDialog.getTag()
                                )
                            }
                        }
                        .setOnCancel {
                            val activity = this@BookshelfFragment.activity as? ActivityEvents
                            activity?.onBackPressed2()
                        }
                        .show(childFragmentManager, RenameDialogFragment.tag)
                }

                1 -> { // 選択中の本棚の名前を編集
                    if (!BookshelfSupport.isAvailable(requireContext())) {
                        return@showMenu
                    }
                    // The shelf is read when the row is tapped, so it is the shelf selected at
                    // that moment.
                    val bookshelf = bookshelves[selectedIndex]
                    RenameDialogFragment.newInstance(bookshelf.bookshelfName ?: "")
                        .setOnItemClick { inputText ->
                            bookShelfLoadingDialog.visibility = View.VISIBLE
                            // The new name is written into the shelf object in memory before the
                            // presenter updates it, so the object carries the new name whatever
                            // the outcome.
                            bookshelf.bookshelfName = inputText
                            bookshelfPresenter.updateBookshelf(bookshelf) { errorCode ->
                                bookShelfLoadingDialog.visibility = View.GONE
                                MessageDialog.getInstance(
                                    getString(R.string.dialog_error_title),
                                    getString(R.string.dialog_error_message)
                                ).show(
                                    childFragmentManager,
                                    MessageDialog.getTag()
                                )
                            }
                        }
                        .setOnCancel {
                            val activity = this@BookshelfFragment.activity as? ActivityEvents
                            activity?.onBackPressed2()
                        }
                        .show(childFragmentManager, RenameDialogFragment.tag)
                }

                2 -> { // 本棚一覧ダイアログを表示
                    if (!BookshelfSupport.isAvailable(requireContext())) {
                        return@showMenu
                    }
                    BookshelfPickerDialog.newInstance()
                        .setOnItemClick { result ->
                            bookShelfLoadingDialog.visibility = View.VISIBLE
                            // The presenter receives the dialog's result as the new order. Its
                            // callback hides the spinner and always shows the generic error
                            // dialog.
                            bookshelfPresenter.reorderBookshelves(result) { errorCode ->
                                bookShelfLoadingDialog.visibility = View.GONE
                                MessageDialog.getInstance(
                                    getString(R.string.dialog_error_title),
                                    getString(R.string.dialog_error_message)
                                ).show(
                                    childFragmentManager,
                                    MessageDialog.getTag()
                                )
                            }
                        }
                        .setOnCancel {
                            val activity = this@BookshelfFragment.activity as? ActivityEvents
                            activity?.onBackPressed2()
                        }
                        .show(childFragmentManager, BookshelfPickerDialog.TAG)
                }

                3 -> { // 選択中の本棚の本を編集
                    if (!BookshelfSupport.isAvailable(requireContext())) {
                        return@showMenu
                    }
                    // The dialog opens only when the selected shelf has an id, starting in type 0
                    // with no hidden and no checked books.
                    bookshelves[selectedIndex].bookshelfId?.let {
                        showAddBooksDialog(
                            it,
                            0, emptyList(), emptyList()
                        )
                    }
                }

                4 -> { // 本棚表示切り替え
                    // Toggles between 0 (list) and 1 (grid). The value is persisted, then the
                    // layout manager and decoration are rebuilt and the shelf is reloaded.
                    val newValue = if (displayMode == 0) 1 else 0
                    AppPrefs.setBookshelfViewType(requireContext(), newValue)
                    displayMode = newValue
                    setupRecyclerView()
                    reloadBookshelf()
                }
            }
        }
    }

    /**
     * Opens the book picker for one shelf. After each pick it reloads, and it reopens with the
     * returned hidden and checked id lists while either list is non-empty.
     */
    private fun showAddBooksDialog(
        bookShelfId: String,
        type: Int,
        hiddenBookIds: List<String>,
        checkedBookIds: List<String>
    ) {
        BookSelectDialog.newInstance(bookShelfId, type, hiddenBookIds, checkedBookIds)
            .setOnItemClick { result ->
                reloadBookshelf()
                // result.first becomes the hidden ids and result.second the checked ids of the
                // next dialog.
                if (result.first.isNotEmpty() || result.second.isNotEmpty()) {
                    showAddBooksDialog(
                        bookShelfId,
                        type,
                        result.first,
                        result.second
                    )
                }
            }
            .setOnCancel {
                val activity = activity as? ActivityEvents
                activity?.onBackPressed2()
            }
            .show(childFragmentManager, BookSelectDialog.TAG)
    }

    /**
     * ソートボタンタップした時に呼ばれる
     * メニューを表示する
     *
     * @param view タップしたview
     */
    private fun showSortMenu(view: View) {
        // Rows 0 and 1 open selection dialogs. Row 2 clears all shelves, but only after the user
        // confirms.
        val activity = activity
        MenuPopup.showSimpleMenu(
            activity,
            view,
            BookshelfSupport.isAvailable(requireContext())
        ) { item ->
            when (item) {
                0 ->
                    showBookshelfSelectDialog(emptyList())

                1 ->
                    showAddBooksDialog("0", 1, emptyList(), emptyList())

                2 -> {
                    ConfirmActionDialog.newInstance()
                        .setConfirmAction {
                            bookShelfLoadingDialog.visibility = View.VISIBLE
                            bookshelfPresenter.clearAllBookshelves { errorCode ->
                                bookShelfLoadingDialog.visibility = View.GONE
                                val titleId: Int
                                val errorId: Int
                                // "E003" selects a delete-specific title and message; any other
                                // code uses the generic pair.
                                if ("E003" == errorCode) {
                                    titleId = R.string.dialog_delete_error_title
                                    errorId = R.string.dialog_delete_error_message
                                } else {
                                    titleId = R.string.dialog_error_title
                                    errorId = R.string.dialog_error_message
                                }
                                MessageDialog.getInstance(
                                    getString(titleId),
                                    getString(errorId)
                                ).show(
                                    childFragmentManager,
                                    MessageDialog.getTag()
                                )
                            }
                        }
                        .show(childFragmentManager, ConfirmActionDialog.TAG)
                }
            }
        }
    }

    /**
     * 本棚リストが一番下までスクロールされたかどうかを判定します。
     *
     * @param event スクロールイベント
     * @return 一番下までスクロールされた場合はtrue、そうでない場合はfalseを返します。
     */
    private fun isAtBottom(event: RecyclerViewScrollEvent?): Boolean {
        // The cast works in both display modes because GridLayoutManager extends
        // LinearLayoutManager. With no items, itemCount - 1 is -1 and the check returns true.
        return bookShelf.layoutManager?.let { layoutManager ->
            val lastVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            layoutManager.itemCount - 1 <= lastVisibleItemPosition
        } ?: false
    }

    override fun onStart() {
        super.onStart()
        // Bottom-of-list events are ignored until loadMoreSubject emits. take(1) then lets one
        // event through and completes, and repeat resubscribes, so skipUntil waits again for the
        // next emission. The result is one page request per emission.
        val disposable = bookShelf.scrollEvents()
            .filter { isAtBottom(it) } // スクロールが底部にある場合にのみイベントを処理する
            .skipUntil(loadMoreSubject)
            .take(1)
            .repeat()
            .subscribe { bookshelfPresenter.loadNextPage() } // 次のページの読み込みを要求する
        // The presenter owns the subscription, so dispose in onStop ends it.
        bookshelfPresenter.addDisposable(disposable)
        // Emitted after subscribing, because a PublishSubject does not replay. This opens the gate
        // for the first load after each start.
        loadMoreSubject.onNext(Unit)
    }

    override fun onStop() {
        super.onStop()
        bookshelfPresenter.hideRefreshing()
        // The refresh indicator is hidden and the presenter's subscriptions, including the scroll
        // chain, are disposed. onStart builds a new chain.
        bookshelfPresenter.dispose()
    }

    /**
     * Filters are reset, then the pager animates one page on. The page callback handles
     * wrap-around and loads the new shelf.
     */
    private fun onNextPageClick(view: View) {
        // 次のページへ移動
        viewPager.context?.let { FilterPreferences.resetFilters(it) }
        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
    }

    private fun onMoreClick(v: View) {
        try {
            // An out-of-range selectedIndex, such as with an empty shelf list, throws here and is
            // caught and printed, so the menu does not open.
            val allBookShelfSelected = bookshelves[selectedIndex].bookshelfId == "0"
            showBookshelfMenu(v, allBookShelfSelected)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        // Logs a screen view on every resume, including returns from other screens.
        ScreenViewLogger().logScreenView(ScreenViewType.BookshelfScreen)
    }

    override fun onFilterChanged2() {
        reloadBookshelf()
    }

    override fun onFilterChanged() {
        reloadBookshelf()
    }

    /**
     * フィルタボタンを表示するかどうか
     */
    fun setFilterButtonVisible(visible: Boolean) {
        // The visibility flag is stored and the button's alpha and elevation are updated at once.
        showFilterButton = visible
        updateFilterButton()
    }

    fun updateFilterButton() {
        // The first call captures the button's elevation. If that elevation is 0, the check stays
        // true and the capture repeats on later calls.
        if (filterElevation == 0f) {
            // 初回のみ元の elevation を保持する
            filterElevation = bookShelfFilterButton.elevation
        }
        if (showFilterButton) {
            // Elevation is dropped immediately when dimming, while alpha animates to 0.3.
            if (filterDimmed) {
                bookShelfFilterButton.elevation = 0f
            }
            bookShelfFilterButton.animate()
                .alpha(if (filterDimmed) 0.3f else 1f)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Ending and cancelling both restore elevation only when the button is not
                    // dimmed at that time, so an interrupted fade still leaves the right
                    // elevation.
                    override fun onAnimationEnd(animation: Animator) {
                        restoreElevation()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        restoreElevation()
                    }

                    override fun onAnimationRepeat(animation: Animator) {}
                    private fun restoreElevation() {
                        if (!filterDimmed) {
                            bookShelfFilterButton.elevation = filterElevation
                        }
                    }
                })
        } else {
            // Hiding fades to 0 and clears the listener, so a listener from an earlier animation
            // cannot restore the elevation.
            bookShelfFilterButton.elevation = 0f
            bookShelfFilterButton.animate().alpha(0f).setListener(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the bookshelf request code is forwarded to the host, and only when it implements
        // ActivityEvents.
        if (requestCode == MainActivity.requestCodeBookshelf) {
            val activity = activity as? ActivityEvents
            activity?.onActivityResult3(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout mode is read here so that setupRecyclerView, called from onViewCreated,
        // already knows it.
        displayMode = AppPrefs.getBookshelfViewType(requireContext())
        bookshelfAdapter = BookListAdapter(this, holderListener)
        userBookshelfAdapter = BookshelfListAdapter(this)

        // Local storage and remote repositories feed a BookRepository. Header and content caches
        // pair with their downloaders, and all three feed the BookshelfManager that the presenter
        // uses.
        val database = AppDatabase.getInstance(requireContext())
        val bookshelfStorage = BookshelfRepository(database, requireContext())
        val bookshelfRemote =
            app.data.remote.BookshelfRepository(
                requireContext()
            )
        val bookRepository =
            BookRepository(
                requireContext(),
                bookshelfStorage,
                bookshelfRemote
            )
        val mHeaderCache = HeaderCache(requireContext())
        val mContentDownloadRepository = ContentDownloadRepository(requireContext())
        val headerFileRepository = HeaderFileRepository(mHeaderCache, mContentDownloadRepository)
        val mContentCache = ContentCache(requireContext())
        val mContentDownloader = ContentDownloader(requireContext())
        val contentsFileRepository = ContentsFileRepository(mContentCache, mContentDownloader)
        val bookshelfManager =
            BookshelfManager(
                bookRepository,
                headerFileRepository,
                contentsFileRepository,
            )

        bookshelfPresenter = BookshelfPresenter(this, bookshelfAdapter, userBookshelfAdapter, bookshelfManager)
    }

    private fun setupRecyclerView() {
        // Mode 0 is a vertical list and any other value is a three-column grid.
        bookShelf.layoutManager = when (displayMode) {
            0 -> LinearLayoutManager(activity) // リスト
            else -> GridLayoutManager(activity, 3) // 本棚
        }
        if (displayMode == 0) {
            // リスト時の区切り線を設定
            if (bookShelf.itemDecorationCount > 0) {
                bookShelf.removeItemDecorationAt(0)
            }
            bookShelf.addItemDecoration(object : RecyclerView.ItemDecoration() {
                val drawable = ContextCompat.getDrawable(activity!!, R.drawable.bookshelf_divider)
                override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    val left = parent.paddingLeft
                    val right = parent.width - parent.paddingRight
                    val childCount = parent.childCount
                    // Draws a divider below each visible child, skipping the last one while
                    // hasMore is true. With 4 children and hasMore true, dividers go under
                    // children 0, 1 and 2.
                    for (i in 1..childCount) {
                        if (!hasMore || i != childCount) {
                            val child = parent.getChildAt(i - 1)
                            val params = child.layoutParams as RecyclerView.LayoutParams
                            val top = child.bottom + params.bottomMargin
                            val bottom = top + drawable!!.intrinsicHeight
                            drawable.setBounds(left, top, right, bottom)
                            drawable.draw(c)
                        }
                    }
                }
            })
        } else {
            // 本棚時の間隔
            if (bookShelf.itemDecorationCount > 0) {
                bookShelf.removeItemDecorationAt(0)
            }
            // The three columns match the span count of the GridLayoutManager above.
            bookShelf.addItemDecoration(GridSpacingDecoration(3, 20))
        }
    }

    fun reloadBookshelf() {
        // Shows the central spinner before refreshing. The other reload helpers refresh without
        // it.
        bookShelfLoadingDialog.visibility = View.VISIBLE
        bookshelfPresenter.refresh()
    }

    private fun reloadBooks() {
        bookshelfPresenter.refresh()
    }

    private fun reloadShelves() {
        bookshelfPresenter.refresh()
    }

    private fun reloadOnSwipe() {
        bookshelfPresenter.refresh()
    }

    private fun reloadOnRetry() {
        bookshelfPresenter.refresh()
    }

    /**
     * 前のページへ
     */
    private fun onPrevPageClick(view: View) {
        // 前のページへ移動
        viewPager.context?.let { FilterPreferences.resetFilters(it) }
        viewPager.setCurrentItem(viewPager.currentItem - 1, true)
    }

    /**
     * FilterButtonが押されたときの処理
     *
     * @param view
     */
    private fun onFilterClick(view: View) {
        // The filter sheet opens only inside a parent fragment and uses that parent's child
        // manager. The current sort order and direction are passed to it as strings.
        parentFragment?.let { fragment ->
            val fm = fragment.childFragmentManager
            val sortOrder = FilterPreferences.getSortOrder(requireContext()).toString()
            val sortDirection = FilterPreferences.getSortDirection(requireContext()).toString()
            val sheet = FilterBottomSheet.show(fm, true, sortOrder, sortDirection)
            // The target fragment lets the sheet deliver onFilterChanged or onFilterChanged2 back
            // to this fragment.
            sheet.setTargetFragment(this, 0)
        }
    }

    /**
     * ソートボタンがタップされたとき
     *
     * @param sort タップされたview
     */
    private fun onSortClick(sort: View?) {
        // A click listener always passes the tapped view, so the non-null assertion holds for the
        // listener set in onViewCreated.
        showSortMenu(sort!!)
    }

    private fun onBackClick(back: View?) {
        // This forwards to the host's onResume2 and does nothing when no ActivityEvents host is
        // attached.
        host?.onResume2()
    }

    private fun onRetryClick(retry: View?) {
        // The retry layout refreshes without showing the central spinner.
        bookshelfPresenter.refresh()
    }

    fun interface HolderListener {
        fun onHolderBound(holder: BookListAdapter.BaseViewHolder)
    }
}
