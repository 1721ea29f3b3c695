package jp.qualalia.spica.nextviewer

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.config.AppPrefs
import app.story2.ResumeStore
import app.story2.ViewerLauncher2
import calvevan.FreeGroupsFragment2
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.freebooks.FreeBooks
import jp.qualalia.spica.nextviewer.galroria.GalroRiaActivity
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.norvelio.NorveLioActivity
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLauncher
import android.app.Activity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import norvelio.dialog.EndActionDialog
import norvelio.dialog.PurchasedDialogFragment
import norvelio.dialog.RecommendDialogFragment
import resources.IdRes

/**
 * Free titles, viewer links, resume, the end of an episode and the next and previous episode,
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class BuyNextTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun logInAsHanako() {
        server()
        logIn()
    }

    /** The free tab as the home screen shows it, with its groups and their first books loaded. */
    private fun freeTab(): Pair<AppCompatActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, FreeGroupsFragment2.newInstance()).commitNow()
        val groups = activity.findViewById<RecyclerView>(IdRes.freeGroupsView)
        awaitMain { groups.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<RecyclerView>(IdRes.BookList)
            ?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(IdRes.BookName) }
        return activity to groups
    }

    private fun row(groups: RecyclerView, group: Int) = groups.findViewHolderForAdapterPosition(group)!!.itemView

    private fun book(groups: RecyclerView, group: Int, book: Int) =
        row(groups, group).findViewById<RecyclerView>(IdRes.BookList).findViewHolderForAdapterPosition(book)!!.itemView

    @Test
    fun freeTabShowsItsGroupsAndOpensATitlesSample() {
        val (activity, groups) = freeTab()
        assertEquals("じっくり試し読み", row(groups, 0).findViewById<TextView>(IdRes.GroupTitle).text.toString())
        assertEquals("海辺の町", book(groups, 0, 1).findViewById<TextView>(IdRes.BookName).text.toString())
        assertEquals("夜の図書館", book(groups, 1, 0).findViewById<TextView>(IdRes.BookName).text.toString())

        book(groups, 0, 1).findViewById<android.view.View>(IdRes.BookFrame).performClick()
        val viewer = awaitMain { shadowOf(activity).nextStartedActivityForResult }.intent
        assertEquals(Viewer::class.java.name, viewer.component!!.className)
        assertEquals("ticket-x2001-sample", viewer.getStringExtra("param_ticket"))
        assertEquals("海辺の町 - サンプル版", viewer.getStringExtra("param_content_title"))
    }

    @Test
    fun groupsFullListOpensATitlesSample() {
        val (activity, groups) = freeTab()
        row(groups, 0).findViewById<TextView>(IdRes.GroupMore).performClick()
        val more = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FreeBooks::class.java.name, more.component!!.className)

        val freeBooks = Robolectric.buildActivity(FreeBooks::class.java, more).setup().get()
        val list = freeBooks.findViewById<RecyclerView>(IdRes.free_books_list)
        assertEquals(3, list.adapter!!.itemCount)
        awaitMain { list.findViewHolderForAdapterPosition(2) }.itemView.findViewById<android.view.View>(IdRes.BookFrame).performClick()
        val viewer = awaitMain { shadowOf(freeBooks).nextStartedActivityForResult }.intent
        assertEquals("ticket-x3001-sample", viewer.getStringExtra("param_ticket"))
        assertEquals("夜の図書館 - サンプル版", viewer.getStringExtra("param_content_title"))
    }

    @Test
    fun invokeLinkFetchesItsEpisodeAndOpensTheViewer() {
        val link = Uri.parse("nextviewer://invoke?p0=ticket-x1002&p1=login-1001&p2=101%2B1002%2B3&p3=2&p5=x1002&p10=0&p22=1")
        val launcher = Robolectric.buildActivity(ViewerLauncher::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        val viewer = awaitMain { shadowOf(launcher).nextStartedActivityForResult }.intent
        assertEquals(Viewer::class.java.name, viewer.component!!.className)
        assertEquals("ticket-x1002", viewer.getStringExtra("param_ticket"))
        assertEquals("星の旅 - 第2話 赤い星", viewer.getStringExtra("param_content_title"))
    }

    /** The end screen as the viewer starts it, at the last page of the episode its link names. */
    private fun endOf(link: String): NorveLioActivity {
        val viewer = ViewerLauncher2.buildIntentFromUri(app, Uri.parse(link))
        @Suppress("UNCHECKED_CAST")
        val end = Intent(app, viewer.getSerializableExtra("param_end_class") as Class<out Activity>)
            .putExtra("param_user_parameter", viewer.getSerializableExtra("param_user_parameter"))
            .putExtra("param_last_scene_no", 24)
            .putExtra("param_current_scene_no", 24)
        return Robolectric.buildActivity(NorveLioActivity::class.java, end).setup().get()
    }

    private inline fun <reified T : DialogFragment> FragmentActivity.shown() =
        awaitMain { supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.dialog?.takeIf { it.isShowing } }

    @Test
    fun endOfAnEpisodeOpensTheNextOne() {
        val end = endOf("nextviewer://invoke?p0=ticket-x1001&p1=login-1001&p2=101%2B1001%2B3&p3=2&p5=x1001&p10=0&p22=1")
        end.shown<PurchasedDialogFragment>().findViewById<android.view.View>(android.R.id.button1).performClick()

        val viewer = awaitMain { shadowOf(end).nextStartedActivity }
        assertEquals(Viewer::class.java.name, viewer.component!!.className)
        assertEquals("ticket-x1002", viewer.getStringExtra("param_ticket"))
        assertTrue(end.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(end).resultCode)
    }

    @Test
    fun endOfAnEpisodeRecommendsTitlesAndReturnsToTheFreeTitles() {
        AppPrefs.setBoolean(app, "keyCanGoSite", true)
        val end = endOf("nextviewer://invoke?p0=ticket-x1001&p1=login-1001&p2=101%2B1001%2B3&p3=2&p5=x1001&p10=0&p22=1")
        end.shown<PurchasedDialogFragment>().findViewById<android.view.View>(android.R.id.button2).performClick()

        val recommend = end.shown<RecommendDialogFragment>()
        assertEquals("海辺の町", recommend.findViewById<TextView>(IdRes.recommend_item_title).text.toString())
        recommend.findViewById<android.view.View>(android.R.id.button1).performClick()
        end.shown<EndActionDialog>().findViewById<android.view.View>(IdRes.second_button).performClick()

        assertEquals(MainActivity.resultOkCode, shadowOf(end).resultCode)
        assertTrue(shadowOf(end).resultIntent.getBooleanExtra(MainActivity.extraBackToFreeBooks, false))
    }

    @Test
    fun resumeBarOpensTheSavedEpisode() {
        ResumeStore.saveResume(app, 101, FormatType.PV, 1002, "第2話 赤い星")
        val resume = Robolectric.buildActivity(GalroRiaActivity::class.java).setup().get()
        val viewer = awaitMain { shadowOf(resume).nextStartedActivityForResult }.intent
        assertEquals("ticket-x1002", viewer.getStringExtra("param_ticket"))
        assertEquals("星の旅 - 第2話 赤い星", viewer.getStringExtra("param_content_title"))
    }
}
