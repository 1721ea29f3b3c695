/*
 * Runs a full-screen reader screen whose behaviour comes from Intent extras and is handed to a
 * headless state fragment that it finds by the tag "stateFragment". onCreate, or onNewIntent for a
 * reused instance, builds or restores the shared DataFactory, HeaderCache and serializable
 * listeners. It then installs a LaunchFragment and starts with the action bar and bottom bar
 * hidden. Back, key and menu events let the state fragment consume them before the activity's own
 * handling runs, and dialog callbacks are forwarded to it. The action bar and bottom bar are shown
 * and hidden together; the bottom bar is pushed off-screen by a negative bottom margin, after an
 * optional alpha fade.
 */
package jp.co.brirovia.android.nextviewer.core

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import app.bitmapfont.DataFactory
import app.comic.reader.BaseViewerFragment
import app.comic.reader.LaunchFragment
import app.config.ActivityTracker
import app.config.AnimationEndListener
import app.config.AppPrefs
import app.dialog3.ErrorDialogFragment
import app.dialog3.LicenseDialogFragment
import app.dialog3.ProgressDialogFragment
import app.dialog3.QuitConfirmDialogFragment
import app.request.CustomMenuListener
import app.request.DataListener
import app.request.ExtraEventListener
import app.request.PlaybackMode
import app.request.ResString
import app.request.ViewerDrawables
import app.request.ViewerIds
import app.request.ViewerLayouts
import app.touch.HeaderCache
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

class Viewer : BaseActivity(), ErrorDialogFragment.ErrorActionListener, QuitConfirmDialogFragment.QuitConfirmDialogListener, ProgressDialogFragment.ProgressCancelListener, ConfigEventListener.ConfigProvider {

    /**
     * Bundle keys under which onSaveInstanceState stores the shared objects and onCreate reads
     * them back; both sides must use the same strings.
     */
    private val dataFactoryKey = "key_dataFactory"
    private val contentManagerKey = "key_contentManager"
    private val operationTypeKey = "key_operationType"
    private val extraEventListenerKey = "key_extraEventListener"
    private val configEventListenerKey = "key_configEventListener"
    private val userParamKey = "key_userParam"

    /**
     * Built fresh in onCreate and onNewIntent; onSaveInstanceState locks on it and dereferences it
     * with !!, so it must be non-null by the time state is saved.
     */
    var dataFactory: DataFactory? = null
    var contentManager: HeaderCache? = null
        private set

    /**
     * Held from onCreateOptionsMenu so refreshOptionsMenu can rebuild the items later; until the
     * menu is created, refreshing does nothing.
     */
    private var menu: Menu? = null
    private var operationType: Int = 0
    /**
     * Set on each ACTION_DOWN while the action bar is visible and read on the following ACTION_UP,
     * so a toggle happens only when the press began outside the bottom bar.
     */
    private var outsideTouchPending: Boolean = false
    var extraEventListener: ExtraEventListener? = null
        private set
    private var configEventListener: ConfigEventListener? = null
    var userParameter: Serializable? = null
    /**
     * Decoded from the "param_download_type" ordinal in onCreate and onNewIntent; it is not saved
     * in the bundle but re-read from the Intent on every creation.
     */
    var downloadType: PlaybackMode = PlaybackMode.NONE
        private set

    val contentTitle: String?
        get() = intent?.getStringExtra("param_content_title")

    /**
     * Falls back to "0" when the extra is missing or the intent is null.
     */
    val contentType: String
        get() = intent?.getStringExtra("param_content_type") ?: "0"

    val viewMode: String?
        get() = intent?.getStringExtra("param_view_mode")

    val obfuscatedId: String?
        get() = intent?.getStringExtra("param_obfuid")

    val currentOperationType: Int
        get() = AppPrefs.getOperationType(this)

