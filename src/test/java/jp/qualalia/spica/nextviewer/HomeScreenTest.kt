/*
 * Robolectric tests that build the launcher activity and check the home screen against server().
 * They cover the update prompt, the tabs and counts for a logged-in user, and the login page and
 * guidance for a logged-out one. They also cover drawer actions, push messages turned into
 * notifications, device registration, viewer and resume links, and the reward-video dialog. Each
 * test starts through launch or a built service, then passes lambdas to awaitMain that give null
 * until a view, fragment, notification or server record is there. Started activities and dialogs
 * are read back from Robolectric shadows.
 */
package jp.qualalia.spica.nextviewer

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import androidx.work.WorkManager
import app.config.AppPrefs
import app.dialog.VideoRewardFragment
import app.dialog3.LicenseDialogFragment
import app.main.MainTabsFragment
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import jp.co.brirovia.android.nextviewer.core.widget.MkWebView
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.galroria.GalroRiaActivity
import jp.qualalia.spica.nextviewer.guidance.AppGuidance
import jp.qualalia.spica.nextviewer.loginandresistration.LoginFragment
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.messaging.FcmListenerService
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLauncher
import net.nend.android.NendAdRewardItem
import net.nend.android.NendAdRewardedVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** The home screen, started from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server().reset()
    }

    @Test
    fun oldVersionIsToldToUpdate() {
        // requiredAppVersion is raised to 2.0.0 before launch, and the finally block puts back
        // 1.0.0 even when an assertion fails.
        val version = server().state.with("version")
        version.put("requiredAppVersion", "2.0.0")
        try {
            val home = launch().get()
            val dialog = dialogSaying("新しいバージョンがあります。")
            confirm(dialog)
            // Confirming must start a view of updateURL, read from the same version data, and
            // finish the home activity.
            assertEquals(version.path("updateURL").asText(), shadowOf(home).nextStartedActivity.dataString)
            assertTrue(home.isFinishing)
        } finally {
            version.put("requiredAppVersion", "1.0.0")
        }
    }

    @Test
    fun loggedInUserSeesTheTabsPointsAndUnreadAnnouncements() {
        logIn()
        // this version has the announce tab, as the version check of the previous start kept it
        AppPrefs.setInitialSplashVersionForAnnounceTab(app, true)
        val home = launch().get()
        // The lambda gives null until MainTabsFragment has a view that contains the tab layout.
        val tabs = awaitMain { mainTabs(home)?.view?.findViewById<TabLayout>(R.id.tabs) }
        // Reads each tab's title from its custom view, which checks the order of the five tabs as
        // well as their text.
        assertEquals(listOf("本棚", "無料", "特典", "お知らせ", "さがす"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabTitle).text.toString() })
        // The toolbar must show the point value of the logged-in token's user on the server.
        // takeIf keeps the wait going while the text is empty.
        assertEquals(server().userByToken("token-hanako").path("point").asText(),
            awaitMain { home.findViewById<TextView>(R.id.mainToolbarPoint).text.toString().takeIf { it.isNotEmpty() } })
        // Index 3 is the fourth title in the list above. Its unread badge must become visible with
        // 3.
        val badge = tabs.getTabAt(3)!!.customView!!.findViewById<TextView>(R.id.unwatchCount)
        assertEquals("3", awaitMain { badge.text.toString().takeIf { badge.visibility == View.VISIBLE } })
        assertEquals("はなこさん", home.findViewById<NavigationView>(R.id.navigationView)
            .getHeaderView(0).findViewById<TextView>(R.id.nicknameText).text.toString())
    }

    @Test
    fun loggedOutUserSeesTheLoginPageAndTheGuidance() {
        // With no logIn, the tab strip must be gone and LoginFragment must load the login page on
        // server()'s loopback port.
        val home = launch().get()
        val tabs = awaitMain { mainTabs(home)?.takeIf { it.view != null } }
        assertEquals(View.GONE, tabs.requireView().findViewById<View>(R.id.tabs).visibility)
        val login = awaitMain { tabs.childFragmentManager.fragments.filterIsInstance<LoginFragment>().firstOrNull()?.view }
        assertEquals("http://127.0.0.1:${server().port()}/web/login", shadowOf(login.findViewById<MkWebView>(R.id.mkWebView)).lastLoadedUrl)
        // The guidance activity must be started by the home screen itself.
        assertEquals(AppGuidance::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun guidanceShowsTheNextButtonAgainOnceTheUserLetsGoOfThePage() {
        val home = launch().get()
        // nextStartedActivity removes one intent per call and gives null at the end, so the
        // sequence walks the started activities until it reaches the guidance one.
        val start = awaitMain { generateSequence { shadowOf(home).nextStartedActivity }.firstOrNull { it.component?.className == AppGuidance::class.java.name } }
        val guidance = Robolectric.buildActivity(AppGuidance::class.java, start).setup().get()
        val pager = guidance.findViewById<ViewPager>(R.id.app_guidance_pager)
        val next = guidance.findViewById<View>(R.id.app_guidance_next_button)
        assertEquals(View.VISIBLE, next.visibility)
        // beginFakeDrag must hide the next button at once. After endFakeDrag it comes back only
        // once the main looper has run, hence the idle call.
        pager.beginFakeDrag()
        assertEquals(View.INVISIBLE, next.visibility)
        pager.endFakeDrag()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, next.visibility)
    }

    @Test
    fun logoutFromTheDrawerShowsTheLoginPage() {
        logIn()
        val home = launch().get()
        awaitMain { mainTabs(home)?.view }
        // performIdentifierAction runs the drawer item as a tap would.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nv_logout, 0)
        val dialog = dialogSaying("ログアウトしますか？")
        confirm(dialog)
        // The login state must be gone as soon as confirm returns. The rebuilt tabs then must have
        // a single page.
        assertFalse(ConnectivityHelper.isLoggedIn(home))
        val tabs = awaitMain { mainTabs(home)?.takeIf { it.view != null } }
        assertEquals(1, tabs.requireView().findViewById<ViewPager>(R.id.mainViewPager).adapter!!.count)
    }

    @Test
    fun drawerShowsTheCreditsAndOpensTheSiteAndRegistrationPages() {
        logIn()
        val home = launch().get()
        awaitMain { mainTabs(home)?.view }
        val menu = home.findViewById<NavigationView>(R.id.navigationView).menu
        menu.performIdentifierAction(R.id.nv_credit, 0)
        // Waits until the credits dialog is added under the aboutDialog tag.
        val credits = awaitMain { home.supportFragmentManager.findFragmentByTag("aboutDialog") as? LicenseDialogFragment }
        val page = shadowOf(credits.dialog!!.findViewById<WebView>(R.id.licenseWebView)).lastLoadedUrl
        val html = home.assets.open(page.removePrefix("file:///android_asset/")).reader().readText()
        assertTrue(html.contains("<li>org.jsoup:jsoup: MIT License</li>"))
        val web = "http://127.0.0.1:${server().port()}/web"
        menu.performIdentifierAction(R.id.nv_mkengine, 0)
        confirm(dialogSaying(home.getString(R.string.drawer_menu_site_top_message)))
        menu.performIdentifierAction(R.id.nv_register, 0)
        confirm(dialogSaying(home.getString(R.string.drawer_menu_register_message)))
        // Both confirmed drawer items must start ACTION_VIEW intents under server()'s /web path.
        // Comparing sets ignores the order of the starts.
        val pages = generateSequence { shadowOf(home).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }
        assertEquals(setOf("$web/top", "$web/regist"), pages.toSet())
    }

    @Test
    fun pushMessageBecomesANotification() {
        launch()
        val data = Bundle().apply {
            putString("carrier", "fcm")
            putString("id", "7")
            putString("message", "新しい話が届きました")
            putString("uri", "nextviewer://invoke?p5=x1002")
        }
        // The carrier, id, message and uri fields must become a notification on fcm_channel whose
        // content intent carries the uri.
        Robolectric.buildService(FcmListenerService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = awaitMain { shadowOf(manager).allNotifications.firstOrNull() }
        assertEquals("fcm_channel", notification.channelId)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertEquals("nextviewer://invoke?p5=x1002", shadowOf(notification.contentIntent).savedIntent.dataString)
    }

    @Test
    fun twoPushMessagesInARowBecomeTwoNotifications() {
        launch()
        val messages = listOf("7", "8").map { id ->
            RemoteMessage(Bundle().apply {
                putString("carrier", "fcm")
                putString("id", id)
                putString("message", "新しい話が届きました")
                putString("uri", "nextviewer://invoke?p5=x100$id")
            })
        }
        val service = Robolectric.buildService(FcmListenerService::class.java).create().get()
        messages.forEach { service.onMessageReceived(it) }
        val work = WorkManager.getInstance(app)
        // Waits until every job of the unique work named notification has finished before reading
        // the notifications.
        awaitMain { work.getWorkInfosForUniqueWork("notification").get().takeIf { all -> all.all { it.state.isFinished } } }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The uris are sorted, so the order in which the notifications were posted does not
        // matter.
        assertEquals(listOf("nextviewer://invoke?p5=x1007", "nextviewer://invoke?p5=x1008"),
            shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent.dataString }.sorted())
    }

    @Test
    fun newPushTokenIsSavedOnTheServer() {
        // No launch is needed here. The new token must reach the server together with the login id
        // key saved in AppPrefs.
        AppPrefs.setLoginIdKey(app, "login-1001")
        Robolectric.buildService(FcmListenerService::class.java).create().get().onNewToken("fcm-token-new")
        val device = awaitMain { server().state.path("devices").firstOrNull { it.path("device_id").asText() == "fcm-token-new" } }
        assertEquals("login-1001", device.path("login_id_key").asText())
    }

    @Test
    fun deviceIsRegisteredOnStartAndFromASiteLink() {
        logIn()
        launch()
        val token = FirebaseMessaging.getInstance().token.result
        // Looks up the server's device record for a login id key, waiting until the record exists.
        val devices = { login: String -> awaitMain { server().state.path("devices").firstOrNull { it.path("login_id_key").asText() == login } } }
        assertEquals(token, devices("login-1001").path("device_id").asText())
        // A link with p11=true must register the same token again, this time under an empty login
        // id.
        val link = Intent(app, MainActivity::class.java).setData(Uri.parse("nextviewer://invoke?p5=x1002&p6=login-1001&p11=true"))
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        assertEquals(token, devices("").path("device_id").asText())
    }

    @Test
    fun viewerLinkOpensTheViewerLauncher() {
        val link = Intent(app, MainActivity::class.java).setData(Uri.parse("nextviewer://invoke?p5=x1002&p6=login-1001"))
        val home = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        // single fails when ViewerLauncher was started zero times or more than once. The launcher
        // must get the link's data unchanged.
        val viewer = generateSequence { shadowOf(home).nextStartedActivityForResult }
            .single { it.intent.component?.className == ViewerLauncher::class.java.name }
        assertEquals(100, viewer.requestCode)
        assertEquals(link.data, viewer.intent.data)
    }

    @Test
    fun rewardButtonOpensTheVideoDialogWithNoAdToShow() {
        logIn()
        val home = launch().get()
        awaitMain { mainTabs(home)?.view }
        val button = home.findViewById<View>(R.id.bookshelfVideoRewardButton)
        // Waits until the reward button's alpha reaches 1 before tapping it. With no reward set
        // up, watching must end with the error detail text.
        awaitMain { button.takeIf { it.alpha == 1f } }.performClick()
        val reward = awaitMain { home.supportFragmentManager.findFragmentByTag("tag_videoRewardDialog") as? VideoRewardFragment }
        reward.dialog!!.findViewById<View>(R.id.watchButton).performClick()
        val detail = awaitMain { reward.dialog!!.findViewById<TextView>(R.id.errorDetail).takeIf { it.visibility == View.VISIBLE } }
        assertEquals(home.getString(R.string.rewardErrorDetail), detail.text.toString())
    }

    @Test
    fun watchedVideoAddsItsPointsOnTheServer() {
        logIn()
        val user = server().userByToken("token-hanako")
        val points = user.path("point").asInt()
        try {
            val home = launch().get()
            awaitMain { mainTabs(home)?.view }
            awaitMain { home.findViewById<View>(R.id.bookshelfVideoRewardButton).takeIf { it.alpha == 1f } }.performClick()
            val reward = awaitMain { home.supportFragmentManager.findFragmentByTag("tag_videoRewardDialog") as? VideoRewardFragment }
            // Sets up a reward item of 10 points before the tap. The test expects the user's point
            // value to grow by exactly 10, and the finally block restores point and reward_video.
            NendAdRewardedVideo.grantNextReward(NendAdRewardItem("point", 10))
            reward.dialog!!.findViewById<View>(R.id.watchButton).performClick()
            awaitMain { reward.dialog!!.findViewById<View>(R.id.errorLabel).takeIf { it.visibility == View.VISIBLE } }
            assertEquals(points + 10, user.path("point").asInt())
        } finally {
            user.put("point", points).put("reward_video", 2)
        }
    }

    @Test
    fun resumeBarOffersTheEpisodeReadLastAndOpensIt() {
        logIn()
        // The saved title must appear on the resume bar. Read-more must start GalroRiaActivity for
        // a result and turn resume off.
        ResumeStore.saveResume(app, 101, FormatType.PV, 1002, "第2話 赤い星")
        val home = launch().get()
        val bar = awaitMain { home.findViewById<View>(R.id.resumeTopBar).takeIf { it.visibility == View.VISIBLE } }
        assertEquals("第2話 赤い星", bar.findViewById<TextView>(R.id.resumeWaTitle).text.toString())
        bar.findViewById<View>(R.id.resumeReadMore).performClick()
        val resume = generateSequence { shadowOf(home).nextStartedActivityForResult }
            .single { it.intent.component?.className == GalroRiaActivity::class.java.name }
        assertEquals(102, resume.requestCode)
        assertFalse(ResumeStore.isResumeEnabled(home))
    }

    /** The dialog on screen, once it shows this message. */
    private fun dialogSaying(message: String) =
        awaitMain { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && shadowOf(it).message == message } }

    /** Taps the dialog's positive button (its listener runs from the main looper). */
    private fun confirm(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the main looper here lets the next assertion see what the click posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): ActivityController<MainActivity> {
        // Builds whichever activity the launcher intent names, and the cast assumes it is
        // MainActivity. setup takes the activity through create, start, resume and becoming
        // visible.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup()
    }

    /**
     * Gives null until a MainTabsFragment has been added.
     */
    private fun mainTabs(home: MainActivity) =
        home.supportFragmentManager.fragments.filterIsInstance<MainTabsFragment>().firstOrNull()
}
