/*
 * Tests what StoryActivity does with one episode: a free episode opens at once, a paid one waits
 * for a confirm dialog and is bought with points, a sample opens without cost, too few points end
 * at a shortage dialog, and a harmful episode asks for agreement first. Each test builds the Story
 * from JSON, builds the activity through episode() and start(), and taps the dialogs. It then
 * checks the viewer intent together with server() state: the user's points, the purchases under
 * login-1001 and the recommend tracks.
 */
package jp.qualalia.spica.nextviewer

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.analytics.AnalyticsUserParams
import app.dialog.HarmfulMessageDialogFragment
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.IntNode
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.norvelio.NorveLioActivity
import jp.qualalia.spica.nextviewer.story.StoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.IdRes
import story.StoryConsumeDialog
import story.StoryShortageDialog
import java.util.TimeZone

/** Opening and buying an episode from StoryActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BuyTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read looks the user up again and sees the points as the server holds them
     * after a purchase.
     */
    private val user get() = server().userByToken("token-hanako")!!

    @Before
    fun logInAsHanako() {
        // Resets the server state before every test, so a purchase or point change in one test
        // does not carry into the next.
        server().reset()
        logIn()
        // What the start-up keeps from the user's profile.
        AnalyticsUserParams.setUserParams(app, "ga-1001", "1", "mail", "300")
    }

    private fun episode(bookId: String, bookName: String, json: String): Intent {
        val story = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readValue(json, Story::class.java)
        val book = Book().apply { this.bookId = bookId; this.bookName = bookName }
        // The mode is "2" by default. A test changes it by putting "story_key_mode" again, which
        // replaces the value.
        return Intent(app, StoryActivity::class.java)
            .putExtra("story_key_book", book)
            .putExtra("story_key_story", story)
            .putExtra("story_key_mode", "2")
    }

    private fun start(intent: Intent) = Robolectric.buildActivity(StoryActivity::class.java, intent).setup().get()

    private fun startedViewer(activity: StoryActivity) = awaitMain { shadowOf(activity).nextStartedActivityForResult }.intent

    /**
     * Drops every entry for waId from login-1001's purchase list and sets the user's points.
     * Jackson's with and withArray create the nodes when they are missing, so this works on a
     * fresh state too.
     */
    private fun notBought(waId: Int, points: Int) {
        val purchases = server().state.with("purchases").withArray("login-1001")
        purchases.removeAll { it.asInt() == waId }
        user.put("point", points)
    }

    @Test
    fun freeEpisodeOpensInTheViewer() {
        val activity = start(episode("101", "星の旅", """{"wa_id": "1001", "wa_title": "第1話 出発", "xid": "${xid(1001)}", "sample_xid": "${xid(1001, true)}", "point": 0}"""))
        val viewer = startedViewer(activity)
        assertEquals(Viewer::class.java.name, viewer.component!!.className)
        assertEquals("ticket-1001", viewer.getStringExtra("param_ticket"))
        // The unique id joins the book id and episode id with "+".
        assertEquals("101+1001+3", viewer.getStringExtra("param_unique_id"))
        assertEquals(NorveLioActivity::class.java, viewer.getSerializableExtra("param_end_class"))
    }

    @Test
    fun paidEpisodeIsBoughtWithPoints() {
        notBought(1003, 300)
        val activity = start(episode("101", "星の旅", """{"wa_id": "1003", "wa_title": "第3話 氷の環", "xid": "${xid(1003)}", "sample_xid": "${xid(1003, true)}", "point": 80}"""))
        val consume = awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<StoryConsumeDialog>().firstOrNull() }
        consume.dialog!!.findViewById<View>(IdRes.confirmButton).performClick()

        assertEquals("ticket-1003", startedViewer(activity).getStringExtra("param_ticket"))
        // 300 − 80 = 220 after buying 第3話.
        assertEquals(220, user.path("point").asInt())
        // JsonNode equality compares values, so IntNode(1003) matches the stored purchase.
        assertTrue(server().state.with("purchases").withArray("login-1001").contains(IntNode(1003)))
        assertTrue(server().state.withArray("recommend_tracks").any { it.path("xid").asText() == xid(1003) })
    }

    @Test
    fun discountEndingAtMidnightShowsThatMidnight() {
        // 第3話's discount ends at 2030-01-01 00:00 UTC
        val zone = TimeZone.getDefault()
        // With the default zone set to UTC, the end instant is formatted as 1月1日 00:00. The
        // finally block puts back the previous zone so other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            notBought(1003, 300)
            val activity = start(episode("101", "星の旅", """{"wa_id": "1003", "wa_title": "第3話 氷の環", "xid": "${xid(1003)}", "sample_xid": "${xid(1003, true)}", "point": 80}"""))
            val consume = awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<StoryConsumeDialog>().firstOrNull() }
            val period = consume.dialog!!.findViewById<TextView>(IdRes.discount_period_text)
            assertEquals("1月1日 00:00まで割引中", period.text.toString())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun tooFewPointsShowTheShortageAndOpenNothing() {
        notBought(2002, 10)
        val intent = episode("102", "海辺の町", """{"wa_id": "2002", "wa_title": "その2 灯台", "xid": "${xid(2002)}", "sample_xid": "${xid(2002, true)}", "point": 30}""")
        val activity = start(intent.putExtra("story_key_mode", "1"))
        val consume = awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<StoryConsumeDialog>().firstOrNull() }
        // Confirming needs 30 points with only 10 held, so the shortage dialog follows and no
        // purchase is made.
        consume.dialog!!.findViewById<View>(IdRes.confirmButton).performClick()

        val shortage = awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<StoryShortageDialog>().firstOrNull() }
        assertTrue((shortage as DialogFragment).dialog!!.isShowing)
        // Runs the main looper's pending tasks, so any start that was still queued would be
        // visible to the assertNull below.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(10, user.path("point").asInt())
    }

    @Test
    fun sampleOpensAsASample() {
        notBought(1003, 300)
        val intent = episode("101", "星の旅", """{"wa_id": "1003", "wa_title": "第3話 氷の環", "xid": "${xid(1003)}", "sample_xid": "${xid(1003, true)}", "point": 80}""")
        val activity = start(intent.putExtra("story_key_sample", true))
        assertEquals("ticket-1003-sample", startedViewer(activity).getStringExtra("param_ticket"))
        // A sample costs nothing, so the points stay at 300.
        assertEquals(300, user.path("point").asInt())
    }

    @Test
    fun harmfulEpisodeIsBoughtOnceTheReaderAgrees() {
        notBought(3012, 300)
        val activity = start(episode("103", "夜の図書館", """{"wa_id": "3012", "wa_title": "第12夜", "xid": "${xid(3012)}", "sample_xid": "${xid(3012, true)}", "point": 40}"""))
        val consume = awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<StoryConsumeDialog>().firstOrNull() }
        consume.dialog!!.findViewById<View>(IdRes.confirmButton).performClick()

        val harmful = awaitMain { activity.supportFragmentManager.fragments.filterIsInstance<HarmfulMessageDialogFragment>().firstOrNull()?.dialog }
        // Before the reader agrees, no points have been taken.
        assertEquals(300, user.path("point").asInt())
        harmful.findViewById<View>(android.R.id.button1).performClick()
        assertEquals("ticket-3012", startedViewer(activity).getStringExtra("param_ticket"))
        // 300 − 40 = 260 once the reader agrees and 第12夜 is bought.
        assertEquals(260, user.path("point").asInt())
    }
}