    /**
     * The as? cast checks only that the extra is a Class, so the End bound is not checked at
     * runtime.
     */
    val endClass: Class<out End>?
        get() {
            return intent?.getSerializableExtra("param_end_class") as? Class<out End>
        }

    val isSkipBookmark: Boolean
        get() = intent?.getBooleanExtra("param_skip_bookmark", false) ?: false

    /**
     * Defaults to 1 when no "start_page" extra is present.
     */
    val startPage: Int
        get() = intent?.getIntExtra("start_page", 1) ?: 1

    /**
     * Looked up on each access, so after replaceStateFragment it reflects the new fragment only
     * once the transaction has executed.
     */
    val stateFragment: BaseViewerFragment?
        get() = supportFragmentManager.findFragmentByTag("stateFragment") as? BaseViewerFragment

    /**
     * Always read from the Intent; updateTicket passes a new value to the HeaderCache and does not
     * change what this returns.
     */
    val ticket: String
        get() = intent?.getStringExtra("param_ticket") ?: ""

    val uniqueId: String?
        get() = intent?.getStringExtra("param_unique_id")

    val isWebtoon: Boolean
        get() = intent?.getBooleanExtra("param_webtoon_flg", false) ?: false

    override fun getConfigEventListener(): ConfigEventListener? {
        return configEventListener
    }

    /**
     * Forwards the listener extras from this Intent and the current HeaderCache to the settings
     * screen, so that screen works with the same listeners the viewer uses.
     */
    private fun openDataSettings() {
        val settingsIntent = Intent(this, DataSettingActivity::class.java)
        settingsIntent.putExtra(
            "param_nextviewer_listener",
            intent.getSerializableExtra("param_nextviewer_listener")
        )
        settingsIntent.putExtra("param_content_manager", contentManager)
        val finalIntent = settingsIntent.putExtra(
            "param_config_event_listener",
            intent.getSerializableExtra("param_config_event_listener")
        )
        startActivity(finalIntent)
    }

    /**
     * Flips between "auto" and a fixed orientation taken from the current configuration: from
     * "auto" in portrait it stores "portraitFixed", in landscape "landscapeFixed"; any other
     * stored value, including null, goes back to "auto".
     */
    private fun toggleScreenRotation() {
        val orientationKey = "config_screen_rotation"
        val current = AppPrefs.getScreenOrientation(this)
        var next = "auto"
        val messageId: String
        if (current == "auto") {
            next = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "portraitFixed" else "landscapeFixed"
            messageId = resources.getString(ResString.ROTATION_OFF_MSG)
        } else {
            messageId = resources.getString(ResString.ROTATION_ON_MSG)
        }
        AppPrefs.setScreenOrientationValue(this, next)
        ActivityTracker.notifyChanged(this)
        val listener = configEventListener
        // The listener is given the value that was stored before the change, and is skipped when
        // there was none.
        if (listener != null && current != null) {
            listener.onStringSetting(this, orientationKey, current)
        }
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show()
        // Rebuilding the menu swaps the rotation item between its on and off title and icon to
        // match the new setting.
        refreshOptionsMenu()
    }

    /**
     * Shows the action bar, marks its custom button selected, reveals the bottom bar, and lets the
     * state fragment and extra listener react; hideActionBar repeats the bar, fragment and overlay
     * steps for the hidden state.
     */
    fun showActionBar(animate: Boolean) {
        val supportActionBar = getSupportActionBar()
        if (supportActionBar != null) {
            supportActionBar.show()
            val customView = supportActionBar.getCustomView()
            if (customView != null) {
                val view = customView.findViewById<View>(ViewerIds.ACTION_BAR_BUTTON)
                if (view != null) {
                    view.isSelected = true
                }
            }
        }
        setBottomBarVisible(true, animate)
        stateFragment?.onProgressVisibilityChanged(animate)
        extraEventListener?.updateOverlay(this, true)
    }

