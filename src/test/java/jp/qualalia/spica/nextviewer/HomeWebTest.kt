/*
 * Exercises the home screen's sign-in, deep links, web tabs and drawer pages under Robolectric
 * against the local server that server() exposes, which is reset before every test. A test
 * launches an activity, waits through awaitMain until a fragment, view or intent appears, then
 * fetches page HTML by passing a hand-built WebResourceRequest to the fragment's own
 * WebViewClient.shouldInterceptRequest and parses it with Jsoup. Links and form data from that
 * HTML go back through the same client and through the JavaScript interfaces the fragment
 * registered on its web view. Started activities are read with started(), which drains the shadow
 * queue, so each call sees only intents started since the previous call. Tests that change server
 * state run inside keepingState, which restores deep copies of the named nodes afterwards.
 */
package jp.qualalia.spica.nextviewer

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.config.AppPrefs
import app.main.MainTabsFragment
import app.registration.RegistrationRequest
import app.settings.DevSettingsPreferences
import app.story2.ConnectivityHelper
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import jp.co.brirovia.android.nextviewer.core.DataSettingActivity
import jp.co.brirovia.android.nextviewer.core.widget.MkWebView
import jp.qualalia.spica.nextviewer.announce.AnnounceFragment
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.campaign.CampaignFragment
import jp.qualalia.spica.nextviewer.developmentsetting.DevSettingActivity
import jp.qualalia.spica.nextviewer.fragment.AboutMkAppFragment
import jp.qualalia.spica.nextviewer.loginandresistration.LoginActivity
import jp.qualalia.spica.nextviewer.loginandresistration.LoginFragment
import jp.qualalia.spica.nextviewer.loginandresistration.RegistrationRequestReceiver
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.search.SearchFragment
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLaunchRequestReceiver
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.fasterxml.jackson.databind.JsonNode
import io.reactivex.plugins.RxJavaPlugins
import java.net.URL
import java.security.MessageDigest
import java.time.Duration

/**
 * Sign-in, the site links and the web tabs, from where the home screen opens them. The web views
 * load nothing here: the tests check what the app hands them, fetch pages through the app's own
 * web clients, and call the bridges as the site's script would.
 */
@RunWith(RobolectricTestRunner::class)
class HomeWebTest {
    /**
     * The Robolectric application: its package manager resolves links, its preferences hold login
     * state, and its shadow records started activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Recomputed on every read from the server's current port; it is both the expected URL prefix
     * in assertions and the Jsoup base URI in page(), so absUrl resolves relative links against
     * it.
     */
    private val web get() = "http://127.0.0.1:${server().port()}/web"

    @Before
    fun startServer() {
        // Clears what earlier tests left, such as recorded registrations, so each test starts from
        // the same server state.
        server().reset()
    }

