/*
 * Hosts the app's main screen: a drawer, a toolbar showing points and a site link, a tabbed pager
 * held in MainTabsFragment, a floating video-reward button and a delayed "resume reading" bar. On
 * creation the incoming intent picks a Status: the viewer, the login screen, or a version check.
 * onPostResume acts on that Status, and finishVersionCheck later moves it to MAIN, which rebuilds
 * the screen through refreshMainScreen. Results from sub-activities, dialogs and fragments all go
 * through handleResult, which may record a Destination; restoreTabPosition applies it on the next
 * onPostResume. Confirm dialogs carry an action string back to onQuitConfirmed, which opens the
 * matching URL or logs out.
 */
package jp.qualalia.spica.nextviewer.main

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import java.util.Timer
import java.util.TimerTask
import jp.co.brirovia.android.nextviewer.core.DataSettingActivity
import jp.co.brirovia.android.nextviewer.core.data.remote.VersionFileRemoteDataSource
import jp.co.brirovia.android.nextviewer.core.data.repository.VersionFileRepository
import jp.qualalia.spica.nextviewer.R
import jp.qualalia.spica.nextviewer.fragment.AboutMkAppFragment
import jp.qualalia.spica.nextviewer.guidance.AppGuidance
import jp.qualalia.spica.nextviewer.loginandresistration.LoginActivity
import jp.qualalia.spica.nextviewer.galroria.GalroRiaActivity
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLaunchRequestReceiver
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLauncher
import jp.qualalia.spica.nextviewer.widget.VideoRewardButton
import app.analytics.CustomEventLogger
import app.analytics.CustomEventType
import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import app.bookshelf.ActivityEvents
import app.config.AppPrefs
import app.config.AppResources
import app.config.AppVersion
import app.config.getColorCompat
import app.dialog3.LicenseDialogFragment
import app.dialog3.ProgressDialogFragment
import app.dialog3.QuitConfirmDialogFragment
import freebook.ActivityResultListener
import calvevan.FreeGroupsFragment2
import app.startup.AppInitializer
import app.story2.BookshelfSupport
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import helper.ReviewHelper
import app.story2.UriHelper
import app.story2.UrlProvider
import app.main.MainTabsFragment
import app.main.StartupPresenter
import app.settings.DevSettingsPreferences
import profile.ProfileRepository
import app.data.remote.DeviceTokenRepository
import app.data.remote.UnwatchedCountRepository
import app.data.repository.AnnounceRepository
import app.data.repository.DeviceRepository
import app.data.repository.UserProfileRepository
import app.dialog.VideoRewardFragment
import app.startup.DeviceProfileSaver
import app.startup.DeviceRegistrar
import app.startup.UnreadAnnounceCount
import app.startup.VersionChecker
import app.storage.UserProfileRepository as ProfileStorage
import app.storage.UnWatchedCountRepository
import app.analytics.AnalyticsUserParams

/**
 * Implements several host callbacks so fragments, dialogs and sub-activities can reach this
 * activity. Most of their results end in handleResult, onQuitConfirmed or the video-reward button
 * helpers.
 */