    /**
     * The task dismisses the loading spinner and then opens the Tutorial screen; if dismissing
     * throws IllegalStateException, the tutorial is not started.
     */
    fun showTutorial() {
        extraEventListener?.updateTipState(this, true)
        val task = object : TimerTask() {
            override fun run() {
                try {
                    ProgressDialogFragment.dismissByTag(supportFragmentManager)
                } catch (e: IllegalStateException) {
                    return
                }

                startActivity(Intent(this@Viewer, Tutorial::class.java))
            }
        }

        // When the bars are showing they are hidden with animation first, and the spinner covers a
        // 250 ms wait before the tutorial opens; otherwise the task runs at once on the calling
        // thread.
        val supportActionBar = getSupportActionBar()
        if (supportActionBar?.isShowing == true) {
            hideActionBar(true)
            ProgressDialogFragment.showSimpleSpinnerWithDefaultTag(supportFragmentManager, ResString.LOADING_MSG, false)
            // Timer(false) runs the task on a non-daemon background thread after the delay.
            Timer(false).schedule(task, 250.toLong())
        } else {
            task.run()
        }
    }

    /**
     * Removing the old fragment and adding the new one happen in one transaction; the fragment is
     * added with a tag but no container, so it has no place in the layout.
     */
    fun replaceStateFragment(state: BaseViewerFragment) {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = supportFragmentManager.findFragmentByTag("stateFragment")
        if (fragment != null) {
            transaction.remove(fragment)
        }
        transaction.add(state, "stateFragment")
        // commit() is asynchronous, so code that runs right after this still sees the previous
        // fragment through stateFragment.
        transaction.commit()
    }

    fun toggleActionBar(animate: Boolean) {
        if (getSupportActionBar()?.isShowing == true) {
            hideActionBar(animate)
        } else {
            showActionBar(animate)
        }
    }

    /**
     * When the bar has not been measured yet, the display's x size is used as the offset instead
     * of a zero height.
     */
    fun setBottomBarVisible(visible: Boolean, animate: Boolean) {
        val view = findViewById<View>(ViewerIds.BOTTOM_BAR)
        if (view != null) {
            val height: Int
            if (view.height > 0) {
                height = view.height
            } else {
                val point = Point()
                windowManager.defaultDisplay.getSize(point)
                height = point.x
            }
            // The margin change is wrapped in a Runnable so the animated path can apply it after
            // the fade ends, while the plain path applies it at once.
            val postRunnable = Runnable { adjustBottomMargin(view, visible, height) }
            if (animate) {
                val animation: AlphaAnimation
                if (visible) {
                    animation = AlphaAnimation(0.0f, 1.0f)
                } else {
                    animation = AlphaAnimation(1.0f, 0.0f)
                }
                animation.setDuration(100L)
                // Fill-after keeps the final alpha until applyFadeAnimation clears the animation
                // at its end.
                animation.setFillAfter(true)
                val fadeAnimation = animation
                // Posting with a zero delay runs the fade from the view's message queue after the
                // current work, not inside this call.
                view.getHandler().postDelayed({applyFadeAnimation(view, fadeAnimation, postRunnable) }, 0.toLong())
            } else {
                postRunnable.run()
                view.requestLayout()
            }
        }
    }

    /**
     * Removing group 0 drops every item addMenuItems created, including the overflow submenu and
     * the custom items, since MENU_GROUP is also 0, before they are added again in the current
     * state.
     */
    fun refreshOptionsMenu() {
        val m = menu
        if (m != null) {
            m.removeGroup(0)
            addMenuItems(m)
        }
    }

    fun updateTicket(newTicket: String) {
        contentManager?.setTag(newTicket)
        stateFragment?.onDataReady()
    }