    @Test
    fun signingInOnTheLoginPageRegistersAndShowsTheTabs() {
        // Not logged in, so the tabs fragment hosts the login fragment.
        val home = launch()
        // The LoginFragment is a child of MainTabsFragment, so it is found through the tabs'
        // childFragmentManager; the wait ends once its view exists.
        val login = awaitMain { tabs(home)!!.childFragmentManager.fragments.filterIsInstance<LoginFragment>().firstOrNull()?.view }
        val view = login.findViewById<MkWebView>(R.id.mkWebView)
        assertEquals("$web/login", shadowOf(view).lastLoadedUrl)
        // The header value is compared as the string "true", not as a boolean.
        assertEquals("true", shadowOf(view).lastAdditionalHttpHeaders["X-MgKing-WebView"])
        val client = shadowOf(view).webViewClient
        // The first form's absolute action URL is passed to processFormData together with the
        // credentials, as the page's script would do before submitting.
        val form = page(client.shouldInterceptRequest(view, request("$web/login")))!!.selectFirst("form")!!
        (shadowOf(view).getJavascriptInterface("HTMLOUT") as LoginFragment.JavaScriptInterface)
            .processFormData(form.absUrl("action"), "mail=hanako@example.jp&password=hanako-pass")
        // Posting to the action URL through the client returns the completion page that carries
        // the registerComplete link.
        val done = page(client.shouldInterceptRequest(view, request(form.absUrl("action"), "POST")))!!
        // The app does not load this link itself; it starts an ACTION_VIEW intent for it, which is
        // picked up next.
        client.shouldOverrideUrlLoading(view, done.getElementById("registerComplete")!!.attr("href"))

        // single() fails if no VIEW intent, or more than one, was started.
        val link = started().single { it.action == Intent.ACTION_VIEW }
        // Resolving the intent proves that the manifest routes this link to
        // RegistrationRequestReceiver.
        val receiver = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(RegistrationRequestReceiver::class.java.name, receiver)
        Robolectric.buildActivity(RegistrationRequestReceiver::class.java, link).setup()
        // The receiver registers with the server and then starts MainActivity; the wait ends at
        // that start.
        val next = awaitMain { started().firstOrNull { it.component?.className == MainActivity::class.java.name } }
        assertTrue(ConnectivityHelper.isLoggedIn(app))
        // The app id stored on the device must match the app_id of the last registration the
        // server recorded.
        assertEquals(ConnectivityHelper.getAppId(app), server().state.path("registrations").last().path("app_id").asText())
        // MainActivity is built from the exact intent the receiver sent.
        val tabs = awaitMain { tabs(Robolectric.buildActivity(MainActivity::class.java, next).setup().get())?.view?.findViewById<TabLayout>(R.id.tabs) }
        // Logged in, the home screen shows five tabs; the tests below open positions 2, 3 and 4 of
        // them.
        assertEquals(5, tabs.tabCount)
    }

    @Test
    fun theLoginPageTurnedWithTheDeviceKeepsItsPage() {
        // recreate() destroys and rebuilds the activity as a configuration change does; the test
        // checks only that the rebuilt layout still holds an MkWebView.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.findViewById<View>(R.id.mkWebView) is MkWebView)
    }

    @Test
    fun aTokenTheServerDoesNotKnowShowsTheRegistrationDialog() {
        // The server does not know this token, so registration fails, the registration dialog
        // appears and the device stays logged out.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nextviewer-web://register_complete?token=nobody"))
        Robolectric.buildActivity(RegistrationRequestReceiver::class.java, link).setup()
        dialogSaying(app.getString(R.string.registration_dialog_message))
        assertFalse(ConnectivityHelper.isLoggedIn(app))
    }