class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    QuitConfirmDialogFragment.QuitConfirmDialogListener,
    MainTabsFragment.TabCallback,
    ActivityEvents,
    FreeGroupsFragment2.FreeGroupsHost,
    ActivityResultListener,
    AboutMkAppFragment.OnActionListener,
    VideoRewardFragment.VideoRewardListener
{

    // Top key seen by the last full refreshMainScreen; refreshMainScreen skips a rebuild while the
    // key is unchanged and the main container is visible.
    private var lastTopKey: String? = null

    private lateinit var mainToolbar: Toolbar
    private lateinit var mainDrawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var mainToolbarPointArea: LinearLayout
    private lateinit var mainToolbarSiteArea: LinearLayout
    private lateinit var bookshelfVideoRewardButton: VideoRewardButton
    private lateinit var resumeTopBar: RelativeLayout
    private lateinit var appVersionContainer: FrameLayout
    private lateinit var appVersion: TextView
    private lateinit var mainContainer: CoordinatorLayout
    private lateinit var mainAppBarLayout: AppBarLayout
    private lateinit var toolbarShadow: View
    private lateinit var mainToolbarPoint: TextView
    private lateinit var resumeWaTitle: TextView


    // Pending one-shot timer that shows the resume bar. onPause cancels it and sets it to null;
    // cancelResumeBar cancels it but keeps the reference.
    private var resumeTimer : Timer? = null

    // Handler on the thread that builds the activity, which is the main thread; refreshMainScreen
    // uses it to defer showing the action bar.
    private val handler = Handler()
    // Built in onCreate and disposed in onPause, yet onPostResume still calls it after a pause, so
    // it must accept calls after dispose.
    private lateinit var mainPresenter: StartupPresenter

    // Drives onPostResume: VERSION_CHECK starts the version check, MAIN refreshes the screen, and
    // the other values do nothing there. It is saved in onSaveInstanceState and restored in
    // onCreate.
    private var status: Status = Status.INIT

    // Tab to jump to after a sub-flow returns. handleResult sets it, and restoreTabPosition
    // consumes it and resets it to NONE.
    private var returnTarget: Destination = Destination.NONE

    // Fragment-facing result hooks all forward to handleResult, so a result is handled the same
    // way whichever host interface delivers it.
    override fun onSubActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        handleResult(requestCode, resultCode, data)
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        handleResult(requestCode, resultCode, data)
    }

    override fun onActivityResult3(requestCode: Int, resultCode: Int, data: Intent?) {
        handleResult(requestCode, resultCode, data)
    }

    // Switches to the free-titles tab: index 1 on Google Play builds and index 4 otherwise.
    // onTabSelected is called directly so the app bar and reward button update even when the pager
    // already shows that tab and fires no change.
    override fun onResume2() {
        val targetTab = if (AppResources.isDistributedOnGooglePlay) 1 else 4
        // When the tab fragment isn't attached yet, the pager is null and only onTabSelected runs.
        val mainTabs = supportFragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG) as? MainTabsFragment
        val pager = mainTabs?.getViewPager()
        if (pager != null) {
            pager.currentItem = targetTab
        }
        onTabSelected(targetTab)
    }

    /**
     * Dims the bookshelf filter when a touch starts outside the more-area and restores it on release.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // With no home fragment, the event passes through untouched; in every case the event still
        // reaches super, so dimming never consumes touches.
        val mainTabs = supportFragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG) as? MainTabsFragment
        val bookshelfFragment = mainTabs?.findHomeFragment() ?: return super.dispatchTouchEvent(ev)
        // May be null when the home fragment has no view; isTouchOutside then treats every touch
        // as outside.
        val ctl = bookshelfFragment.view?.findViewById<View>(R.id.moreAreaContainer)
        if (ev != null) {
            // The pager lookup acts only as a guard that the tab layout is present; its value is
            // otherwise unused.
            val viewPager = findViewById<ViewPager>(R.id.mainViewPager)
            if (viewPager != null) {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Dims only when the press starts outside the more-area. Release or cancel
                        // always clears the dim, whether or not the press was outside.
                        if (isTouchOutside(ev, ctl)) {
                            bookshelfFragment.filterDimmed = true
                            bookshelfFragment.updateFilterButton()
                        }
                    }
                    // CANCEL is handled with UP so a gesture taken over by a child view cannot
                    // leave the filter dimmed.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        bookshelfFragment.filterDimmed = false
                        bookshelfFragment.updateFilterButton()
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    // JUMP asks for confirmation before leaving the app. It passes a map rather than an action
    // string, so onQuitConfirmed reaches its map branch and opens the URL carried in it.
    override fun onAction(action: AboutMkAppFragment.ActionType, url: String): Boolean {
        if (action == AboutMkAppFragment.ActionType.JUMP) {
            // show confirmation
            QuitConfirmDialogFragment.newInstance(null,
                resources.getString(R.string.drawer_menu_about_mk_message),
                resources.getString(
                    R.string.about_confirm_really_go_othersite),
                mapOf(ACTION_ABOUT_MK to url)
            ).show(supportFragmentManager, TAG_ABOUT_MK)
        }
        // FREE and REGISTER reuse the login result path by faking a successful login result. FREE
        // sets returnTarget to FREE_TITLES, applied on the next onPostResume; REGISTER starts
        // LoginActivity at once.
        if (action == AboutMkAppFragment.ActionType.FREE) {
            val i = Intent()
            i.putExtra(extraBackToFreeBooks, true)
            handleResult(request_login, result_ok_code, i)
        }
        if (action == AboutMkAppFragment.ActionType.REGISTER) {
            val i = Intent()
            i.putExtra(extraBackToRegister, true)
            handleResult(request_login, result_ok_code, i)
        }
        // Always reports the action as handled, including for action types not matched above.
        return true
    }

    // Acts only on the six request codes of this activity; other codes are ignored. Success means
    // the custom code 101 (resultOkCode), not Activity.RESULT_OK (-1), so a sub-activity must set
    // that value for its extras to be read.
    private fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == request_viewer
            || requestCode == request_viewer_return
            || requestCode == request_free_titles
            || requestCode == request_resume_story
            || requestCode == request_bookshelf)
            || requestCode == request_login) {

            if (resultCode == resultOkCode) {
                // Extras are tested in a fixed order, so a result carrying both the bookshelf and
                // free-books flags goes to BOOKSHELF. With null data, no branch matches and
                // nothing changes.
                if (data?.getBooleanExtra(extraBackToBookshelf, false) == true) {
                    returnTarget = Destination.BOOKSHELF
                } else if (data?.getBooleanExtra(extraBackToFreeBooks, false) == true) {
                    returnTarget = Destination.FREE_TITLES
                } else if (data?.getBooleanExtra(extraBackToSearch, false) == true) {
                    returnTarget = Destination.SEARCH
                } else if (data?.getBooleanExtra(extraBackToRegister, false) == true) {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            } else {
                // Any other result from the viewer started in launchViewer closes this activity as
                // well.
                if (requestCode == request_viewer) {
                    finish()
                }
                // A resume-story result with param_review_flg set asks for an in-app review, with
                // empty success and failure callbacks.
                if (requestCode == request_resume_story) {
                    //////前回続きを読む
                    val intentENEnts = data
                    if (intentENEnts?.getBooleanExtra("param_review_flg", false) == true) {
                        ReviewHelper.requestReview(this, {}, {})
                    }
                }
            }
        }
    }

    // Forwards the launching intent, data included, to ViewerLauncher. Clearing the copied flags
    // keeps launcher flags from reaching the new activity, and the request_viewer code lets
    // handleResult finish this activity on a non-success result.
    private fun launchViewer() {
        resetWindowStyle()
        status = Status.MAIN
        // Intent(intent) copies the activity's own launch intent; setClass then retargets the copy
        // without changing the original.
        val intent = Intent(intent)
        intent.setClass(this, ViewerLauncher::class.java)
        intent.flags = 0
        startActivityForResult(intent, request_viewer)
    }

    // Like launchViewer, but started without a request code, so no result from LoginActivity comes
    // back through handleResult.
    private fun openLogin() {
        resetWindowStyle()
        status = Status.MAIN
        val intent = Intent(intent)
        intent.setClass(this, LoginActivity::class.java)
        startActivity(intent)
    }

    //////////////////////////////////////////////////////////////////////////////
    //////// Activity Overrides    ///////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        // When this activity isn't the task root and was started as a launcher entry
        // (ACTION_MAIN), it finishes before inflating anything, so the task already running stays
        // in front.
        super.onCreate(savedInstanceState)

        if (!isTaskRoot) {
            val intent = intent
            if (intent.action == Intent.ACTION_MAIN) {
                finish()
                return
            }
        }
        // Every lateinit view is bound here. Later methods rely on them, so no method that touches
        // them may run before this point.
        setContentView(R.layout.activity_main)
        mainToolbar = findViewById<Toolbar>(R.id.mainToolbar)
        mainDrawerLayout= findViewById<DrawerLayout>(R.id.mainDrawerLayout)
        navigationView = findViewById<NavigationView>(R.id.navigationView)
        mainToolbarPointArea = findViewById<LinearLayout>(R.id.mainToolbarPointArea)
        mainToolbarSiteArea = findViewById<LinearLayout>(R.id.mainToolbarSiteArea)
        bookshelfVideoRewardButton = findViewById<VideoRewardButton>(R.id.bookshelfVideoRewardButton)
        resumeTopBar = findViewById<RelativeLayout>(R.id.resumeTopBar)
        appVersionContainer = findViewById<FrameLayout>(R.id.appVersionContainer)
        appVersion = findViewById<TextView>(R.id.appVersion)
        mainContainer = findViewById<CoordinatorLayout>(R.id.mainContainer)
        mainAppBarLayout = findViewById<AppBarLayout>(R.id.mainAppBarLayout)
        toolbarShadow = findViewById<View>(R.id.toolbarShadow)
        mainToolbarPoint = findViewById<TextView>(R.id.mainToolbarPoint)
        resumeWaTitle = findViewById<TextView>(R.id.resumeWaTitle)
        val resumeReadMore = findViewById<TextView>(R.id.resumeReadMore)
        val resumeBarCloseImage = findViewById<ImageView>(R.id.resumeBarCloseImage)
        // The toolbar becomes the action bar but starts hidden with an empty title;
        // refreshMainScreen shows it once the main screen is built.
        setSupportActionBar(mainToolbar)
        val actionBar = supportActionBar
        if(actionBar != null) {
            actionBar.title = ""
            actionBar.hide()
        }
        // Two DeviceRepository instances are built, each over its own DeviceTokenRepository, one
        // for the profile saver and one for the registrar.
        mainPresenter = StartupPresenter(
            this,
            DeviceProfileSaver(this, UserProfileRepository(ProfileRepository(this), ProfileStorage(this)), DeviceRepository(DeviceTokenRepository(this))),
            VersionChecker(this, VersionFileRepository(VersionFileRemoteDataSource())),
            UnreadAnnounceCount(this, AnnounceRepository(UnwatchedCountRepository(this), UnWatchedCountRepository(this))),
            DeviceRegistrar(DeviceRepository(DeviceTokenRepository(this)))
        )
        // Only a fresh launch reads the intent URI: an invoke URI opens the viewer, a
        // register-complete URI opens login, and anything else runs the version check.
        // launchViewer and openLogin both end with status set to MAIN.
        if(savedInstanceState == null) {
            if(UriHelper.isInvokeUri(intent.data)) {
                status = Status.LAUNCH_VIEWER
                launchViewer()
            } else if(UriHelper.isRegisterCompleteUri(intent.data)) {
                status = Status.WEB_VIEW
                openLogin()
            } else {
                status = Status.VERSION_CHECK
            }
        } else {
            // After recreation, the saved Status is reused, so a viewer or login launch is not
            // repeated.
            status = savedInstanceState.getSerializable("status") as Status
        }
        // Clearing lastTopKey makes the first refreshMainScreen after creation rebuild, unless the
        // container is already visible and the top key is also null.
        lastTopKey = null
        resumeTimer = null
        returnTarget = Destination.NONE

        // When the site-link preference is false, the toolbar site icon is hidden; the same
        // preference also guards the add-point click and the drawer's site item.
        if (!AppPrefs.getBoolean(this, "keyCanGoSite", false)) {
            val toEuc = findViewById<ImageView>(R.id.toSiteImage)
            toEuc.visibility = View.GONE
        }

        AppInitializer.initialize(this)
        val drawer = mainDrawerLayout
        val toolbar = mainToolbar
        // Colours the status bar primary-dark only when the drawer is fully closed (offset exactly
        // 0), and transparent during any slide or while open, so the drawer can draw under the
        // status bar.
        val toggle = object : ActionBarDrawerToggle(this, drawer, toolbar, R.string.open_drawer_button, R.string.close_drawer_button) {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                if (slideOffset == 0.0f) {
                    window.statusBarColor = resources.getColorCompat(R.color.colorPrimaryDark)
                } else {
                    window.statusBarColor = resources.getColorCompat(android.R.color.transparent)
                }
            }
        }
        mainDrawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navigationView.setNavigationItemSelectedListener(this)
        // Click handlers receive the activity explicitly; each one reads its views through that
        // parameter.
        mainToolbarPointArea.setOnClickListener { v -> onAddPointClick(this@MainActivity, v) }
        mainToolbarSiteArea.setOnClickListener { v -> onSiteTopClick(this@MainActivity, v) }
        bookshelfVideoRewardButton.setOnClickListener { v -> onVideoRewardClick(this@MainActivity, v) }
        // The resume bar starts hidden; only the timer from scheduleResumeBar makes it visible.
        resumeTopBar.visibility = View.GONE
        resumeReadMore.setOnClickListener { v -> onGalroRiaClick(this@MainActivity, v) }
        resumeBarCloseImage.setOnClickListener { v -> onResumeDismissClick(this@MainActivity, v) }  // closeのx

        // Asks for notification permission on Android 13 and later, then on Android 8 and later
        // registers a low-importance channel. Registering an existing channel ID again only
        // updates its name and description.
        requestNotificationPermission()
        val serviceChannel: NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.notification_channel_id)
            val channelName = getString(R.string.notification_channel_name)
            val manager = getSystemService(NotificationManager::class.java)
            if (manager != null) {
                serviceChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
                serviceChannel.description = getString(R.string.notification_channel_description)
                manager.createNotificationChannel(serviceChannel)

            }
        }
        // Hides the resume bar and cancels any timer left from before.
        cancelResumeBar()
    }

    private fun requestNotificationPermission() {
        // The permission dialog appears only when the permission is not yet granted; the request
        // result is not handled in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // 許可を求めるダイアログを表示
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    // Uses onPostResume rather than onResume so fragment state is restored before fragments are
    // replaced or the pager is moved. restoreTabPosition and handleLaunchIntent run in every
    // Status.
    override fun onPostResume() {
        super.onPostResume()
        if (status == Status.MAIN) {
            refreshMainScreen()
            scheduleResumeBar()
            mainPresenter.checkUserProfile()
        } else if (status == Status.VERSION_CHECK) {
            checkAppVersion()
        }
        // Runs after any refresh, so a Destination saved by handleResult applies to the current
        // pager.
        restoreTabPosition()
        mainPresenter.handleLaunchIntent()
    }

    // Cancelling the resume timer here keeps the 700 ms task from touching views while the
    // activity is paused.
    override fun onPause() {
        super.onPause()
        if (resumeTimer != null) {
            resumeTimer!!.cancel()
            resumeTimer = null
        }
        mainPresenter.dispose()
    }

    // Only Status is saved; returnTarget, lastTopKey and the timer are rebuilt or reset in
    // onCreate.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("status", status)
    }

    // Back closes an open drawer first; only with the drawer closed does it reach the default
    // behaviour.
    override fun onBackPressed() {
        if (mainDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mainDrawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    // Results for this activity reach handleResult after super has passed them on to fragments.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        handleResult(requestCode, resultCode, intent)
    }


    ////////////////////////////////////////////////////////////////////
    ////////   Activity Events  Quit      //////////////////////////////
    ////////////////////////////////////////////////////////////////////

    override fun onQuitConfirmed(actionData: Any?) {
        // Logout here clears the session without checking whether a user is logged in and without
        // a toast, unlike logout(). It resets the viewer launch counter and analytics user params,
        // then rebuilds the screen and hides the resume bar.
        if (actionData == ACTION_LOGOUT) {
            ConnectivityHelper.clearLogin(this)
            ViewerLaunchRequestReceiver.LaunchCounter.setLaunchCount(this, 0)
            AnalyticsUserParams.clearUserParams(this)
            refreshMainScreen()
            cancelResumeBar()
        } else if (actionData == ACTION_LOGIN) {
            // Each action string maps to a URL supplier; openUrlFromContext opens nothing when the
            // supplier returns null.
            openUrlFromContext(UrlProvider::getLoginUrl)
        } else if (actionData == ACTION_REGISTER) {
            openUrlFromContext(UrlProvider::getRegistUrl)
        } else if (actionData == ACTION_SITE_TOP) {
            openUrlFromContext(UrlProvider::getTopUrl)
        } else if (actionData == ACTION_ADD_POINT) {
            // Strips everything from the first '?' to the end, so a value like "path?a=1&b=2"
            // opens as "path"; a URL without '?' is unchanged.
            openUrlFromContext { context -> UrlProvider.getAddPointUrl(context)?.let { Regex("\\?.*$").replace(it, "") } }
        } else if (actionData == ACTION_EDIT_PROFILE) {
            openUrlFromContext(UrlProvider::getEditProfileUrl)
        } else if (actionData == ACTION_PRIVACY_POLICY) {
            openUrlFromContext(UrlProvider::getPrivacyPolicyUrl)
        } else if (actionData == ACTION_ABOUT_MK) {
            openUrlFromContext(UrlProvider::getAboutMkUrl)
        } else  {
            // Map data comes from the JUMP confirmation in onAction; its value under
            // ACTION_ABOUT_MK is the URL to open. Other unmatched data is ignored.
            val dataMap = actionData as? Map<*, *>
            if (dataMap != null) {
                val url = dataMap[ACTION_ABOUT_MK] as String?
                if (url != null) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }
    }

    // Cancelling a confirmation has no effect for any action.
    override fun onQuitCanceled(actionData: Any?) {
        //do nothing
    }

    // A fragment back request is turned into a logout.
    override fun onBackPressed2() {
        logout()
    }


    ////////////////////////////////////////////////////////////////////
    ////////   Navigation Item Selected   //////////////////////////////
    ////////////////////////////////////////////////////////////////////

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The value is the selected menu item's ID and is matched against the drawer menu
        // resources.
        val mangaId = item.itemId

        // External destinations go through a QuitConfirmDialogFragment whose action string returns
        // in onQuitConfirmed; in-app pages open as an AboutMkAppFragment dialog or an activity,
        // and each choice logs an analytics event.
        when (mangaId) {
            R.id.nv_logout -> {
                QuitConfirmDialogFragment.newInstance(null,
                    resources.getString(R.string.drawer_menu_logout_message),
                    resources.getString(R.string.nv_force_return),
                    ACTION_LOGOUT)
                    .show(supportFragmentManager, TAG_CONFIRM_LOGOUT)
                CustomEventLogger().logEvent(CustomEventType.ClickLogout)
            }
            R.id.nv_mkengine -> {
                QuitConfirmDialogFragment.newInstance(null,
                    resources.getString(R.string.drawer_menu_site_top_message),
                    resources.getString(R.string.move_manga_kingdom_self),
                    ACTION_SITE_TOP)
                    .show(supportFragmentManager, TAG_CONFIRM_SITE_TOP)
                CustomEventLogger().logEvent(CustomEventType.ClickGoToMk)
            }
            R.id.nv_DataSetting -> {
                //////////設定メニュー////////////

                val intent = Intent(this, DataSettingActivity::class.java)
                // DataSettingActivity gets a DevSettingsPreferences instance as an extra under
                // param_nextviewer_listener.
                intent.putExtra("param_nextviewer_listener", DevSettingsPreferences())
                startActivity(intent)
                ScreenViewLogger().logScreenView(ScreenViewType.SettingScreen)
            }

            R.id.nv_credit -> {
                LicenseDialogFragment.newInstance(AppResources.iconResourceId).show(
                    supportFragmentManager,
                    "aboutDialog")
                ScreenViewLogger().logScreenView(ScreenViewType.CreditsScreen)
            }
            R.id.nv_register -> {
                QuitConfirmDialogFragment.newInstance(null,
                    resources.getString(R.string.drawer_menu_register_message),
                    resources.getString(R.string.confirm_go_regist),
                    ACTION_REGISTER)
                    .show(supportFragmentManager, TAG_CONFIRM_REGISTER)
            }
            R.id.nv_privacy -> {
                // The four AboutMkAppFragment branches use the !! operator, so these URL lookups
                // must not return null on a menu tap.
                val url = UrlProvider.getPrivacyPolicyUrl(this)!!
                AboutMkAppFragment.newInstance(url).show(
                    supportFragmentManager,
                    "aboutMkAppDialog")
                ScreenViewLogger().logScreenView(ScreenViewType.PrivacyPolicyScreen)
            }
            R.id.nv_about_moe -> {
                val url = UrlProvider.getAboutMkUrl(this)!!
                AboutMkAppFragment.newInstance(url).show(
                    supportFragmentManager,
                    "aboutMkAppDialog")
                ScreenViewLogger().logScreenView(ScreenViewType.AboutMkScreen)
            }
            R.id.nv_about_app -> {
                val url = UrlProvider.getAboutThisAppUrl(this)!!
                AboutMkAppFragment.newInstance(url).show(
                    supportFragmentManager,
                    "aboutMkAppDialog")
                ScreenViewLogger().logScreenView(ScreenViewType.AboutThisAppScreen)
            }
            R.id.nv_qa -> {
                val url = UrlProvider.getQuestionAndAnswerUrl(this)!!
                AboutMkAppFragment.newInstance(url).show(
                    supportFragmentManager,
                    "qaMkAppDialog")
                ScreenViewLogger().logScreenView(ScreenViewType.QuestionAndAnswerScreen)
            }
            else -> {
            }
        }
        // Whatever item was chosen, the drawer closes and every item is unchecked, so no menu
        // entry stays highlighted.
        mainDrawerLayout.closeDrawer(GravityCompat.START)
        val menu = navigationView.menu
        val size = menu.size()
        for (i in 0 until size) {
            menu.getItem(i).isChecked = false
        }
        return true
    }

    ////////////////////////////////////////////////////////////////////
    ////////   MAINアクティビティ 便利function      //////////////////////////////
    ////////////////////////////////////////////////////////////////////

    private fun cancelResumeBar() {
        // Cancels the pending timer and hides the bar; resumeTopBar must already be bound, so it
        // cannot run before setContentView in onCreate.
        if (resumeTimer != null) {
            resumeTimer!!.cancel()
        }
        resumeTopBar.visibility = View.GONE
    }

    // The supplier gets this activity as its Context. A null result opens nothing; otherwise an
    // ACTION_VIEW intent opens the string parsed as a URI.
    fun openUrlFromContext(url: (Context) -> String?) {
        val uri = url(this)
        if (uri != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            startActivity(intent)
        }
    }

    // Sets the main screen's window background and status bar colour, and hides the splash version
    // label shown by checkAppVersion.
    private fun resetWindowStyle() {
        window.setBackgroundDrawableResource(R.drawable.main_background)
        window.statusBarColor = resources.getColorCompat(R.color.colorPrimaryDark)
        appVersionContainer.visibility = View.GONE
    }

    // Does something only for a logged-in user: it clears the same state as the confirmed logout
    // in onQuitConfirmed and then shows a completion toast.
    fun logout() {
        val connectivity = ConnectivityHelper
        if (connectivity.isLoggedIn(this)) {
            connectivity.clearLogin(this)
            ViewerLaunchRequestReceiver.LaunchCounter.setLaunchCount(this, 0)
            AnalyticsUserParams.clearUserParams(this)
            refreshMainScreen()
            cancelResumeBar()
            Toast.makeText(this, resources.getString(R.string.logout_complete_message), Toast.LENGTH_LONG).show()
        }
    }

    // The toolbar text set here is what getLayoutId later parses back into a number.
    fun setPoint(point: Int) {
        mainToolbarPoint.text = point.toString()
    }

    ////////////////////////////////////////////////////////////////////
    ////////    TabCallback      //////////////////////////////////////
    ////////////////////////////////////////////////////////////////////

    override fun onTabSelected(position: Int) {
        // Re-expands the app bar on every tab change so a collapsed toolbar doesn't carry over to
        // the new tab.
        mainAppBarLayout.setExpanded(true, true)
        updateVideoRewardButton(position)
    }

    // The parameter is the pager scroll state, not a tab index.
    override fun onScrollStateChanged(position: Int) {
        when (position) {
            0 -> {
                // When the pager comes to rest (state 0, idle), the button follows its current
                // item; while it is dragged (state 1), the button fades out.
                updateVideoRewardButton(findViewById<ViewPager>(R.id.mainViewPager).currentItem)
            }
            1 -> {
                bookshelfVideoRewardButton.animate().alpha(0f)
            }
            else -> {
            }
        }
    }

    // The reward button is visible only when logged in and on tab 0 or 1. For example, logged in
    // on tab 2 or logged out on tab 0 gives alpha 0. Clearing the listener drops any
    // end-of-animation action set earlier.
    private fun updateVideoRewardButton(position: Int) {
        if (ConnectivityHelper.isLoggedIn(this) && (position == 0 || position == 1)) {
            bookshelfVideoRewardButton.animate().alpha(1f).setListener(null)
        } else {
            bookshelfVideoRewardButton.animate().alpha(0f).setListener(null)
        }
    }

    // A positive dy (content moving up) hides the button; zero or negative dy shows it, so a
    // scroll back toward the top reveals it again.
    override fun onScrolled2(view: RecyclerView, dx: Int, dy: Int) {
        val button = bookshelfVideoRewardButton
        if (dy > 0) {
            button.hide()
        } else {
            button.show()
        }
    }

    // Reaching the idle scroll state always shows the button again, even when the last scroll hid
    // it.
    override fun onScrollStateChanged2(view: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            bookshelfVideoRewardButton.show()
        }
    }


    // Parses the toolbar point text that setPoint wrote. It returns null when logged out, when the
    // text isn't a String, or when the text isn't a valid Int; for example "120" gives 120 and an
    // empty text gives null.
    override fun getLayoutId(): Int? {
        if (ConnectivityHelper.isLoggedIn(this)) {
            try {
                val id = mainToolbarPoint.text as? String
                return id?.toInt()
            } catch (e: NumberFormatException) {
                return null
            }

        } else {
            return null
        }
    }

    // Closing the reward dialog only dismisses it; skipping also marks a reward as available again
    // before dismissing.
    override fun onVideoRewardClosed() {
        VideoRewardFragment.dismiss(supportFragmentManager)
    }

    override fun onVideoRewardSkipped() {
        VideoRewardButton.setRewardAvailable(true)
        VideoRewardFragment.dismiss(supportFragmentManager)
    }

    ////////////////////////////////////////////////////////////////////
    ////////  リスナー     /////////////////////////
    ////////////////////////////////////////////////////////////////////

    private fun onAddPointClick(activity: MainActivity, view: View) {
        // When the site-link preference is false, the tap is ignored; otherwise a confirmation
        // opens whose ACTION_ADD_POINT result opens the add-point URL without its query string.
        if (!AppPrefs.getBoolean(activity, "keyCanGoSite", false)) {
            // do nothing
        } else {
            val message =activity.resources.getString(R.string.main_toolbar_add_point_message)
            QuitConfirmDialogFragment
                .newInstance(null,
                    message,
                    activity.resources.getString(
                        R.string.main_toolbar_add_point_positive),
                    ACTION_ADD_POINT)
                .show(activity.supportFragmentManager, TAG_CONFIRM_ADD_POINT)
        }
    }

    // Shown even when the site area is hidden. refreshMainScreen shows it only to logged-out users
    // on builds not distributed on Google Play.
    private fun onSiteTopClick(activity: MainActivity, view: View) {
        val message = activity.resources.getString(R.string.main_toolbar_site_top_message)
        QuitConfirmDialogFragment.newInstance(null,
            message,
            activity.resources.getString(R.string.confirm_go_mkpage),
            ACTION_SITE_TOP)
            .show(activity.supportFragmentManager, TAG_CONFIRM_SITE_TOP)
        CustomEventLogger().logEvent(CustomEventType.ClickGoToWebsite)
    }

    // The tap acts only when the button is fully opaque (alpha exactly 1.0), so taps during a
    // fade, or while hidden by updateVideoRewardButton, do nothing.
    private fun onVideoRewardClick(activity: MainActivity, view: View) {
        if (activity.bookshelfVideoRewardButton.alpha == 1.0f) {
            VideoRewardFragment.show(activity.supportFragmentManager)
        }
    }

    // Clears the stored resume state and then logs the book and episode IDs read from ResumeStore
    // afterwards, so the logged IDs depend on what clearResume leaves behind.
    private fun onGalroRiaClick(activity: MainActivity, view: View) {
        val resumeStore = ResumeStore
        resumeStore.clearResume(activity)
        val intent = Intent()
        intent.setClass(activity, GalroRiaActivity::class.java)
        // The request_resume_story code lets handleResult ask for a review when this screen
        // returns a non-success result with the review flag.
        activity.startActivityForResult(intent, request_resume_story)
        CustomEventLogger().logEvent(CustomEventType.ClickReadMore( resumeStore.getBookIdToResume(activity),  resumeStore.getExIdToResume(activity)))
    }

    // Dismissing clears the stored resume entry, so scheduleResumeBar's next run finds nothing to
    // show if clearResume turns off isResumeEnabled.
    private fun onResumeDismissClick(activity: MainActivity, view: View) {
        ResumeStore.clearResume(activity)
        activity.resumeTopBar.visibility = View.GONE
    }

    // Runs on every onPostResume but acts only when a Destination is pending. The pending value is
    // always cleared, even when the tab fragment or pager is missing, so a missed jump is not
    // retried.
    private fun restoreTabPosition() {
        if (returnTarget != Destination.NONE) {
            val mainTabs = supportFragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG) as? MainTabsFragment
            if (mainTabs != null) {
                val pager = mainTabs.getViewPager()
                if (pager != null) {
                    // Logged out, targetTab stays the current item, so no tab change happens and
                    // only the reset below takes effect.
                    var targetTab = pager.currentItem
                    // Destinations map to tabs: BOOKSHELF is 0, FREE_TITLES is 1, SEARCH is 4.
                    // BOOKSHELF also reloads the bookshelf contents.
                    if (ConnectivityHelper.isLoggedIn(this)) {
                        if (returnTarget == Destination.BOOKSHELF) {
                            targetTab = 0
                            val frag = supportFragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG) as? MainTabsFragment
                            frag?.findHomeFragment()?.reloadBookshelf()
                        } else if (returnTarget == Destination.FREE_TITLES) {
                            targetTab = 1
                        } else if (returnTarget == Destination.SEARCH) {
                            targetTab = 4
                        }
                    }
                    // The item is set only when it differs, which avoids a redundant page-change
                    // callback.
                    if (pager.currentItem != targetTab) {
                        pager.currentItem = targetTab
                    }
                }
            }
            returnTarget = Destination.NONE
        }
    }

    /**
     * メインの画面を更新します。
     */
    private fun refreshMainScreen() {
        // Rebuilds the drawer, toolbar areas and tab fragment to match the login state. The
        // top-key check below keeps repeated resumes from recreating the tab fragment each time.
        val isLoggedIn = ConnectivityHelper.isLoggedIn(this)

        val key = ConnectivityHelper.getTopKey(this)
        // Skips the rebuild when the screen is already showing for the same top key; a login or
        // logout that changes the key forces a rebuild.
        if (mainContainer.visibility == View.VISIBLE && key == lastTopKey) {
            return  //prevent unnecessary reload
        }
        lastTopKey = key

        resetWindowStyle()

        mainContainer.visibility = View.VISIBLE
        val actionBar = supportActionBar
        // Showing the action bar is posted to the handler's queue with zero delay, so it runs
        // after the current layout pass.
        if(actionBar == null || !actionBar.isShowing) {
            handler.postDelayed({ supportActionBar?.show() }, 0)
        }

        mainDrawerLayout.closeDrawer(GravityCompat.START)

        // The whole menu is re-inflated from the logged-in or logged-out resource, then items are
        // removed by flag. Header views are removed one at a time from index 0 until none are
        // left, so exactly one header remains.
        navigationView.menu.clear()

        navigationView.inflateMenu(if (isLoggedIn) R.menu.nv_loggedin else R.menu.nv_not_loggedin)
        while (navigationView.headerCount > 0) {
            navigationView.removeHeaderView(navigationView.getHeaderView(0))
        }
        navigationView.inflateHeaderView(if (isLoggedIn) R.layout.nv_header_loggedin else R.layout.nv_header_not_loggedin)
        // Removals depend on flags: the site item goes when the site preference is false; logged
        // out, the register item goes, and so does the about item outside Google Play builds.
        if (!AppPrefs.getBoolean(this, "keyCanGoSite", false)) {
            navigationView.menu.removeItem(R.id.nv_mkengine)
        }
        // The login button exists only in the logged-out header; its click opens LoginActivity for
        // a result through onLoginClick.
        if (!isLoggedIn) {
            navigationView.menu.removeItem(R.id.nv_register)
            if (!AppResources.isDistributedOnGooglePlay) {
                navigationView.menu.removeItem(R.id.nv_about_moe)
            }
            val loginButton = navigationView.getHeaderView(0).findViewById<View>(R.id.headerLoginButton)
            loginButton?.setOnClickListener { view -> onLoginClick(this, view) }
        }

        // Logged in, the point area shows and the site area hides. Logged out, the site area shows
        // only outside Google Play builds.
        mainToolbarPointArea.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
        mainToolbarSiteArea.visibility = if (isLoggedIn || AppResources.isDistributedOnGooglePlay)  View.GONE else  View.VISIBLE

        // A new tab fragment always replaces the old one under MAIN_FRAGMENT_TAG; commit is
        // asynchronous, so the new instance is attached after this method returns.
        supportFragmentManager.beginTransaction().replace(R.id.mainTabs, MainTabsFragment.newInstance(), MAIN_FRAGMENT_TAG).commit()
        // Logged out, the app bar gets the dimension-based elevation; logged in, it gets none.
        mainAppBarLayout.elevation = if (isLoggedIn) 0f else resources.getDimensionPixelSize(R.dimen.appbar_elevation).toFloat()
        toolbarShadow.visibility = View.GONE
        mainAppBarLayout.setExpanded(true, true)
        // The reward button is set for tab 0, the tab shown first by the new fragment.
        updateVideoRewardButton(0)

        // The guidance screen opens once. The flag is written before starting it, so a crash in
        // the guidance won't make it open again.
        if (!AppPrefs.getBoolean(this, pref_about_mk_app_shown, false)) {
            AppPrefs.setBoolean(this, pref_about_mk_app_shown, true)
            startActivity(Intent(this, AppGuidance::class.java))
        }
    }


    /**
     * ログインボタンタップ時
     */
    private fun onLoginClick(activity: MainActivity, v: View) {
        // Uses request_login so a successful result flows through handleResult and can set a
        // return Destination.
        activity.startActivityForResult(Intent(activity, LoginActivity::class.java), request_login)
        activity.mainDrawerLayout.closeDrawer(GravityCompat.START)
    }

    // Updates the unwatched badge on tab index 3, and only when the announce-tab flag from
    // checkAppVersion is set. The fetched count is saved to preferences even when the tab or its
    // custom view is absent.
    fun subscribePointCount() {

        if (!AppPrefs.isInitialSplashVersionForAnnounceTab(this)) {
            return
        }

        mainPresenter.fetchUnwatchedCount { unWatchedCount: Int ->
            AppPrefs.setUnwatchedCount(this@MainActivity, unWatchedCount)
            val mainTabs = supportFragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG) as? MainTabsFragment
            val tabHost = mainTabs?.view?.findViewById<TabLayout>(R.id.tabs)
            // Index 3 is assumed to be the announce tab; with no tab there or no custom view, the
            // badge is left as it is.
            val announceTab = tabHost?.getTabAt(3)
            if (announceTab != null && announceTab.customView != null) {
                // A count above zero shows it as text, for example 5 shows "5"; zero or a negative
                // count hides the badge.
                if (unWatchedCount > 0) {
                    announceTab.customView?.findViewById<TextView>(R.id.unwatchCount)?.visibility = View.VISIBLE
                    announceTab.customView?.findViewById<TextView>(R.id.unwatchCount)?.text = "" + unWatchedCount
                } else {
                    announceTab.customView?.findViewById<TextView>(R.id.unwatchCount)?.visibility = View.GONE
                }
            }
        }
    }

    // Shows the version label if configured, blocks input with an invisible progress dialog, and
    // starts the presenter's update check. finishVersionCheck dismisses that dialog.
    private fun checkAppVersion() {
        if (AppResources.isVersionShownOnSplash) {
            appVersionContainer.visibility = View.VISIBLE
            appVersion.text = getString(R.string.app_version_format, AppVersion.getDisplayVersionName(this))
        }
        // The dialog uses the default tag, which is the one dismissByTag later removes.
        ProgressDialogFragment.showInvisibleWithDefaultTag(supportFragmentManager, false)
        mainPresenter.checkForUpdate()
        val repo = VersionFileRepository(VersionFileRemoteDataSource())
        // A separate repository fetch sets the campaign and announce tab flags. Each flag is true
        // only when compareVersions of the installed version against the file's value returns zero
        // or less.
        repo.versionFile.subscribe(
            { versionFile ->
                val version = AppVersion.getVersionNameOrEmpty(this)
                // A missing value in the version file sets the flag to false, the same as a
                // comparison above zero.
                val appVersionForCampaignTab = versionFile.appVersionForCampaignTab
                if (appVersionForCampaignTab != null) {
                    if (repo.compareVersions(version, appVersionForCampaignTab) <= 0) {
                        AppPrefs.setInitialSplashVersionForCampaignTab(this, true)
                    } else {
                        AppPrefs.setInitialSplashVersionForCampaignTab(this, false)
                    }
                } else {
                    AppPrefs.setInitialSplashVersionForCampaignTab(this, false)
                }
                val appVersionForAnnounceTab = versionFile.appVersionForAnnounceTab
                if (appVersionForAnnounceTab != null) {
                    if (repo.compareVersions(version, appVersionForAnnounceTab) <= 0) {
                        AppPrefs.setInitialSplashVersionForAnnounceTab(this, true)
                    } else {
                        AppPrefs.setInitialSplashVersionForAnnounceTab(this, false)
                    }
                } else {
                    AppPrefs.setInitialSplashVersionForAnnounceTab(this, false)
                }
            },
            { _ ->
                AppPrefs.setInitialSplashVersionForCampaignTab(this, false)
                // On a fetch error, both tab flags are set to false, so subscribePointCount
                // returns without fetching.
                AppPrefs.setInitialSplashVersionForAnnounceTab(this, false)
            }
        )
    }

    // With a forced update pending, status stays VERSION_CHECK and the main screen is not built,
    // so the next onPostResume starts the check again.
    fun finishVersionCheck(hasForcedUpdate: Boolean) {
        ProgressDialogFragment.dismissByTag(supportFragmentManager)
        // Otherwise, status becomes MAIN and the screen is built the same way as on later resumes,
        // scheduling the resume bar and checking the user profile.
        if (!hasForcedUpdate) {
            status = Status.MAIN
            refreshMainScreen()
            scheduleResumeBar()
            mainPresenter.checkUserProfile()
        }
    }

    // When resume is disabled or the bookshelf is unavailable, it hides the bar and cancels any
    // timer; otherwise it shows the bar 700 ms later. A new Timer is created on each call, and
    // only the latest is kept in resumeTimer for onPause to cancel.
    private fun scheduleResumeBar() {
        if (!ResumeStore.isResumeEnabled(this)
            || !BookshelfSupport.isAvailable(this)) {
            cancelResumeBar()
        } else {
            val timer = Timer()
            // TimerTask runs on the timer's own thread, so view changes are posted to the UI
            // thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Errors while filling the bar or logging are caught and dropped, and the bar
                    // may stay visible with an old title.
                    runOnUiThread {
                        try {
                            resumeTopBar.visibility = View.VISIBLE
                            resumeWaTitle.text = ResumeStore.getStoryTitle(this@MainActivity)
                            CustomEventLogger().logEvent(
                                CustomEventType.PopupReadMore( ResumeStore.getBookIdToResume(this@MainActivity),  ResumeStore.getExIdToResume(this@MainActivity)))
                        }
                        catch (e:Throwable) {
                            // The resume bar is optional; failures are ignored.
                        }
                    }
                }
            }, 700)
            // Stored so onPause and cancelResumeBar can cancel the task before it fires.
            resumeTimer = timer
        }
    }

    // Returns true when the touch point falls outside the view's on-screen bounds. With a null
    // view, the rect stays empty at (0,0), so contains is false and every touch counts as outside.
    private fun isTouchOutside(event: MotionEvent, view: View?): Boolean {
        val outRect = Rect()
        val location = intArrayOf(0, 0)
        //ビューのロケーションを取得する。
        if (view != null) {
            // getHitRect gives the size in parent coordinates; offsetTo then moves that rect to
            // the view's screen position while keeping its width and height.
            view.getLocationOnScreen(location)
            view.getHitRect(outRect)
        }
        outRect.offsetTo(location[0], location[1]) //outRectは絶対座標を持つようになる。
        //これでタッチしたアクションのx,yは利用できる
        val x = event.x.toInt()
        val y = event.y.toInt()
        return !outRect.contains(x, y)
    }

    // Request codes 100 to 105 tag the sub-activities whose results handleResult reads. The public
    // getters expose some codes, the success code and the extra keys to other classes that start
    // or answer these flows.
    companion object {

        //////起動時
        private const val request_viewer = 100

        //////viewerからの帰り
        private const val request_viewer_return = 101

        //////前回続きを読む ページ
        private const val request_resume_story = 102

        //////無料中の作品
        private const val request_free_titles = 103

        //////本棚へ
        private const val request_bookshelf = 104

        /**
         * Used when LoginActivity is started for a result, and also for the synthetic results
         * built in onAction.
         */
        private const val request_login = 105

        /**
         * Request code for the notification permission prompt; no result handler for it is defined
         * in this class.
         */
        private const val PERMISSION_REQUEST_CODE = 1

        val requestCodeBookshelf: Int
            get() = request_bookshelf

        val requestCodeViewerReturn: Int
            get() = request_viewer_return

        val requestCodeFreeTitles: Int
            get() = request_free_titles

        /**
         * Custom success code checked in handleResult. It is distinct from Activity.RESULT_OK (-1)
         * and has the same value as request_viewer_return.
         */
        private val result_ok_code = 101
        val resultOkCode: Int
            get() = result_ok_code

        /**
         * Boolean extra keys; a result intent with one of them set to true picks a Destination, or
         * for register opens login.
         */
        private val extra_back_to_bookshelf = "resultKeuy_backToBookshelf"
        val extraBackToBookshelf: String
            get() = extra_back_to_bookshelf

        private val extra_back_to_free_books = "resultKeuy_backToFreeBooks"
        val extraBackToFreeBooks: String
            get() = extra_back_to_free_books

        private val extra_back_to_search = "resultKeuy_backToSearch"
        val extraBackToSearch: String
            get() = extra_back_to_search

        private val extra_back_to_register = "resultKeuy_backToRegister"
        val extraBackToRegister: String
            get() = extra_back_to_register

        /**
         * Preference key marking that the guidance screen has already opened once.
         */
        private val pref_about_mk_app_shown = "wasAboutMkAppShown"

        /**
         * Fragment manager tags for the confirmation dialogs shown by this activity.
         */
        private val TAG_CONFIRM_LOGOUT = "tag_confirmLogout"
        private val TAG_CONFIRM_LOGIN = "tag_confirmLogin"
        private val TAG_CONFIRM_REGISTER = "tag_confirmRegister"
        private val TAG_CONFIRM_SITE_TOP = "tag_confirmSiteTop"
        private val TAG_CONFIRM_ADD_POINT = "tag_confirmAddPoint"
        private val TAG_CONFIRM_EDIT_PROFILE = "tag_confirmEditProfile"
        private val TAG_CONFIRM_PRIVACY_POLICY = "tag_confirmPrivacyPolicy"
        private val TAG_ABOUT_MK = "tag_aboutMk"
        private val TAG_PROFILE_API = "tag_profileApi"

        /**
         * Action strings passed through QuitConfirmDialogFragment and compared by value in
         * onQuitConfirmed to choose what to open.
         */
        private val ACTION_LOGIN = "p_login"
        private val ACTION_LOGOUT = "p_logout"
        private val ACTION_REGISTER = "p_register"
        private val ACTION_SITE_TOP = "p_siteTop"
        private val ACTION_ADD_POINT = "p_addPoint"
        private val ACTION_EDIT_PROFILE = "p_editProfile"
        private val ACTION_PRIVACY_POLICY = "p_privacyPolicy"
        private val ACTION_ABOUT_MK = "p_aboutMk"

        /**
         * Tag under which refreshMainScreen adds the tab fragment; every lookup of
         * MainTabsFragment uses it.
         */
        private val MAIN_FRAGMENT_TAG = "tag_mainFragment"

        /**
         * Launch states: INIT before onCreate decides, VERSION_CHECK until finishVersionCheck,
         * LAUNCH_VIEWER and WEB_VIEW briefly while a flow starts, and MAIN once the main screen is
         * up.
         */
        private enum class Status {
            INIT,
            VERSION_CHECK,
            LAUNCH_VIEWER,
            WEB_VIEW,
            MAIN
        }

        /**
         * Pending tab jump for restoreTabPosition: BOOKSHELF maps to tab 0, FREE_TITLES to tab 1,
         * SEARCH to tab 4, and NONE means nothing is pending.
         */
        private enum class Destination {
            NONE,
            BOOKSHELF,
            FREE_TITLES,
            SEARCH
        }
    }
}