    /**
     * Items share group 0 so refreshOptionsMenu can clear them together; the order values place
     * tutorial, overflow, settings, custom items, rotation and about in that sequence.
     */
    protected fun addMenuItems(menu: Menu) {
        val groupId = 0
        menu.add(groupId, MENU_TUTORIAL, 0, resources.getString(ResString.TUTORIAL_MENU))
            .setIcon(ViewerDrawables.ICON_TUTORIAL)

        val serializableExtra =
            intent.getSerializableExtra("param_custom_menu_listener") as? CustomMenuListener
        val list = serializableExtra?.getMenuItems(this) ?: ArrayList<CustomMenuListener.CustomMenuItem>()

        var targetMenu = menu
        // On devices with a hardware menu key the remaining items go into an overflow submenu;
        // otherwise they are added directly to the top-level menu.
        if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
            targetMenu = menu.addSubMenu(groupId, MENU_OVERFLOW, 2, resources.getString(ResString.OVERFLOW_MENU))
                .setIcon(ViewerDrawables.ICON_OVERFLOW)
        }

        targetMenu.add(groupId, MENU_SETTINGS, 3, resources.getString(ResString.SETTINGS_MENU))
            .setIcon(ViewerDrawables.ICON_SETTINGS)

        for (item in list) {
            targetMenu.add(MENU_GROUP, item.id, 4, item.title)
                .setIcon(item.icon)
        }

        // The item offers the action the toggle would perform: with "auto" stored it shows the
        // turn-off title and icon, otherwise the turn-on ones.
        if (AppPrefs.getScreenOrientation(this) == "auto") {
            targetMenu.add(MENU_GROUP, MENU_ROTATION, 5, resources.getString(ResString.ROTATION_OFF_MENU))
                .setIcon(ViewerDrawables.ICON_ROTATION_OFF)
        } else {
            targetMenu.add(MENU_GROUP, MENU_ROTATION, 5, resources.getString(ResString.ROTATION_ON_MENU))
                .setIcon(ViewerDrawables.ICON_ROTATION_ON)
        }

        targetMenu.add(MENU_GROUP, MENU_ABOUT, 9, resources.getString(ResString.ABOUT_MENU))
            .setIcon(ViewerDrawables.ICON_ABOUT)

        // Only top-level items are visited, so items placed in the overflow submenu keep their
        // defaults; at this level the tutorial and overflow entries always show in the bar and all
        // others go to the overflow.
        val size = menu.size()
        for (i in 0..<size) {
            val menuItem = menu.getItem(i)
            if (menuItem.itemId == MENU_OVERFLOW || menuItem.itemId == MENU_TUTORIAL) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            } else {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
        // The state fragment receives both the root menu and the menu the items went into; the two
        // differ only when the submenu was created.
        stateFragment?.onMenuSetup(menu, targetMenu)
    }

