/*
 * Drives the app's reading flows end to end under Robolectric: the free tab and a group's full
 * list, viewer links, the resume bar, episode screens, the panel reader and its end screen. Each
 * test builds a real activity, finds the intent it started through Robolectric's shadows, and
 * builds the next activity from that intent, so control passes from screen to screen as it would
 * on a device. The shared server() state holds the user's points and records purchases and
 * recommend tracks, and the buying tests check it after each step. Every test first runs
 * readerDevice() and then logIn().
 */
package jp.qualalia.spica.nextviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.comic.reader.ComaSceneViewer
import app.config.AppPrefs
import app.dialog.ChangeEpisodeDialogFragment
import app.dialog.ConsumePointDialogFragment
import app.dialog.DistributionCancelledDialogFragment
import app.main.MainTabsFragment
import app.story2.ResumeStore
import app.story2.ViewerLauncher2
import calvevan.FreeGroupsFragment2
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.freebooks.FreeBooks
import jp.qualalia.spica.nextviewer.galroria.GalroRiaActivity
import jp.qualalia.spica.nextviewer.jalnotia.JalnoTiaActivity
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.norvelio.NorveLioActivity
import jp.qualalia.spica.nextviewer.story.StoryActivity
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLauncher
import norvelio.dialog.EndActionDialog
import norvelio.dialog.PurchasedDialogFragment
import norvelio.dialog.RecommendDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.IdRes

