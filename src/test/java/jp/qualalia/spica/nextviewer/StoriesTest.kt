package jp.qualalia.spica.nextviewer

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppPrefs
import app.storage.DownloadProgressStore
import app.storage.DownloadState
import app.storage.DownloadStateStore
import app.story2.ConnectivityHelper
import app.stories.StoryAction
import app.stories.StoryAdapter
import app.stories.StoryDetailFragment
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.material.tabs.TabLayout
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import jp.qualalia.spica.nextviewer.story.StoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import resources.IdRes
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File

/** The episode list of a book (StoriesActivity), against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StoriesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server().reset()
        logIn()
        // The cache directory's file system reports 1,000,000 blocks, with 900,000 free and
        // available, so downloads find room; the failed-download test registers it again with none
        // free.
        ShadowStatFs.registerStats(app.cacheDir, 1_000_000, 900_000, 900_000)
    }

    /** A book as the bookshelf hands it to the list: its id, name and the number of its episodes. */
    private fun book(id: String, name: String, pages: Int, comas: Int? = null): Book = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .readValue(
            """{"book_id": "$id", "book_name": "$name", "purchasable": true, "downloadable": true,
               "authors": [{"author_name": "山田花子"}], "page": {"available_number": $pages, "completed": false}
               ${if (comas == null) "" else """, "coma": {"available_number": $comas, "completed": false}"""}}""",
            Book::class.java
        )

    /**
     * This is the three-episode book most tests open; as a getter, it parses a fresh Book on every
     * use.
     */
    private val hoshi get() = book("101", "星の旅", 3)

    /**
     * This holds the controller of the activity opened last; a test that opens twice calls close
     * itself in between, and After then closes the second one.
     */
    private var opened: ActivityController<StoriesActivity>? = null

    /**
     * setup runs the activity through create, start and resume to a visible state before the test
     * reads its views.
     */
    private fun open(book: Book): StoriesActivity = Robolectric.buildActivity(
        StoriesActivity::class.java,
        Intent(app, StoriesActivity::class.java).putExtra(StoriesActivity.KEY_BOOK, book)
    ).setup().also { opened = it }.get()

    @After
    fun close() {
        // This takes the activity down through pause, stop and destroy, in that order; the null
        // checks let it pass when nothing was opened.
        opened?.pause()?.stop()?.destroy()
    }

    /** The list of the page shown, once it shows this many rows. */
    private fun shownList(activity: StoriesActivity, rows: Int): RecyclerView = awaitMain {
        // The block answers null until the adapter holds exactly rows items and at least
        // minOf(rows, 2) child views exist. So 3 rows need 2 laid-out children, while a 1-row list
        // needs only 1.
        activity.storiesPagerAdapter.currentFragment.view?.findViewById<RecyclerView>(IdRes.storiesView)
            ?.takeIf { it.adapter?.itemCount == rows && it.childCount >= minOf(rows, 2) }
    }

    /**
     * The !! throws when the position has no view holder, that is when the row is not laid out;
     * callers wait through shownList first.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Every adapter position is read, so every row must be laid out, or row throws.
     */
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { text(row(list, it), IdRes.storyWaTitle) }

    /** Taps the positive button of the dialog shown last. */
    private fun confirm() {
        // The block waits until the latest dialog is an AlertDialog, then presses its positive
        // button.
        val dialog = awaitMain { ShadowDialog.getLatestDialog() as? AlertDialog }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * A toast with any other text keeps this waiting; only an exact match ends the wait.
     */
    private fun toast(text: String) = awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }

    private fun purchased(waId: Int) = server().state.with("purchases").withArray("login-1001").add(waId)

    @Test
    fun episodesShowInTheListAndTheCarousel() {
        val activity = open(hoshi)
        val list = shownList(activity, 3)

        assertEquals(listOf("第1話 出発", "第2話 赤い星", "第3話 氷の環"), titles(list))
        // Positions start at zero: position 1 is the second episode, already bought, with its read
        // button. Position 2 is the third episode, priced 80pt, with a purchase button.
        assertEquals("購入済み", text(row(list, 1), IdRes.storyPoint))
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(IdRes.storyReadButton).visibility)
        assertEquals("80pt", text(row(list, 2), IdRes.storyPoint))
        assertEquals(View.VISIBLE, row(list, 2).findViewById<View>(IdRes.storyPurchaseButton).visibility)
        assertEquals("第1話 出発", activity.findViewById<TextView>(R.id.storiesCarouselTitle).text.toString())
        // With only three episodes a single page holds them all, so the tab strip stays hidden.
        assertEquals(View.GONE, activity.findViewById<TabLayout>(IdRes.tabs).visibility)
    }

    @Test
    fun moreThanTenEpisodesMakeTabbedPagesOfTen() {
        // Twelve episodes split into pages of ten: the first page shows 10 rows and the second the
        // remaining 2, which gives two tabs.
        val activity = open(book("103", "夜の図書館", 12))
        assertEquals(10, shownList(activity, 10).adapter!!.itemCount)
        val tabs = activity.findViewById<TabLayout>(IdRes.tabs)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(2, tabs.tabCount)

        // Changing the pager's page changes currentFragment, which shownList reads, so the next
        // lookup finds the second page's list.
        activity.container.currentItem = 1
        assertEquals(listOf("第11夜", "第12夜"), titles(shownList(activity, 2)))
    }

    @Test
    fun layoutButtonShowsTheEpisodesAsAGrid() {
        val activity = open(hoshi)
        shownList(activity, 3)
        // The layout button swaps the rows for grid cards; the wait below holds until the first
        // row contains the grid card view.
        activity.findViewById<View>(IdRes.storiesLayoutChangeButton).performClick()

        val grid = awaitMain { shownList(activity, 3).takeIf { row(it, 0).findViewById<View>(IdRes.storiesGridCard) != null } }
        // In the grid the number field shows the episode's number, 3 for position 2.
        assertEquals("3", text(row(grid, 2), IdRes.storyWaNo))
        assertEquals("80pt", text(row(grid, 2), IdRes.storyPoint))
        assertEquals(View.VISIBLE, row(grid, 1).findViewById<View>(IdRes.storyReadButton).visibility)
    }

    @Test
    fun bookInfoShowsTheEpisodeDetail() {
        val activity = open(hoshi)
        shownList(activity, 3)
        activity.findViewById<View>(IdRes.storiesBookInfoButton).performClick()

        // The detail is found by its fragment tag, and its view is awaited on its own, since the
        // lookup can succeed before the view is created.
        val detail = awaitMain { activity.supportFragmentManager.findFragmentByTag("StoriesDetailFragment") as? StoryDetailFragment }
        val view = awaitMain { detail.view }
        assertEquals("山田花子", view.findViewById<TextView>(R.id.storiesArtists).text.toString())
        assertEquals("少女は星の海へ漕ぎ出す。", view.findViewById<TextView>(R.id.storiesStorySummary).text.toString())

        view.findViewById<View>(R.id.storiesCloseButton).performClick()
        // The close button removes the fragment; the wait ends once its tag no longer resolves.
        awaitMain { true.takeIf { activity.supportFragmentManager.findFragmentByTag("StoriesDetailFragment") == null } }
    }

    @Test
    fun shareSendsTheTitleLink() {
        val sharer = android.content.ComponentName("jp.example.share", "jp.example.share.Send")
        // A share target that accepts plain-text ACTION_SEND is registered so the send has an
        // activity to resolve to.
        shadowOf(app.packageManager).addActivityIfNotPresent(sharer)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            sharer,
            IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") }
        )
        val activity = open(hoshi)
        shownList(activity, 3)
        activity.findViewById<View>(IdRes.storiesShareButton).performClick()

        // The share goes through a chooser whose EXTRA_INTENT holds the real send. Its text must
        // open with the book name and a newline and end with the book's title path.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("星の旅\n") && text.endsWith("title/101"))
    }

    @Test
    fun downloadAllFetchesEveryBoughtEpisodeIntoTheCache() {
        val activity = open(hoshi)
        val list = shownList(activity, 3)
        activity.findViewById<View>(IdRes.downloadAllStoriesButton).performClick()
        // Download-all first asks for confirmation; only the positive button starts it.
        confirm()

        toast("ダウンロードが完了しました")
        // Only the bought episode is fetched: episode 2's header and its four page files exist,
        // while episode 3's content folder does not.
        assertTrue(File(app.cacheDir, "header/101+1002+3/64kb_QVGA_h").exists())
        assertEquals(listOf("p0001", "p0002", "p0003", "p0004"), File(app.cacheDir, "content/101+1002+3").list()!!.sorted())
        assertFalse(File(app.cacheDir, "content/101+1003+3").exists())
        // The progress store reads 1 to 1 for book 101 in the page format, and episode 2 is marked
        // DOWNLOADED.
        assertEquals(1 to 1, DownloadProgressStore(app).getDownloadCounts(101, FormatType.PV))
        assertEquals(DownloadState.DOWNLOADED, DownloadStateStore(app).getState(101, FormatType.PV, 2))
        awaitMain { row(list, 1).findViewById<View>(IdRes.storyDownloadRemoveButton).takeIf { it.visibility == View.VISIBLE } }
    }

    @Test
    fun downloadingOneEpisodeThenRemovingItDeletesItsFiles() {
        val activity = open(hoshi)
        val list = shownList(activity, 3)
        row(list, 1).findViewById<View>(IdRes.storyDownloadButton).performClick()
        toast("ダウンロードが完了しました")
        val content = File(app.cacheDir, "content/101+1002+3")
        assertEquals(listOf("p0001", "p0002", "p0003", "p0004"), content.list()!!.sorted())

        // Removing also asks for confirmation. Afterwards both the content folder and the header
        // folder of the episode are gone.
        awaitMain { row(list, 1).findViewById<View>(IdRes.storyDownloadRemoveButton).takeIf { it.visibility == View.VISIBLE } }.performClick()
        confirm()
        toast("ダウンロードデータを削除しました")
        assertFalse(content.exists())
        assertFalse(File(app.cacheDir, "header/101+1002+3").exists())
    }

    @Test
    fun aGridRowReusedFromADownloadedEpisodeDropsItsRemoveButton() {
        val activity = open(hoshi)
        row(shownList(activity, 3), 1).findViewById<View>(IdRes.storyDownloadButton).performClick()
        toast("ダウンロードが完了しました")
        activity.findViewById<View>(IdRes.storiesLayoutChangeButton).performClick()
        val grid = awaitMain { shownList(activity, 3).takeIf { row(it, 0).findViewById<View>(IdRes.storiesGridCard) != null } }

        // a row recycled from the downloaded episode 2 to episode 3, which is not bought
        val adapter = grid.adapter as StoryAdapter
        // One fresh grid holder is bound to position 1, the downloaded episode, and then to
        // position 2, as a RecyclerView does when it reuses a row. After the second bind, the
        // remove button must be hidden and keep no click listener from the first bind.
        val holder = adapter.createViewHolder(grid, StoryAdapter.StoryItemType.STORIES_GRID.ordinal)
        adapter.bindViewHolder(holder, 1)
        val remove = holder.itemView.findViewById<View>(IdRes.storyDownloadRemoveButton)
        assertEquals(View.VISIBLE, remove.visibility)
        adapter.bindViewHolder(holder, 2)
        assertEquals("80pt", text(holder.itemView, IdRes.storyPoint))
        assertEquals(View.GONE, remove.visibility)
        assertFalse(remove.hasOnClickListeners())
    }

    @Test
    fun aFailedDownloadShowsTheFailureDialog() {
        // With no free or available blocks the download cannot fit: the failure dialog comes up
        // under the tag tagInsufficientCapacity, and the first page file is never written.
        ShadowStatFs.registerStats(app.cacheDir, 1_000_000, 0, 0)
        val activity = open(hoshi)
        val list = shownList(activity, 3)
        row(list, 1).findViewById<View>(IdRes.storyDownloadButton).performClick()

        val dialog = awaitMain { activity.supportFragmentManager.findFragmentByTag("tagInsufficientCapacity") }
        assertTrue(dialog is dialogs.DownloadFailedDialog)
        assertFalse(File(app.cacheDir, "content/101+1002+3/p0001").exists())
    }

    @Test
    fun typeButtonSwitchesBetweenPagesAndPanels() {
        // This book has 12 page episodes and 2 panel episodes. The type button switches the list
        // to the panels and stores coma as the chosen story type.
        val activity = open(book("103", "夜の図書館", 12, comas = 2))
        shownList(activity, 10)
        activity.findViewById<View>(IdRes.storiesStoryTypeChangeButton).performClick()

        assertEquals(listOf("一コマ目 灯り", "二コマ目 本棚"), titles(shownList(activity, 2)))
        assertEquals("coma", AppPrefs.getStoriesStoryType(activity))
    }

    @Test
    fun purchaseBroadcastReloadsThatEpisode() {
        val activity = open(hoshi)
        val list = shownList(activity, 3)
        purchased(1003)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent(StoriesActivity.BROADCAST_ACTION_RECEIVE)
                .putExtra(StoriesActivity.ACTION_RECEIVE_KEY, StoryAction.PURCHASED.ordinal)
                .putExtra(StoriesActivity.ACTION_ID_RECEIVE_KEY, 1003)
        )

        awaitMain { list.findViewHolderForAdapterPosition(2)?.itemView?.takeIf { text(it, IdRes.storyPoint) == "購入済み" } }
        assertEquals(View.VISIBLE, row(list, 2).findViewById<View>(IdRes.storyReadButton).visibility)
    }

    @Test
    fun readBroadcastFromTheEndScreenMovesTheCarousel() {
        val activity = open(hoshi)
        shownList(activity, 3)
        // A READ action for 1003 moves the carousel to the third episode's title.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent(StoriesActivity.BROADCAST_ACTION_RECEIVE)
                .putExtra(StoriesActivity.ACTION_RECEIVE_KEY, StoryAction.READ.ordinal)
                .putExtra(StoriesActivity.ACTION_ID_RECEIVE_KEY, 1003)
        )

        awaitMain { activity.findViewById<TextView>(R.id.storiesCarouselTitle).text.toString().takeIf { it == "第3話 氷の環" } }
    }

    @Test
    fun offlineTheListComesFromTheLocalCopyOfTheEpisodes() {
        val database = AppDatabase.getInstance(app)
        // The first pass is online: syncBookshelves must return null. Once the list loads, the
        // query waits on an io thread until the database holds all three episodes of book 101 in
        // the page format. The activity is then closed before going offline.
        assertEquals(null, syncBookshelves())
        shownList(open(hoshi), 3)
        awaitMain {
            Single.fromCallable { database.storyDao().getAllStories(101, FormatType.PV).orEmpty() }
                .subscribeOn(Schedulers.io()).blockingGet().takeIf { it.size == 3 }
        }
        close()

        goOffline()
        // Offline, the reopened list must show the same titles and the bought label from the
        // stored copy.
        val list = shownList(open(hoshi), 3)
        assertEquals(listOf("第1話 出発", "第2話 赤い星", "第3話 氷の環"), titles(list))
        assertEquals("購入済み", text(row(list, 1), IdRes.storyPoint))
    }

    @Test
    fun anExpiredSessionLogsOutAndLeaves() {
        // With the expired token, the screen shows the expiry toast, clears the login and finishes
        // itself.
        logIn("token-expired")
        val activity = open(hoshi)

        toast("ログインの有効期限が切れました。もう一度ログインしてください。")
        assertFalse(ConnectivityHelper.isLoggedIn(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun readingABoughtEpisodeOpensItsStory() {
        val activity = open(hoshi)
        row(shownList(activity, 3), 1).findViewById<View>(IdRes.storyReadButton).performClick()

        // Reading a bought episode starts StoryActivity for a result, carrying the Story, the
        // Book, sample false and mode 2.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(StoryActivity::class.java.name, started.intent.component!!.className)
        assertEquals("1002", (started.intent.getSerializableExtra("story_key_story") as Story).waId)
        assertEquals("101", (started.intent.getSerializableExtra("story_key_book") as Book).bookId)
        assertEquals(false, started.intent.getBooleanExtra("story_key_sample", true))
        assertEquals("2", started.intent.getStringExtra("story_key_mode"))
    }

    @Test
    fun sampleButtonOpensTheStoryAsASample() {
        val activity = open(hoshi)
        // The sample button on the unbought third row starts the same activity with sample set to
        // true.
        row(shownList(activity, 3), 2).findViewById<View>(IdRes.storyNormalSampleButton).performClick()

        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(StoryActivity::class.java.name, started.component!!.className)
        assertEquals("1003", (started.getSerializableExtra("story_key_story") as Story).waId)
        assertEquals(true, started.getBooleanExtra("story_key_sample", false))
    }

    @Test
    fun readingOfflineOpensTheDownloadedEpisodeInTheViewer() {
        val activity = open(hoshi)
        val list = shownList(activity, 3)
        // Going offline after the list has loaded makes the read button open the Viewer directly
        // on the downloaded episode's unique id, with view mode 2.
        goOffline()
        row(list, 1).findViewById<View>(IdRes.storyReadButton).performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Viewer::class.java.name, started.intent.component!!.className)
        assertEquals("101+1002+3", started.intent.getStringExtra("param_unique_id"))
        assertEquals("2", started.intent.getStringExtra("param_view_mode"))
        assertEquals("", started.intent.getStringExtra("param_ticket"))
    }
}