    /**
     * The state fragment may consume Back; only when it does not does the activity's default
     * handling run.
     */
    override fun onBackPressed() {
        if (stateFragment?.handlesBack() == true) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Window changes are made before super.onCreate and setContentView: on Android 11 and later
     * the status bars are hidden through the insets controller and come back briefly on swipe,
     * while older versions use the fullscreen window flag.
     */
    override fun onCreate(bundle: Bundle?) {
        requestWindowFeatureCompat(9)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsController = window.decorView.windowInsetsController
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars())
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            }
        } else {
            val win = getWindow()
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        super.onCreate(bundle)
        setContentView(ViewerLayouts.VIEWER)

        // A non-null bundle means recreation, so objects are restored from saved state; otherwise
        // they are created fresh or taken from Intent extras.
        if (bundle != null) {
            dataFactory = bundle.getSerializable(dataFactoryKey) as? DataFactory
            contentManager = bundle.getSerializable(contentManagerKey) as? HeaderCache
            operationType = bundle.getInt(operationTypeKey)
            extraEventListener = bundle.getSerializable(extraEventListenerKey) as? ExtraEventListener
            configEventListener = bundle.getSerializable(configEventListenerKey) as? ConfigEventListener
            userParameter = bundle.getSerializable(userParamKey)
        } else {
            dataFactory = DataFactory()
            dataFactory!!.setDataListener(intent?.getSerializableExtra("param_data_listener") as? DataListener)
            contentManager = HeaderCache()
            // The operation type is copied from preferences at start and again in onPause.
            operationType = currentOperationType
            extraEventListener = intent.getSerializableExtra("param_extra_event_listener") as? ExtraEventListener
            configEventListener = intent.getSerializableExtra("param_config_event_listener") as? ConfigEventListener
            userParameter = intent.getSerializableExtra("param_user_parameter")
        }

        // Worked example: a missing extra yields PlaybackMode.NONE.ordinal and so NONE; an ordinal
        // equal to STREAMING's gives STREAMING.
        val downloadTypeIndex = intent.getIntExtra(
            "param_download_type",
            PlaybackMode.NONE.ordinal
        )
        // The extra holds the ordinal of a PlaybackMode; any other value is rejected.
        downloadType =
            if (downloadTypeIndex == PlaybackMode.NONE.ordinal) {
                PlaybackMode.NONE
            } else if (downloadTypeIndex == PlaybackMode.STREAMING.ordinal) {
                PlaybackMode.STREAMING
            } else if (downloadTypeIndex == PlaybackMode.DOWNLOAD.ordinal) {
                PlaybackMode.DOWNLOAD
            } else if (downloadTypeIndex == PlaybackMode.SAMPLE.ordinal) {
                PlaybackMode.SAMPLE
            } else {
                throw IllegalStateException()
            }

        // Every start and every new Intent begins with a LaunchFragment as the state fragment.
        replaceStateFragment(LaunchFragment.create())

        // The page indicator fragment's view is hidden at start, and the bars are hidden without
        // animation, so the screen opens full-screen.
        val findFragmentById = supportFragmentManager.findFragmentById(ViewerIds.page_indicator)
        if (findFragmentById != null) {
            val fragmentView = findFragmentById.view
            fragmentView?.visibility = View.GONE
        }

        hideActionBar(false)
    }


    /**
     * The menu reference is stored after the items are added, so refreshOptionsMenu can work on it
     * later.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addMenuItems(menu)
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Key presses and releases go to the state fragment first; a true result consumes them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (stateFragment?.handleKeyDown(keyCode, event) == true) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (stateFragment?.handleKeyUp(keyCode, event) == true) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        getConfigEventListener()
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Reuses this instance for new content: the content frame is emptied and the new Intent is
     * stored so the intent-based getters read it, then everything is rebuilt as on a fresh start,
     * ignoring earlier state.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val bookView = findViewById<View>(ViewerIds.CONTENT_FRAME) as? FrameLayout
        bookView?.removeAllViews()
        this.setIntent(intent)

        this.dataFactory = DataFactory()
        this.dataFactory!!.setDataListener(intent?.getSerializableExtra("param_data_listener") as? DataListener)
        contentManager = HeaderCache()
        operationType = currentOperationType
        extraEventListener = intent?.getSerializableExtra("param_extra_event_listener") as? ExtraEventListener
        configEventListener = intent?.getSerializableExtra("param_config_event_listener") as? ConfigEventListener
        userParameter = intent?.getSerializableExtra("param_user_parameter")

        val downloadTypeIndex = intent?.getIntExtra(
            "param_download_type",
            PlaybackMode.NONE.ordinal)
        // Same decoding as in onCreate, with null checks because the Intent may be null; a null
        // Intent gives a null index, which matches none of the modes and reaches the exception.
        downloadType =
            if (downloadTypeIndex == PlaybackMode.NONE.ordinal) {
                PlaybackMode.NONE
            } else {
                if (downloadTypeIndex == null || downloadTypeIndex != PlaybackMode.STREAMING.ordinal) {
                    if (downloadTypeIndex == null || downloadTypeIndex != PlaybackMode.DOWNLOAD.ordinal) {
                        if (downloadTypeIndex != null && downloadTypeIndex == PlaybackMode.SAMPLE.ordinal) {
                            PlaybackMode.SAMPLE
                        } else {
                            throw IllegalStateException()
                        }
                    } else {
                        PlaybackMode.DOWNLOAD
                    }
                } else {
                    PlaybackMode.STREAMING
                }
            }
        replaceStateFragment(LaunchFragment.create())
        val findFragmentById = supportFragmentManager.findFragmentById(ViewerIds.page_indicator)
        if (findFragmentById != null) {
            val fragmentView = findFragmentById.view
            fragmentView?.visibility = View.GONE
        }

        hideActionBar(false)
    }

    /**
     * The base class and then the state fragment get the first chance; only unhandled selections
     * reach the activity's own ids.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (super.onOptionsItemSelected(item)) {
            return true
        } else if (stateFragment?.onOptionsItemSelected(item) == true) {
            return true
        }
        val id = item.itemId
        if (id == MENU_SETTINGS) {
            openDataSettings()
        } else if (id == MENU_TUTORIAL) {
            showTutorial()
        } else if (id == MENU_ABOUT) {
            showAboutDialog()
        } else if (id == MENU_ROTATION) {
            toggleScreenRotation()
        } else if (id != MENU_OVERFLOW) {
            val listener = intent.getSerializableExtra("param_custom_menu_listener") as? CustomMenuListener ?: return false
            listener.onMenuItemSelected(this, item.itemId)
        }
        return true
    }

    /**
     * Snapshots the operation type from preferences each time the screen pauses.
     */
    override fun onPause() {
        super.onPause()
        operationType = currentOperationType
    }

    override fun onPostResume() {
        super.onPostResume()
        stateFragment?.onResumeHook()
    }

    /**
     * The DataFactory is serialized while holding its lock, so code that also synchronizes on it
     * cannot change it during the write.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        synchronized(this.dataFactory!!) {
            outState.putSerializable(dataFactoryKey, this.dataFactory)
        }
        outState.putSerializable(contentManagerKey, contentManager)
        // The value is read from preferences at save time rather than from the field.
        outState.putInt(operationTypeKey, currentOperationType)
        // Listeners and the user parameter are written only when present; on restore an absent key
        // comes back as null.
        val extraListener = extraEventListener
        if (extraListener != null) {
            outState.putSerializable(extraEventListenerKey, extraListener as Serializable)
        }
        val configListener = configEventListener
        if (configListener != null) {
            outState.putSerializable(configEventListenerKey, configListener as Serializable)
        }
        val serializable = userParameter
        if (serializable != null) {
            outState.putSerializable(userParamKey, serializable)
        }
    }

    /**
     * While the action bar is visible every touch is consumed here, so the state fragment receives
     * touches only when the bars are hidden and the base class did not handle them.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }

        // While the action bar is shown, a tap outside the bottom bar hides it.
        if (this.supportActionBar?.isShowing == true) {
            // Masking with 255 strips the pointer index bits: a second finger going down reports
            // 0x105, which masks to 5 (ACTION_POINTER_DOWN), not ACTION_DOWN.
            val action = event.action and 255
            if (action == MotionEvent.ACTION_DOWN) {
                val view = findViewById<View>(ViewerIds.BOTTOM_BAR)
                val rect = Rect()
                if (view != null) {
                    view.getGlobalVisibleRect(rect)
                }
                // Worked example: with the bottom bar spanning y 1800 to 1920, a press at y 900
                // sets the flag and the release hides the bars, while a press at y 1850 clears it;
                // if the bar is missing the rect stays empty and every press counts as outside.
                outsideTouchPending = !rect.contains(event.x.toInt(), event.y.toInt())
            } else if (action == MotionEvent.ACTION_UP && outsideTouchPending) {
                this.toggleActionBar(true)
            }
            return true
        }
        if (super.onTouchEvent(event)) {
            return true
        }
        return this.stateFragment?.handleTouch(event) ?: false
    }

    /**
     * Hides the action bar along with the bottom bar and informs the state fragment and overlay
     * listener; toggleActionBar and onTouchEvent rely on both bars changing together.
     */
    fun hideActionBar(animate: Boolean) {
        supportActionBar?.hide()
        this.setBottomBarVisible(false, animate)
        stateFragment?.onLoadingChanged(animate)
        extraEventListener?.updateOverlay(this, false)

    }

    /**
     * Callbacks from the error, progress and quit dialogs are passed to the current state
     * fragment, which decides the next step.
     */
    override fun onActionSelected(type: ErrorDialogFragment.ErrorAction) {
        stateFragment?.onErrorAction(type)
    }

    override fun onProgressCancel() {
        stateFragment?.onExitRequested()
    }

    override fun onQuitCanceled(value: Any?) {
        stateFragment?.onConfirmed(value)
    }

    override fun onQuitConfirmed(value: Any?) {
        stateFragment?.onDeclined(value)
    }

    /**
     * The icon resource id comes from the "param_icon" extra and is 0 when the extra is absent.
     */
    private fun showAboutDialog() {
        val iconResId = intent.getIntExtra("param_icon", 0)

        val dialog = LicenseDialogFragment.newInstance(iconResId)
        dialog.show(supportFragmentManager, "aboutDialog")
    }

    /**
     * Menu ids and values are shared with other classes through the getters below; MENU_GROUP is
     * the group that refreshOptionsMenu clears.
     */
    companion object {
        private const val NO_DELAY = 0
        private const val MENU_GROUP = 0
        private const val REQUEST_CODE = 201
        private const val MENU_ROTATION = 1
        private const val MENU_SETTINGS = 4
        private const val MENU_OVERFLOW = 5
        private const val MENU_TUTORIAL = 7
        private const val MENU_ABOUT = 8
        private const val ANIMATION_DURATION = 100

        fun getMenuGroupId(): Int {
            return MENU_GROUP
        }

        fun getMenuAboutId(): Int {
            return MENU_ABOUT
        }

        fun getMenuTutorialId(): Int {
            return MENU_TUTORIAL
        }

        fun getMenuSettingsId(): Int {
            return MENU_SETTINGS
        }

        fun getRequestCode(): Int {
            return REQUEST_CODE
        }

        fun getNoDelay(): Int {
            return NO_DELAY
        }

        fun getAnimationDuration(): Int {
            return ANIMATION_DURATION
        }

        /**
         * Moves the bar only when its margin is not already in the target state. Worked example
         * with height 120: hiding at margin 0 sets -120, showing at -120 sets 0, and hiding again
         * at -120 leaves it unchanged. The view's layout params must be
         * RelativeLayout.LayoutParams, or the cast throws.
         */
        private fun adjustBottomMargin(view: View, visible: Boolean, height: Int) {
            val params = view.layoutParams as RelativeLayout.LayoutParams
            if (visible && params.bottomMargin < 0) {
                params.bottomMargin = 0
            } else if (!visible && params.bottomMargin == 0) {
                params.bottomMargin = -height
            }
            view.layoutParams = params
        }

        /**
         * The margin is reset to 0 first so the bar stays on screen for the whole fade, whether it
         * is fading in or out; when the fade ends the animation is cleared and the deferred margin
         * change either moves the bar off-screen or keeps it in place.
         */
        private fun applyFadeAnimation(
            view: View,
            translate: AlphaAnimation,
            adjustLayout: Runnable
        ) {
            val params = view.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = 0
            view.layoutParams = params
            view.requestLayout()
            view.startAnimation(translate)
            translate.setAnimationListener(object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    view.clearAnimation()
                    adjustLayout.run()
                }
            })
        }

    }
}
