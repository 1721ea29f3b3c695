/*
 * Drives the bookshelf tab of MainActivity under Robolectric against server(): list paging, the
 * shelf pager, pull to refresh, expired sessions, the more and sort menus, the filter and sort
 * dialogs, shelf and book editing, and the dustbox. Each test logs in as a fresh copy of the first
 * server user with its own copy of a library, so library edits stay within that test. Books added
 * to the shared catalogue are removed again in @After. Waits idle the main looper in 100 ms steps
 * until a condition holds, and checks read both the views and the server's JSON state.
 */
package jp.qualalia.spica.nextviewer

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import app.book.storage.BookshelfRepository
import app.bookshelf.ActivityEvents
import app.main.MainTabsFragment
import jp.qualalia.spica.nextviewer.main.MainActivity
import app.bookshelf.BookshelfFragment
import app.bookshelf.FilterBottomSheet
import app.bookshelf.FilterDialog
import app.bookshelf.FilterPreferences
import app.bookshelf.SortFilterDialog
import app.config.AppPrefs
import app.dialog2.BookSelectDialog
import app.dialog2.BookSelectDialog2
import app.dialog2.BookshelfPickerDialog
import app.dialog2.ConfirmActionDialog
import app.dialog2.RenameDialogFragment
import app.story2.ConnectivityHelper
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.ServerStandIn
import java.time.Duration