    @Test
    fun registrationThatFailsAfterTheUserLeftShowsNoDialog() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nextviewer-web://register_complete?token=nobody"))
        // the stand-in answers under the lock of its state: it answers once the user has left the screen
        val controller = synchronized(server().state) { Robolectric.buildActivity(RegistrationRequestReceiver::class.java, link).setup().pause().stop() }
        val manager = controller.get().supportFragmentManager
        // The RegistrationRequest fragment is tagged with its class name; the wait ends when it is
        // removed, meaning the request has finished.
        awaitMain { Unit.takeIf { manager.findFragmentByTag(RegistrationRequest::class.java.name) == null } }
        // Neither a "dialog" fragment nor an AlertDialog may appear, because the activity was
        // already stopped when the reply came.
        assertNull(manager.findFragmentByTag("dialog"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The receiver finishes itself instead.
        assertTrue(controller.get().isFinishing)
        assertFalse(ConnectivityHelper.isLoggedIn(app))
    }

    @Test
    fun siteLinkForAnotherAccountAsksToSwitchToIt() {
        // logIn() signs in an account, so the link below names a different one.
        logIn()
        // Only the outcome is checked: the p17 value comes back as the token query parameter of
        // the registration link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nextviewer://invoke?p5=x1002&p17=token-jiro"))
        assertEquals(ViewerLaunchRequestReceiver::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        Robolectric.buildActivity(ViewerLaunchRequestReceiver::class.java, link).setup()
        // Confirming the dialog's positive button leads to the switch of accounts.
        confirm(dialogSaying(app.getString(R.string.messageLoggedIn)))
        val registration = started().single()
        assertEquals(RegistrationRequestReceiver::class.java.name, registration.component!!.className)
        assertEquals("token-jiro", registration.data!!.getQueryParameter("token"))
        // The original link travels with the registration intent as the viewerLaunchUri extra.
        assertEquals(link.data, registration.getParcelableExtra<Uri>("viewerLaunchUri"))
    }

    @Test
    fun siteLinkAfterTheAskedOneOpensTheHomeScreenWithIt() {
        logIn()
        // With a launch count of 1 the receiver shows no dialog; it opens MainActivity with the
        // link and raises the count from 1 to 2.
        ViewerLaunchRequestReceiver.LaunchCounter.setLaunchCount(app, 1)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nextviewer://invoke?p5=x1002&p17=token-jiro"))
        Robolectric.buildActivity(ViewerLaunchRequestReceiver::class.java, link).setup()
        val home = started().single()
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        // The receiver appends fromWebSite=true to the link's query.
        assertEquals("nextviewer://invoke?p5=x1002&p17=token-jiro&fromWebSite=true", home.dataString)
        assertEquals(2, ViewerLaunchRequestReceiver.LaunchCounter.getLaunchCount(app))
    }

    @Test
    fun announceTabLoadsItsTwoPagesAndTheCouponBridgeDeliversTheCoupon() {
        logIn()
        // The coupon list removed below is restored after the test.
        keepingState("user_coupons") { announceTabAndCoupon() }
    }

    private fun announceTabAndCoupon() {
        // The entry under login-1001 is removed, so the delivered coupon becomes index 0 of a
        // fresh list.
        server().state.with("user_coupons").remove("login-1001")
        // Position 3 is the announce tab, whose view holds a ViewPager of two pages.
        val announceTab = openTab(launch(), 3)
        // Idling for 50 ms lets delayed posts run, so the pager builds its pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val pages = announceTab.requireView().findViewById<ViewPager>(R.id.viewPager)
        // Both page URLs end in the lowercase hex MD5 of the app id, computed with md5() below.
        val hash = md5(ConnectivityHelper.getAppId(app))
        // instantiateItem returns the fragment the adapter holds for page 0, creating it if
        // needed.
        val profit = webOf(pages.adapter!!.instantiateItem(pages, 0) as Fragment)
        assertEquals("$web/app_announce/profit/$hash", shadowOf(profit).lastLoadedUrl)
        // The token header carries the logged-in account's token.
        assertEquals("token-hanako", shadowOf(profit).lastAdditionalHttpHeaders["X-MgKing-Token"])
        // Selecting page 1 is what loads the second page.
        pages.currentItem = 1
        assertEquals("$web/app_announce/announce/$hash", shadowOf(webOf(pages.adapter!!.instantiateItem(pages, 1) as Fragment)).lastLoadedUrl)

        (shadowOf(profit).getJavascriptInterface("android") as AnnounceFragment).couponDelivery("""{"code":"WELCOME10","deliveryType":"1"}""")
        // The coupon bridge answers asynchronously, so the wait ends once the last evaluated
        // script mentions couponDelivery; the expected callback passes 'OK' and 'null'.
        assertEquals("javascript:couponDeliveryPostCallback('OK', 'null')",
            awaitMain { shadowOf(profit).lastEvaluatedJavascript?.takeIf { it.contains("couponDelivery") } })
        // The server stored the coupon code as the first coupon of the user's list.
        assertEquals("WELCOME10", server().state.path("user_coupons").path("login-1001").path(0).path("code").asText())
    }

    @Test
    fun aFailedImageOrStylesheetLeavesTheAnnounceAndCampaignPagesShown() {
        logIn()
        val home = launch()
        val announceTab = openTab(home, 3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val pages = announceTab.requireView().findViewById<ViewPager>(R.id.viewPager)
        // The same checks run on page 0 of the announce tab and on the campaign tab at position 2.
        for (page in listOf(pages.adapter!!.instantiateItem(pages, 0) as Fragment, openTab(home, 2))) {
            val view = webOf(page)
            val shown = shadowOf(view).lastLoadedUrl
            val client = shadowOf(view).webViewClient
            // mainFrame = false marks these requests as subresources; an HTTP 404 and a load error
            // with a null error object must not reload the page or replace it.
            client.onReceivedHttpError(view, request("$web/missing.png", mainFrame = false), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
            client.onReceivedError(view, request("$web/missing.css", mainFrame = false), null)
            assertEquals(shown, shadowOf(view).lastLoadedUrl)
            // the page itself failing still shows the error area
            client.onReceivedHttpError(view, request(shown), WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null))
            // After the main-frame 500, the error area must be visible once onPageStarted has been
            // called.
            client.onPageStarted(view, shadowOf(view).lastLoadedUrl, null)
            assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.mkWebViewNetErrorArea).visibility)
        }
    }

    @Test
    fun readingTheAnnouncePageClearsTheUnreadBadge() {
        logIn()
        // this version has the announce tab, as the version check of the previous start kept it
        AppPrefs.setInitialSplashVersionForAnnounceTab(app, true)
        val home = launch()
        // The unread badge is the unwatchCount text in the custom view of tab 3.
        val badge = tabs(home)!!.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.customView!!.findViewById<TextView>(R.id.unwatchCount)
        // Before reading, the badge shows 3 and is visible.
        awaitMain { badge.takeIf { it.visibility == View.VISIBLE && it.text.toString() == "3" } }
        val pages = openTab(home, 3).requireView().findViewById<ViewPager>(R.id.viewPager)
        pages.currentItem = 1
        val announce = webOf(pages.adapter!!.instantiateItem(pages, 1) as Fragment)
        // the web view loads the page, then tells the app it has finished
        val url = shadowOf(announce).lastLoadedUrl
        // The shadow web view makes no request of its own, so the page is fetched here over HTTP
        // before the finish is reported.
        URL(url).readText()
        // Reporting the finished load is what clears the badge; the wait ends when the badge is
        // gone.
        shadowOf(announce).webViewClient.onPageFinished(announce, url)
        awaitMain { badge.takeIf { it.visibility == View.GONE } }
    }

    @Test
    fun campaignTabLoadsItsPageAndItsBridgesAddPointsAndDrawLots() {
        logIn()
        // The user's points, the click claims and the lottery draws are restored after the test.
        keepingState("users", "click_campaign_claims", "lottery_draws") {
            // Starting points, so the toolbar check does not depend on the stored value.
            val points = server().userByToken("token-hanako").path("point").asInt()
            // The user's earlier claims and draws are removed, so CLICK50 and SPRING count as new.
            server().state.with("click_campaign_claims").remove("login-1001")
            server().state.with("lottery_draws").remove("login-1001")
            val home = launch()
            val view = webOf(openTab(home, 2))
            assertEquals("$web/campaign", shadowOf(view).lastLoadedUrl)
            // The CampaignFragment itself is registered as the "android" interface.
            val bridge = shadowOf(view).getJavascriptInterface("android") as CampaignFragment
            // A CLICK50 claim adds 50 points: a user with 120 would see 170 in the toolbar.
            bridge.addComingPoint("""{"code":"CLICK50"}""")
            assertEquals("${points + 50}", awaitMain { home.findViewById<TextView>(R.id.mainToolbarPoint).text.toString().takeIf { it == "${points + 50}" } })
            // The callback is already evaluated once the toolbar shows the new total, so no wait
            // is needed.
            assertEquals("javascript:addComingPointPostCallback('OK', '50')", shadowOf(view).lastEvaluatedJavascript)
            // Drawing lots calls back asynchronously with the lot id.
            bridge.drawLots("""{"code":"SPRING"}""")
            assertEquals("javascript:drawLotsPostCallback('OK', 'lot-spring-1')",
                awaitMain { shadowOf(view).lastEvaluatedJavascript?.takeIf { it.contains("drawLots") } })
        }
    }

    @Test
    fun campaignLinksOffTheTopHostLoadWithoutTheBridge() {
        logIn()
        val view = webOf(openTab(launch(), 2))
        val client = shadowOf(view).webViewClient
        // An https link to another host and a tel: link both return false, leaving them to the web
        // view.
        for (link in listOf("https://elsewhere.example/page", "tel:0120000000")) {
            assertFalse(client.shouldOverrideUrlLoading(view, link))
            // the web view loads the link that the app leaves to it, then says it has finished
            view.loadUrl(link)
            client.onPageFinished(view, link)
            // Once a page off the top host has finished, the "android" bridge is no longer
            // registered.
            assertNull(shadowOf(view).getJavascriptInterface("android"))
        }
        // Following the campaign URL again returns true and registers the bridge again.
        assertTrue(client.shouldOverrideUrlLoading(view, "$web/campaign"))
        assertTrue(shadowOf(view).getJavascriptInterface("android") is CampaignFragment)
    }

    @Test
    fun leavingTheHomeScreenBeforeTheCampaignPointsArriveIsQuiet() {
        logIn()
        // an error that reaches RxJava's handler ends the app on a device
        val crashes = mutableListOf<Throwable>()
        // Errors are collected instead of reaching the default handler; reset() in the finally
        // block restores the handler for other tests.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        try { keepingState("users", "click_campaign_claims") {
            server().state.with("click_campaign_claims").remove("login-1001")
            val controller = launchController()
            val bridge = shadowOf(webOf(openTab(controller.get(), 2))).getJavascriptInterface("android") as CampaignFragment
            // the stand-in answers under the lock of its state: it answers once the user has left the screen
            synchronized(server().state) {
                // The call and the full teardown both run inside the lock, so the activity is
                // destroyed before the points request gets its answer.
                bridge.addComingPoint("""{"code":"CLICK50"}""")
                controller.pause().stop().destroy()
            }
            // The server recording the CLICK50 claim proves the request was served after the
            // activity was destroyed.
            until { server().state.path("click_campaign_claims").path("login-1001").path(0).takeIf { it.asText() == "CLICK50" } }
            // Ten rounds of a 50 ms sleep plus main looper idling, about half a second in all,
            // give the late answer time to reach the main thread.
            repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        } } finally { RxJavaPlugins.reset() }
        // The late answer must not have produced any error.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun titleLinkOnTheSearchPageOpensThatBooksEpisodes() {
        logIn()
        // Position 4 is the search tab.
        val view = webOf(openTab(launch(), 4))
        assertEquals("$web/search", shadowOf(view).lastLoadedUrl)
        // The first link whose href contains /title/ leads to a book.
        val titleLink = page(shadowOf(view).webViewClient.shouldInterceptRequest(view, "$web/search"))!!.selectFirst("a[href*=/title/]")!!
        // Following the link starts StoriesActivity with a Book extra whose bookId is 101.
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, titleLink.absUrl("href"))
        val stories = awaitMain { started().firstOrNull() }
        assertEquals(StoriesActivity::class.java.name, stories.component!!.className)
        assertEquals("101", (stories.getSerializableExtra("stories_key_book") as Book).bookId)
    }

    @Test
    fun titleLinkOnTheSearchPageIsNotLoadedByTheWebView() {
        logIn()
        val view = webOf(openTab(launch(), 4))
        val client = shadowOf(view).webViewClient
        val titleLink = page(client.shouldInterceptRequest(view, "$web/search"))!!.selectFirst("a[href*=/title/]")!!
        // Returning true means the web view does not load the link, so the last loaded URL stays
        // the search page.
        assertTrue(client.shouldOverrideUrlLoading(view, titleLink.absUrl("href")))
        assertEquals("$web/search", shadowOf(view).lastLoadedUrl)
        assertEquals(StoriesActivity::class.java.name, awaitMain { started().firstOrNull() }.component!!.className)
    }

    @Test
    fun privacyPageFromTheDrawerTakesTheFreeTitlesAction() {
        logIn()
        val controller = launchController()
        val home = controller.get()
        // The drawer item opens an AboutMkAppFragment dialog with its own WebView.
        val dialog = openDrawerPage(home, R.id.nv_privacy)
        val view = dialog.dialog!!.findViewById<WebView>(R.id.webView)
        assertEquals("$web/privacy", shadowOf(view).lastLoadedUrl)
        takeAction(view, "FREE")
        // The FREE action dismisses the dialog.
        assertNull(home.supportFragmentManager.findFragmentByTag("aboutMkAppDialog"))
        // The switch to tab 1 is checked only after a pause and resume of the activity.
        controller.pause().resume()
        assertEquals(1, tabs(home)!!.getViewPager().currentItem)
    }

    @Test
    fun privacyPageThatCannotBeFetchedShowsTheErrorView() {
        logIn()
        val dialog = openDrawerPage(launch(), R.id.nv_privacy).dialog!!
        val view = dialog.findViewById<WebView>(R.id.webView)
        // the site is out of reach: nothing listens on this port
        shadowOf(view).webViewClient.shouldInterceptRequest(view, request("http://127.0.0.1:1/privacy"))
        // Idling runs the posted error handling: the error view is shown and the web view is
        // hidden.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.errorView).visibility)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun questionsPageFromTheDrawerJumpsToTheSiteAndOpensRegistration() {
        logIn()
        val home = launch()
        val view = openDrawerPage(home, R.id.nv_qa).dialog!!.findViewById<WebView>(R.id.webView)
        assertEquals("$web/qa", shadowOf(view).lastLoadedUrl)
        // JUMP asks first, and only after confirmation does it open the site's top page.
        takeAction(view, "JUMP")
        confirm(dialogSaying(app.getString(R.string.drawer_menu_about_mk_message)))
        assertEquals("$web/top", started().single().dataString)
        // REGISTER opens the login screen directly, with no dialog.
        takeAction(view, "REGISTER")
        assertEquals(LoginActivity::class.java.name, started().single().component!!.className)
    }

    @Test
    fun settingsFromTheDrawerShowTheViewerSettingsAndDevSettingsPickTheHost() {
        // No logIn() here: the settings entry is reached while logged out.
        val home = launch()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nv_DataSetting, 0)
        val open = started().single()
        // The settings intent carries the listener as a serializable extra.
        assertTrue(open.getSerializableExtra("param_nextviewer_listener") is DevSettingsPreferences)
        val settings = Robolectric.buildActivity(DataSettingActivity::class.java, open).setup().get()
        @Suppress("DEPRECATION")
        val screen = (settings.fragmentManager.findFragmentById(R.id.settingFragment) as PreferenceFragment).preferenceScreen
        // The viewer settings screen shows the display interval summary and a vibration
        // preference.
        assertEquals("2秒", screen.findPreference("DisplayInterval").summary)
        assertTrue(screen.findPreference("doVibe") != null)

        val dev = Robolectric.buildActivity(DevSettingActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        val env = (dev.fragmentManager.findFragmentById(R.id.devSettingFragment) as PreferenceFragment).findPreference("env") as ListPreference
        // The change listener is called directly with "stg"; it stores the dev host name and
        // updates the summary to name the chosen environment.
        env.onPreferenceChangeListener.onPreferenceChange(env, "stg")
        assertEquals("stg", AppPrefs.getDevHostName(app))
        assertEquals("現在の接続先環境は「ステージング環境 (stg.reader.example)」です", env.summary)
    }

    /** Runs the block, then puts these parts of the stand-in's state back as they were. */
    private fun keepingState(vararg keys: String, block: () -> Unit) {
        // Deep copies are taken so that changes made inside the block cannot alter the saved
        // nodes.
        val kept = keys.associateWith { server().state.get(it).deepCopy<JsonNode>() }
        try {
            block()
        } finally {
            // This runs in finally, so state is restored even when an assertion fails; set
            // replaces each whole node.
            kept.forEach { (key, value) -> server().state.set<JsonNode>(key, value) }
        }
    }

    /**
     * The same intent a launcher icon sends.
     */
    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun launch(): MainActivity = launchController().get()

    /** The home screen from the launcher, once it shows its tabs (the first-run guidance it starts is dropped). */
    private fun launchController(): ActivityController<MainActivity> {
        // After setup the wait lasts until the tabs fragment has a view; started() then discards
        // whatever the launch started, so a test's own started() sees only later intents.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup()
        awaitMain { tabs(controller.get())?.view }
        started()
        return controller
    }

    /**
     * Null until MainTabsFragment is attached.
     */
    private fun tabs(home: MainActivity) = home.supportFragmentManager.fragments.filterIsInstance<MainTabsFragment>().firstOrNull()

    /** Selects a tab of the home screen and gives the fragment it shows. */
    private fun openTab(home: MainActivity, position: Int): Fragment {
        // The pager is awaited, its position set, and the looper idled so the page's fragment
        // creates its view before it is returned.
        val pager = awaitMain { tabs(home)?.view?.findViewById<ViewPager>(R.id.mainViewPager) }
        pager.currentItem = position
        shadowOf(Looper.getMainLooper()).idle()
        return pager.adapter!!.instantiateItem(pager, position) as Fragment
    }

    private fun openDrawerPage(home: MainActivity, item: Int): AboutMkAppFragment {
        // The drawer's menu handler runs; the wait lasts until the fragment exists and its dialog
        // has been created.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        return awaitMain { home.supportFragmentManager.fragments.filterIsInstance<AboutMkAppFragment>().firstOrNull()?.takeIf { it.dialog != null } }
    }

    /** Fetches the page through the dialog's web client, registers its actions as the site's script does, and follows one. */
    private fun takeAction(view: WebView, action: String) {
        // Calls addAction with each element's data-app-action and href, then follows the element
        // whose action matches, through the request form of shouldOverrideUrlLoading.
        val client = shadowOf(view).webViewClient
        val bridge = shadowOf(view).getJavascriptInterface("HTMLOUT") as AboutMkAppFragment.AboutMkJavaScriptInterface
        val links = page(client.shouldInterceptRequest(view, request(shadowOf(view).lastLoadedUrl)))!!.select("[data-app-action]")
        links.forEach { bridge.addAction(it.attr("data-app-action"), it.attr("href")) }
        client.shouldOverrideUrlLoading(view, request(links.first { it.attr("data-app-action") == action }.absUrl("href")))
        // Idling lets any dialog or activity start caused by the action happen before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every web page fragment here has its web view under the id mkWebView.
     */
    private fun webOf(fragment: Fragment) = fragment.requireView().findViewById<MkWebView>(R.id.mkWebView)

    /** The dialog on screen, once it shows this message. */
    private fun dialogSaying(message: String) =
        awaitMain { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && shadowOf(it).message == message } }

    private fun confirm(dialog: AlertDialog) {
        // Idling after the click runs whatever the button's handler posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The activities started since the last call, first to last. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * A null response, or one without data, gives null; use closes the stream, and web as base URI
     * makes absUrl work.
     */
    private fun page(response: WebResourceResponse?): Document? =
        response?.data?.use { Jsoup.parse(it, response.encoding, web) }

    /**
     * A minimal request: GET by default, main frame unless set otherwise, never a redirect, always
     * with a gesture, with no headers.
     */
    private fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Each of the 16 digest bytes becomes two lowercase hex digits, 32 characters in all;
     * Formatter treats a negative byte as unsigned, so -1 becomes "ff".
     */
    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