/**
 * Free titles, viewer links, resume and the end of an episode, each from where the app starts it,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlStandIn.Gles10::class, GlStandIn.Gles11::class, GlStandIn.Gles20::class, GlStandIn.Utils::class, GlStandIn.Surface::class])
class BuyNextTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun logInAsHanako() {
        readerDevice()
        logIn()
    }

    /**
     * Builds MainActivity and drives it through setup() to a resumed screen. By default it uses
     * the package's launch intent, as a start from the launcher would, and the link tests pass
     * their own intent carrying a data Uri.
     */
    private fun home(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** The activity this one started last with this class (the home screen starts others too). */
    private fun started(activity: Activity, cls: Class<*>) = awaitMain {
        // The sequence drains every start the shadow has queued, and lastOrNull keeps the last one
        // whose component matches, so starts made earlier are consumed. awaitMain repeats the
        // lookup while it yields null, which lets a start that is still pending on the main thread
        // arrive.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.lastOrNull { it.intent.component?.className == cls.name }
    }.intent

    /** The home screen's free tab, with its groups and their first books loaded. */
    private fun freeTab(): Pair<MainActivity, RecyclerView> {
        val home = home()
        // The free tab's fragment lives in the MainTabsFragment's child manager, so the tabs
        // fragment has to exist before the next lookup can find its view.
        val tabs = awaitMain { home.supportFragmentManager.fragments.filterIsInstance<MainTabsFragment>().firstOrNull() }
        val free = awaitMain { tabs.childFragmentManager.fragments.filterIsInstance<FreeGroupsFragment2>().firstOrNull()?.view }
        val groups = free.findViewById<RecyclerView>(IdRes.freeGroupsView)
        // Waits until the third book of the first group shows a non-empty name, so the groups and
        // their first books are bound before any test reads or taps them.
        awaitMain { book(groups, 0, 2)?.findViewById<TextView>(IdRes.BookName)?.text?.takeIf { it.isNotEmpty() } }
        return home to groups
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so both
     * helpers return null in that case and the tests apply !! only after loading.
     */
    private fun row(groups: RecyclerView, group: Int) = groups.findViewHolderForAdapterPosition(group)?.itemView

    private fun book(groups: RecyclerView, group: Int, book: Int) =
        row(groups, group)?.findViewById<RecyclerView>(IdRes.BookList)?.findViewHolderForAdapterPosition(book)?.itemView

    @Test
    fun freeTabShowsItsGroupsAndOpensATitlesSample() {
        val (home, groups) = freeTab()
        assertEquals("じっくり試し読み", row(groups, 0)!!.findViewById<TextView>(IdRes.GroupTitle).text.toString())
        assertEquals("海辺の町", book(groups, 0, 1)!!.findViewById<TextView>(IdRes.BookName).text.toString())

        // Tapping the book's frame opens its sample, so the viewer gets the "-sample" ticket and a
        // title ending in "サンプル版".
        book(groups, 0, 1)!!.findViewById<View>(IdRes.BookFrame).performClick()
        val viewer = started(home, Viewer::class.java)
        assertEquals("ticket-2001-sample", viewer.getStringExtra("param_ticket"))
        assertEquals("海辺の町 - サンプル版", viewer.getStringExtra("param_content_title"))
    }

    @Test
    fun groupsFullListOpensATitlesSample() {
        val (home, groups) = freeTab()
        row(groups, 0)!!.findViewById<TextView>(IdRes.GroupMore).performClick()
        // The "more" tap starts FreeBooks, and that intent is built into a live activity so its
        // own list and clicks can be driven.
        val freeBooks = Robolectric.buildActivity(FreeBooks::class.java, started(home, FreeBooks::class.java)).setup().get()
        assertEquals("じっくり試し読み", freeBooks.title)
        val list = freeBooks.findViewById<RecyclerView>(IdRes.free_books_list)
        // Position 2 in the full list is 夜の図書館, whose sample ticket is ticket-3001-sample.
        awaitMain { list.findViewHolderForAdapterPosition(2) }.itemView.findViewById<View>(IdRes.BookFrame).performClick()
        val viewer = started(freeBooks, Viewer::class.java)
        assertEquals("ticket-3001-sample", viewer.getStringExtra("param_ticket"))
        assertEquals("夜の図書館 - サンプル版", viewer.getStringExtra("param_content_title"))
    }

    @Test
    fun invokeLinkFetchesItsEpisodeAndOpensTheViewer() {
        val link = Uri.parse("nextviewer://invoke?p0=ticket-1002&p1=login-1001&p2=101%2B1002%2B3&p3=2&p5=${xid(1002)}&p10=0&p22=1")
        // The link rides in as the MainActivity intent's data, the home screen hands it to
        // ViewerLauncher, and ViewerLauncher starts the viewer.
        val home = home(Intent(app, MainActivity::class.java).setData(link))
        val launcher = Robolectric.buildActivity(ViewerLauncher::class.java, started(home, ViewerLauncher::class.java)).setup().get()
        val viewer = started(launcher, Viewer::class.java)
        assertEquals("ticket-1002", viewer.getStringExtra("param_ticket"))
        assertEquals("星の旅 - 第2話 赤い星", viewer.getStringExtra("param_content_title"))
        // Opening from the link also stores episode 1002 as the one the resume bar will offer.
        assertEquals(1002, ResumeStore.getExIdToResume(app))
    }

    @Test
    fun invokeLinkNamingOnlyItsEpisodeOpensTheViewer() {
        // a site or push link may carry the episode's xid alone
        val link = Uri.parse("nextviewer://invoke?p5=${xid(1002)}")
        val home = home(Intent(app, MainActivity::class.java).setData(link))
        val launcher = Robolectric.buildActivity(ViewerLauncher::class.java, started(home, ViewerLauncher::class.java)).setup().get()
        val viewer = started(launcher, Viewer::class.java)
        assertEquals("星の旅 - 第2話 赤い星", viewer.getStringExtra("param_content_title"))
    }

    @Test
    fun resumeBarOpensTheSavedEpisode() {
        // Saves episode 1002 of book 101, in the PV format, so the home screen shows the resume
        // bar for it.
        ResumeStore.saveResume(app, 101, FormatType.PV, 1002, "第2話 赤い星")
        val home = home()
        // The bar is shown only once a resume is found, so the test waits for it to become VISIBLE
        // before it taps "read more".
        awaitMain { home.findViewById<View>(R.id.resumeTopBar).takeIf { it.visibility == View.VISIBLE } }
            .findViewById<View>(R.id.resumeReadMore).performClick()
        val resume = Robolectric.buildActivity(GalroRiaActivity::class.java, started(home, GalroRiaActivity::class.java)).setup().get()
        val viewer = started(resume, Viewer::class.java)
        assertEquals("ticket-1002", viewer.getStringExtra("param_ticket"))
        assertEquals("星の旅 - 第2話 赤い星", viewer.getStringExtra("param_content_title"))
    }


    /** A tap in the left third of the panel reader goes forward. */
    private fun forward(viewer: Viewer) {
        val time = SystemClock.uptimeMillis()
        // Down and up land on the same point 50 ms apart, so the viewer sees a tap, not a swipe,
        // at x = 10.
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 200f, 0))
        viewer.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 200f, 0))
    }

    private inline fun <reified T : DialogFragment> FragmentActivity.shown() =
        awaitMain { supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.dialog?.takeIf { it.isShowing } }

    /** The intent with which a book's episode list opens an episode (or its sample). */
    private fun open(book: Book, waId: Int, waTitle: String, mode: String, sample: Boolean = false): Intent {
        // Unknown properties are ignored so the JSON only needs the fields the test sets. Point 0
        // makes the episode free, and the sample xid lets the same Story open as a sample.
        val story = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readValue("""{"wa_id": "$waId", "wa_title": "$waTitle", "xid": "${xid(waId)}", "sample_xid": "${xid(waId, true)}", "point": 0}""", Story::class.java)
        return Intent(app, StoryActivity::class.java)
            .putExtra("story_key_book", book)
            .putExtra("story_key_story", story)
            .putExtra("story_key_mode", mode)
            .putExtra("story_key_sample", sample)
    }

    /** An episode (or its sample) of a book, opened from its episode list in the viewer. */
    private fun read(book: Book, waId: Int, waTitle: String, mode: String, sample: Boolean = false): Viewer {
        val episode = Robolectric.buildActivity(StoryActivity::class.java, open(book, waId, waTitle, mode, sample)).setup().get()
        // The StoryActivity is built only to produce the viewer intent, and that intent is then
        // built into a live Viewer.
        return Robolectric.buildActivity(Viewer::class.java, started(episode, Viewer::class.java)).setup().get()
    }

    @Test
    fun episodeScreenRecreatedWhileItsEpisodeLoadsStillOpensTheViewer() {
        val episode = Robolectric.buildActivity(StoryActivity::class.java, open(Book().apply { bookId = "102"; bookName = "海辺の町" }, 2001, "その1 港の朝", "1"))
        // the screen turns (and is made anew) before the server has answered
        synchronized(server().state) { episode.setup().recreate() }
        // The viewer has to come from the recreated activity, which is what episode.get() now
        // returns.
        val viewer = started(episode.get(), Viewer::class.java)
        assertEquals("ticket-2001", viewer.getStringExtra("param_ticket"))
        assertEquals("海辺の町 - その1 港の朝", viewer.getStringExtra("param_content_title"))
    }

    /** The free first episode of 海辺の町, opened from its episode list in the panel reader. */
    private fun readFirstEpisodeOfUmibe(): Viewer {
        val viewer = read(Book().apply { bookId = "102"; bookName = "海辺の町" }, 2001, "その1 港の朝", "1")
        // Waits until the viewer's state fragment is the ComaSceneViewer, so forward() taps reach
        // a loaded panel reader.
        until { viewer.stateFragment as? ComaSceneViewer }
        return viewer
    }

    @Test
    fun sampleShowsOnlyItsOwnPages() {
        // 第3話 has 5 pages; its sample has the first 3
        val viewer = read(Book().apply { bookId = "101"; bookName = "星の旅" }, 1003, "第3話 氷の環", "2", sample = true)
        // With 3 pages the counter reads "1 / 3", where the full episode would read "1 / 5".
        assertEquals("1 / 3", until { viewer.findViewById<TextView>(R.id.page_number_text)?.text?.toString()?.takeIf { it.isNotEmpty() } })
    }

    /** The next episode, その2, costs 30 points: the activity asks to spend them, then opens it. */
    private fun opensTheSecondEpisodeForItsPoints(activity: FragmentActivity) {
        val consume = activity.shown<ConsumePointDialogFragment>()
        // Drains the starts already queued, so the awaitMain below sees only the start that the
        // confirm tap causes.
        while (shadowOf(activity).nextStartedActivity != null) continue
        consume.findViewById<View>(IdRes.consume_point_consume).performClick()
        val next = awaitMain { shadowOf(activity).nextStartedActivity }
        assertEquals("ticket-2002", next.getStringExtra("param_ticket"))
        // Hanako starts with 300 points, and 300 − 30 = 270 after buying その2.
        assertEquals(270, server().userByToken("token-hanako")!!.path("point").asInt())
    }

    @Test
    fun endOfAnEpisodeBuysTheNextOneWithPoints() {
        // read to its end
        val viewer = readFirstEpisodeOfUmibe()
        // Each round returns the viewer's started intent if there is one. Otherwise it taps
        // forward and returns null so until tries again, which pages through to the end screen.
        val endOfEpisode = until { shadowOf(viewer).nextStartedActivityForResult?.intent ?: run { forward(viewer); null } }
        assertEquals(NorveLioActivity::class.java.name, endOfEpisode.component!!.className)
        val end = Robolectric.buildActivity(NorveLioActivity::class.java, endOfEpisode).setup().get()

        opensTheSecondEpisodeForItsPoints(end)
        // The finished episode, その1 (2001), is recorded among the server's recommend tracks.
        assertTrue(server().state.withArray("recommend_tracks").any { it.path("xid").asText() == xid(2001) })
    }

    /** The end screen as the viewer starts it, at the last page of the episode its link names. */
    private fun endOf(link: String): NorveLioActivity {
        val viewer = ViewerLauncher2.buildIntentFromUri(app, Uri.parse(link))
        // Copies the end class and user parameter from the intent the launcher builds, and setting
        // both scene numbers to 24 puts the end screen at the episode's last page.
        val intent = Intent(app, viewer.getSerializableExtra("param_end_class") as Class<*>)
            .putExtra("param_user_parameter", viewer.getSerializableExtra("param_user_parameter"))
            .putExtra("param_last_scene_no", 24)
            .putExtra("param_current_scene_no", 24)
        return Robolectric.buildActivity(NorveLioActivity::class.java, intent).setup().get()
    }

    @Test
    fun endOfAnEpisodeWhoseNextOneIsNoLongerDistributedSaysSo() {
        // at the end of 第10夜: 第11夜 costs 40 points, and its distribution has ended
        val end = endOf("nextviewer://invoke?p0=ticket-3010&p1=login-1001&p2=103%2B3010%2B3&p3=2&p5=${xid(3010)}&p10=0&p22=1")
        // Confirming the 40 points leads to the cancelled dialog instead of a purchase.
        end.shown<ConsumePointDialogFragment>().findViewById<View>(IdRes.consume_point_consume).performClick()
        val cancelled = end.shown<DistributionCancelledDialogFragment>()
        assertEquals("第11夜は配信が終了しました。", cancelled.findViewById<TextView>(android.R.id.message).text.toString())
        cancelled.findViewById<View>(android.R.id.button1).performClick()
        // Closing the cancelled dialog finishes with RESULT_CANCELED, and the 300 points stay
        // untouched.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(end).resultCode)
        assertEquals(300, server().userByToken("token-hanako")!!.path("point").asInt())
    }

    @Test
    fun endOfAnEpisodeRecommendsTitlesAndReturnsToTheFreeTitles() {
        // this version may link to the site, as the version check of the start kept it
        AppPrefs.setBoolean(app, "keyCanGoSite", true)
        // at the end of 第1話, whose next one is bought
        val end = endOf("nextviewer://invoke?p0=ticket-1001&p1=login-1001&p2=101%2B1001%2B3&p3=2&p5=${xid(1001)}&p10=0&p22=1")
        end.shown<PurchasedDialogFragment>().findViewById<View>(android.R.id.button2).performClick()

        val recommend = end.shown<RecommendDialogFragment>()
        // 海辺の町 is the first recommended title.
        assertEquals("海辺の町", recommend.findViewById<TextView>(IdRes.recommend_item_title).text.toString())
        recommend.findViewById<View>(android.R.id.button1).performClick()
        end.shown<EndActionDialog>().findViewById<View>(IdRes.second_button).performClick()

        // The second button of the end action dialog returns resultOkCode with
        // extraBackToFreeBooks set to true, so MainActivity can return to the free titles.
        assertEquals(MainActivity.resultOkCode, shadowOf(end).resultCode)
        assertTrue(shadowOf(end).resultIntent.getBooleanExtra(MainActivity.extraBackToFreeBooks, false))
    }

    @Test
    fun episodeButtonOpensTheNextEpisodeBuyingItWithPoints() {
        val viewer = readFirstEpisodeOfUmibe()
        viewer.findViewById<View>(IdRes.btnSwitchEpisode).performClick()
        // ChangeEpisodeDialogFragment is found in the viewer's own fragment manager, and this wait
        // does not require it to be showing yet.
        val change = awaitMain { viewer.supportFragmentManager.fragments.filterIsInstance<ChangeEpisodeDialogFragment>().firstOrNull()?.dialog }
        change.findViewById<View>(IdRes.change_episode_next).performClick()
        // The "next episode" tap makes the viewer start JalnoTiaActivity for a result. The
        // purchase runs in that activity, so the shared point flow is driven there.
        val switch = Robolectric.buildActivity(JalnoTiaActivity::class.java, shadowOf(viewer).nextStartedActivityForResult.intent).setup().get()
        opensTheSecondEpisodeForItsPoints(switch)
    }
}