/** The bookshelf tab, hosted as the home screen's tabs host it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BookshelfTabTest {
    /**
     * Shared by every test; its state is one JSON tree, edited only while holding its lock.
     */
    private lateinit var server: ServerStandIn
    /**
     * The node that newUser stored in server.state for this test's user, so editing it changes
     * what the server returns to the tab.
     */
    private lateinit var library: ObjectNode

    /** The home screen's part here: the tab pager of MainTabsFragment, and the ActivityEvents host. */
    class TabsHost : Fragment() {
        /**
         * The pager gets a generated id because the adapter adds its page fragments into the
         * container by that id.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            ViewPager(requireContext()).apply { id = View.generateViewId() }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            (view as ViewPager).adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment = BookshelfFragment.newInstance()
                override fun getCount(): Int = 1
            }
        }
    }

    /**
     * Hosts the tab outside MainActivity. anExpiredSessionLogsOutAndRetryLoadsTheShelfAgain waits
     * on loggedOut, so the tab is expected to call onBackPressed2 when the session ends.
     */
    class HostActivity : AppCompatActivity(), ActivityEvents {
        var loggedOut = false

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so that the views the fragments inflate
            // resolve the app's theme attributes.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            val container = FrameLayout(this).apply { id = View.generateViewId() }
            setContentView(container)
            // commitNow attaches the tabs synchronously, so the fragments exist as soon as setup()
            // returns.
            supportFragmentManager.beginTransaction().replace(container.id, TabsHost()).commitNow()
        }

        override fun getLayoutId(): Int? = 120
        override fun onResume2() {}
        override fun onActivityResult3(requestCode: Int, resultCode: Int, data: Intent?) {}
        override fun onBackPressed2() {
            loggedOut = true
        }
    }

    @Before
    fun setUp() {
        // setUp does not reset the server; each test is kept apart by its own user and library
        // instead.
        server = server()
        library = newUser()
    }

    /** A user of its own for each test, with a copy of the stand-in user's library. */
    private fun newUser(): ObjectNode = synchronized(server.state) {
        // nanoTime makes the token and login id unique for each call, for example
        // "token-shelf-123" and "login-shelf-123".
        val n = System.nanoTime()
        // deepCopy keeps users[0] unchanged while the new user gets its own token and login id.
        val user = (server.state.withArray("users")[0] as ObjectNode).deepCopy()
            .put("token", "token-shelf-$n").put("login_id_key", "login-shelf-$n")
        server.state.withArray("users").add(user)
        // The library stored under "login-1001" is copied and then stored under the new login id.
        val copy = server.state.with("libraries").get("login-1001").deepCopy<ObjectNode>()
        server.state.with("libraries").set<ObjectNode>("login-shelf-$n", copy)
        // From here on, requests from the app are made as the new user.
        logIn("token-shelf-$n")
        // Returns the same copy that now lives in server.state, which is what makes library edits
        // visible to the server.
        copy
    }

    /**
     * Advances Robolectric's main looper clock by 100 ms and runs the tasks that become due, such
     * as posted callbacks and animation frames.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Each try idles first, so work the app posted can finish before value is checked again; the
     * returned value is non-null.
     */
    private fun <T> await(value: () -> T?): T = awaitMain { idle(); value() }

    /**
     * setup() takes a new MainActivity through create, start and resume. Tests call this twice to
     * show that a choice survives beyond the first activity.
     */
    private fun openTab(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Waits for MainTabsFragment, then for the BookshelfFragment among its children, and accepts
     * the tab only once its view exists.
     */
    private fun ActivityController<MainActivity>.shelf(): BookshelfFragment = await {
        get().supportFragmentManager.fragments.filterIsInstance<MainTabsFragment>().firstOrNull()
            ?.childFragmentManager?.fragments?.filterIsInstance<BookshelfFragment>()?.firstOrNull()?.takeIf { it.view != null }
    }

    private fun BookshelfFragment.list(): RecyclerView = requireView().findViewById(R.id.bookshelfRecyclerView)

    /** The titles shown in the list, once the list holds this many. */
    private fun BookshelfFragment.titles(count: Int): List<String> =
        await { titles().takeIf { it.size == count && list().adapter?.itemCount == count } }

    /** Waits until the list shows these titles. */
    private fun BookshelfFragment.shows(expected: List<String>) {
        var shown: List<String>? = null
        try {
            await { titles().also { shown = it }.takeIf { it == expected && list().adapter?.itemCount == expected.size } }
        } catch (e: IllegalStateException) {
            assertEquals(expected, shown)
        }
    }

    /**
     * Reads only the rows attached to the RecyclerView, in screen order; rows without a
     * bookshelfBookTitle view are skipped.
     */
    private fun BookshelfFragment.titles(): List<String> {
        val list = list()
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.bookshelfBookTitle)?.text?.toString() }
    }

    /**
     * The first child of ViewPager2 is its internal RecyclerView, and the holder at currentItem is
     * the page on screen, whose itemView is a TextView holding the shelf name.
     */
    private fun BookshelfFragment.shelfName(): String {
        val pager = requireView().findViewById<ViewPager2>(R.id.userBookshelfViewPager)
        val pages = pager.getChildAt(0) as RecyclerView
        return (pages.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView as TextView).text.toString()
    }

    @Test
    fun theTabShowsTheChosenShelfInTheWrapAroundPagerAndKeepsIt() {
        val tab = openTab().shelf()
        // The default shelf "すべて" lists both books, with "星の旅" first.
        tab.shows(listOf("星の旅", "海辺の町"))
        assertEquals("すべて", tab.shelfName())

        // With two shelves, going left from the first shelf lands on "お気に入り", which holds one
        // book.
        tab.requireView().findViewById<View>(R.id.viewPagerArrowLeft).performClick()
        tab.shows(listOf("星の旅"))
        assertEquals("お気に入り", tab.shelfName())

        // A new activity opens on the shelf chosen last, not on the default.
        val again = openTab().shelf()
        again.shows(listOf("星の旅"))
        assertEquals("お気に入り", again.shelfName())
    }

    private fun BookshelfFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /** Picks an item of the menu that a button of the tab opened. */
    private fun pickMenuItem(id: Int) {
        // Waits until some button has shown a popup, then takes the latest one from the
        // application's shadow.
        val popup = await { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow }
        popup.contentView.findViewById<View>(id).performClick()
    }

    /**
     * Dialogs may belong to the tab's own child fragment manager or to its parent's, so both are
     * searched, and only a dialog that is showing counts.
     */
    private inline fun <reified T : DialogFragment> BookshelfFragment.dialog(): T = await {
        (childFragmentManager.fragments + parentFragment!!.childFragmentManager.fragments)
            .filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }
    }

    /**
     * Entries are either objects with book_id or plain values; asText with a default falls back to
     * the node's own text, so {"book_id":"102"} and 102 both give "102".
     */
    private fun ids(node: JsonNode) = node.map { it.path("book_id").asText(it.asText()) }

    /**
     * Finds a shelf in this user's library by id; first throws NoSuchElementException if there is
     * no such shelf.
     */
    private fun shelf(id: String) = library.withArray("bookshelves").first { it.path("bookshelf_id").asText() == id }

    /** Puts this many more books on sale and in the user's library (taken off sale again after the test). */
    private fun ownManyBooks(count: Int = 35) = synchronized(server.state) {
        for (i in 1..count) {
            server.state.withArray("books").addObject().put("book_id", "90$i").put("book_name", "巻$i")
                .put("book_kana", "かん$i").put("thumbnail_url", "http://127.0.0.1:1/$i.png").put("thumbnail_l_url", "http://127.0.0.1:1/$i.png")
            library.withArray("books").addObject().put("book_id", "90$i")
                .put("last_purchase", String.format("2023-01-01 00:%02d:%02d", i / 60, i % 60))
        }
    }

    @After
    fun takeManyBooksOffSale() = synchronized(server.state) {
        val books = server.state.withArray("books")
        for (i in books.size() - 1 downTo 0) if (books[i].path("book_id").asText().startsWith("90")) books.remove(i)
    }

    @Test
    fun theNextPageOfThirtyLoadsOnScrollingToTheEnd() {
        ownManyBooks()
        val tab = openTab().shelf()
        await { tab.list().adapter?.itemCount?.takeIf { it == 30 } }
        tab.list().scrollToPosition(29)
        await { tab.list().adapter?.itemCount?.takeIf { it == 37 } }
    }

    @Test
    fun offlineTheShelfSortedByTitlePagesToItsLastBook() {
        ownManyBooks(65)
        assertEquals(null, syncBookshelves())
        FilterPreferences.setSortOrder(RuntimeEnvironment.getApplication(), FilterPreferences.SortOrder.TITLE)
        goOffline()
        val tab = openTab().shelf()
        for ((shown, next) in listOf(30 to 60, 60 to 67)) {
            await { tab.list().adapter?.itemCount?.takeIf { it == shown } }
            tab.list().scrollToPosition(shown - 1)
            await { tab.list().adapter?.itemCount?.takeIf { it == next } }
        }
    }

    @Test
    fun pullingTheListDownReloadsTheShelf() {
        val tab = openTab().shelf()
        assertEquals(2, tab.titles(2).size)
        synchronized(server.state) {
            library.withArray("books").add(library.withArray("dustbox").remove(0))
        }
        val refresh = tab.requireView().findViewById<SwipeRefreshLayout>(R.id.bookshelfRefreshLayout)
        val down = SystemClock.uptimeMillis()
        // The drag runs from y 10 to y 1200 in 30 px steps, far enough that the layout starts
        // refreshing when it is released.
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        for (y in 30..1200 step 30) refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100f, y.toFloat(), 0))
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, 100f, 1200f, 0))
        assertEquals(true, refresh.isRefreshing)
        // The layout calls its listener when the spinner's animation ends, which Robolectric doesn't draw.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The reload shows the returned book and stops the spinner.
        tab.shows(listOf("星の旅", "海辺の町", "夜の図書館"))
        assertEquals(false, refresh.isRefreshing)
    }

    @Test
    fun anExpiredSessionLogsOutAndRetryLoadsTheShelfAgain() {
        // the home screen would replace the tab with the login page on logout: this one runs in
        // the tab's host alone, to reach the retry after it
        logIn("token-expired")
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val tab = await {
            controller.get().supportFragmentManager.fragments.first().childFragmentManager.fragments.filterIsInstance<BookshelfFragment>().firstOrNull()
        }
        // Waits for the tab to report the logout through onBackPressed2, and then for the error
        // layout to show the retry.
        await { controller.get().loggedOut.takeIf { it } }
        val retry = tab.requireView().findViewById<View>(R.id.errorRefreshLayout)
        await { retry.takeIf { it.visibility == View.VISIBLE } }

        // newUser appended this test's user last, so its token is the one that works again.
        logIn(server.state.withArray("users").last().path("token").asText())
        tab.click(R.id.bookshelfRetryLayout)
        tab.shows(listOf("星の旅", "海辺の町"))
    }

    @Test
    fun theMoreMenuSwitchesBetweenListAndGridAndKeepsTheChoice() {
        val tab = openTab().shelf()
        tab.titles(2)
        assertEquals(false, tab.list().layoutManager is GridLayoutManager)
        tab.click(R.id.bookshelfMoreButton)
        pickMenuItem(R.id.menuFifthItem)
        await { tab.list().takeIf { it.layoutManager is GridLayoutManager && it.adapter?.itemCount == 2 && it.childCount == 2 } }
        assertEquals(null, tab.list().getChildAt(0).findViewById<View>(R.id.bookshelfAuthorNames))

        // A new activity still builds a GridLayoutManager, so the choice outlives the activity.
        val again = openTab().shelf()
        again.titles(2)
        assertEquals(true, again.list().layoutManager is GridLayoutManager)
    }

    @Test
    fun booksTheServerNoLongerLetsBeReadLeaveTheLocalCopy() {
        val context = RuntimeEnvironment.getApplication()
        val database = AppDatabase.getInstance(context)
        val local = BookshelfRepository(database, context)
        val stored = app.data.remote.BookshelfRepository(context)
            .fetchBookshelfBooks(0, 30, "0", FilterPreferences.SortOrder.PURCHASED, FilterPreferences.SortDirection.DESC)
        var saved: Any? = null
        stored.firstOrError().observeOn(Schedulers.io()).flatMapCompletable { local.saveBooks("0", it.first) }
            .subscribe({ saved = Unit }, { saved = it })
        // saved becomes Unit on success or the Throwable on failure, so a failed save shows up in
        // the assertion.
        assertEquals(Unit, await { saved })
        synchronized(server.state) { library.withArray("unreadable_books").add(102) }

        openTab().shelf().titles(2)
        // Reads the book table off the main thread until 102 is gone while 101 stays, which shows
        // the tab's reload pruned the local copy.
        await {
            Single.fromCallable { database.bookDao().all.map { it.id } }.subscribeOn(Schedulers.io()).blockingGet()
                .takeIf { 102 !in it && 101 in it }
        }
    }

    @Test
    fun sortingByTitleChangesTheRequestAndIsKept() {
        val tab = openTab().shelf()
        tab.shows(listOf("星の旅", "海辺の町"))
        tab.click(R.id.bookshelfFilterButton)
        tab.dialog<FilterBottomSheet>().dialog!!.findViewById<View>(R.id.bookshelfFilterButton).performClick()
        tab.dialog<SortFilterDialog>().dialog!!.findViewById<View>(R.id.bookshelf_sort_title_asc).performClick()
        tab.shows(listOf("海辺の町", "星の旅"))
        assertEquals(FilterPreferences.SortOrder.TITLE, FilterPreferences.getSortOrder(tab.requireContext()))
        assertEquals(FilterPreferences.SortDirection.ASC, FilterPreferences.getSortDirection(tab.requireContext()))
    }

    @Test
    fun filteringUnreadBooksChangesTheRequest() {
        val tab = openTab().shelf()
        assertEquals(2, tab.titles(2).size)
        tab.click(R.id.bookshelfFilterButton)
        tab.dialog<FilterBottomSheet>().dialog!!.findViewById<View>(R.id.bookshelfselectorButton).performClick()
        val filter = tab.dialog<FilterDialog>().dialog!!
        filter.findViewById<View>(R.id.readStatusUnread).performClick()
        filter.findViewById<View>(R.id.okButton).performClick()
        tab.shows(listOf("星の旅"))
        assertEquals(FilterPreferences.ReadStatus.UNREAD, FilterPreferences.getReadStatus(tab.requireContext()))
    }

    @Test
    fun aNewShelfIsMadeOnTheServerAndChosen() {
        val tab = openTab().shelf()
        tab.titles(2)
        tab.click(R.id.bookshelfMoreButton)
        pickMenuItem(R.id.menuFirstItem)
        val dialog = tab.dialog<RenameDialogFragment>().dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.nameEditText).setText("あとで読む")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { tab.shelfName().takeIf { it == "あとで読む" } }
        assertEquals("あとで読む", library.withArray("bookshelves").last().path("bookshelf_name").asText())
    }

    @Test
    fun theChosenShelfIsRenamedOnTheServer() {
        AppPrefs.setCurrentBookshelfId(RuntimeEnvironment.getApplication(), "1")
        val tab = openTab().shelf()
        tab.titles(1)
        tab.click(R.id.bookshelfMoreButton)
        pickMenuItem(R.id.menuSecondItem)
        val dialog = tab.dialog<RenameDialogFragment>().dialog as AlertDialog
        assertEquals("お気に入り", dialog.findViewById<EditText>(R.id.nameEditText).text.toString())
        dialog.findViewById<EditText>(R.id.nameEditText).setText("名作")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { tab.shelfName().takeIf { it == "名作" } }
        assertEquals("名作", shelf("1").path("bookshelf_name").asText())
    }

    @Test
    fun theShelvesPickedAreDeletedOnTheServer() {
        val tab = openTab().shelf()
        tab.titles(2)
        tab.click(R.id.bookshelfMoreButton)
        pickMenuItem(R.id.menuThirdItem)
        val dialog = tab.dialog<BookshelfPickerDialog>().dialog as AlertDialog
        val rows = await { dialog.findViewById<RecyclerView>(R.id.S2).takeIf { it.childCount == 1 } }
        assertEquals("お気に入り", (rows.getChildAt(0) as CheckBox).text.toString())
        rows.getChildAt(0).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { library.withArray("bookshelves").takeIf { it.size() == 1 } }
        // With one shelf left, the pager hides its left arrow.
        await { tab.requireView().findViewById<View>(R.id.viewPagerArrowLeft).takeIf { it.visibility == View.INVISIBLE } }
    }

    @Test
    fun theBooksOfTheChosenShelfAreEdited() {
        AppPrefs.setCurrentBookshelfId(RuntimeEnvironment.getApplication(), "1")
        val tab = openTab().shelf()
        tab.titles(1)
        tab.click(R.id.bookshelfMoreButton)
        pickMenuItem(R.id.menuFourthItem)
        val dialog = tab.dialog<BookSelectDialog>().dialog!!
        val rows = await { dialog.findViewById<RecyclerView>(R.id.rv_book_list_dialog).takeIf { it.childCount == 2 } }
        val checks = (0 until 2).associate { i ->
            rows.getChildAt(i).let { it.findViewById<TextView>(R.id.bookshelfBookTitle).text.toString() to it }
        }
        assertEquals(true, checks.getValue("星の旅").findViewById<CheckBox>(R.id.checkbox).isChecked)
        checks.getValue("星の旅").performClick()
        checks.getValue("海辺の町").performClick()
        dialog.findViewById<View>(R.id.tv_toolbar_right).performClick()
        tab.shows(listOf("海辺の町"))
        assertEquals(listOf("102"), ids(shelf("1").path("books")))
    }

    @Test
    fun manyBooksArePutOnAShelfInChunks() {
        val dialog = editShelfOfManyBooks().dialog!!
        val rows = dialog.findViewById<RecyclerView>(R.id.rv_book_list_dialog)
        for (position in 0 until 37) {
            val row = await {
                if (rows.adapter!!.itemCount <= position) rows.scrollToPosition(rows.adapter!!.itemCount - 1)
                else rows.scrollToPosition(position)
                rows.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { it.findViewById<View?>(R.id.checkbox) != null }
            }
            // Only unchecked rows are clicked, because a click on a checked row would uncheck it.
            if (!row.findViewById<CheckBox>(R.id.checkbox).isChecked) row.performClick()
        }
        dialog.findViewById<View>(R.id.tv_toolbar_right).performClick()
        // The saved shelf holds all 37 books, however many requests the app split them into.
        await { shelf("1").path("books").takeIf { it.size() == 37 } }
    }

    @Test
    fun anExpiredSessionWhileLoadingMoreBooksToPutOnAShelfLogsOut() {
        val select = editShelfOfManyBooks()
        val rows = select.dialog!!.findViewById<RecyclerView>(R.id.rv_book_list_dialog)
        await { rows.adapter!!.itemCount.takeIf { it >= 30 } }

        // the session ends before the next page is asked for
        logIn("token-expired")
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        // The dialog is dismissed and the app is logged out.
        await { select.takeIf { !it.isAdded } }
        assertEquals(false, ConnectivityHelper.isLoggedIn(RuntimeEnvironment.getApplication()))
    }

    /** With many books owned, shelf "1"'s dialog for choosing the books it holds. */
    private fun editShelfOfManyBooks(): BookSelectDialog {
        ownManyBooks()
        AppPrefs.setCurrentBookshelfId(RuntimeEnvironment.getApplication(), "1")
        val tab = openTab().shelf()
        tab.titles(1)
        tab.click(R.id.bookshelfMoreButton)
        pickMenuItem(R.id.menuFourthItem)
        return tab.dialog<BookSelectDialog>()
    }

    @Test
    fun chosenBooksMoveToTheDustbox() {
        val tab = openTab().shelf()
        tab.titles(2)
        tab.click(R.id.bookshelfSortButton)
        pickMenuItem(R.id.simpleMenuSecondItem)
        val dialog = tab.dialog<BookSelectDialog>().dialog!!
        val rows = await { dialog.findViewById<RecyclerView>(R.id.rv_book_list_dialog).takeIf { it.childCount == 2 } }
        (0 until 2).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.bookshelfBookTitle).text == "海辺の町" }.performClick()
        dialog.findViewById<View>(R.id.tv_toolbar_right).performClick()
        tab.shows(listOf("星の旅"))
        assertEquals(listOf("103", "102"), ids(library.path("dustbox")))
    }

    /**
     * simpleMenuFirstItem lists the dustbox, which holds only "夜の図書館", and selects that book for
     * the caller's action.
     */
    private fun openDustbox(tab: BookshelfFragment): Dialog {
        tab.click(R.id.bookshelfSortButton)
        pickMenuItem(R.id.simpleMenuFirstItem)
        val dialog = tab.dialog<BookSelectDialog2>().dialog!!
        val rows = await { dialog.findViewById<RecyclerView>(R.id.S2).takeIf { it.childCount == 1 } }
        assertEquals("夜の図書館", rows.getChildAt(0).findViewById<TextView>(R.id.bookshelfBookTitle).text.toString())
        rows.getChildAt(0).performClick()
        return dialog
    }

    @Test
    fun theDustboxRestoresBooks() {
        val tab = openTab().shelf()
        tab.titles(2)
        openDustbox(tab).findViewById<View>(R.id.T2).performClick()
        tab.shows(listOf("星の旅", "海辺の町", "夜の図書館"))
        assertEquals(emptyList<String>(), ids(library.path("dustbox")))
    }

    @Test
    fun theDustboxDeletesBooksForGood() {
        val tab = openTab().shelf()
        tab.titles(2)
        openDustbox(tab).findViewById<View>(R.id.R0).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { library.path("dustbox").takeIf { it.size() == 0 } }
        assertEquals(listOf("101", "102"), ids(library.path("books")))
    }

    @Test
    fun theDustboxIsEmptied() {
        val tab = openTab().shelf()
        tab.titles(2)
        tab.click(R.id.bookshelfSortButton)
        pickMenuItem(R.id.simpleMenuThirdItem)
        (tab.dialog<ConfirmActionDialog>().dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { library.path("dustbox").takeIf { it.size() == 0 } }
    }

    @Test
    fun tappingABookOpensItsEpisodes() {
        val controller = openTab()
        val tab = controller.shelf()
        tab.titles(2)
        tab.list().getChildAt(1).performClick()
        val intent = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals(StoriesActivity::class.java.name, intent.component!!.className)
        assertEquals("102", (intent.getSerializableExtra("stories_key_book") as Book).bookId)
        assertEquals(300, intent.getIntExtra("stories_key_point", 0))
    }
}
