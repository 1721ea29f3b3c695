/*
 * Drives an abstract comic page viewer: it restores the reading position, sets up the seek bar and
 * toolbar for the reading direction found in the content index, and downloads scenes through a
 * `FileCache` held in `ticket`. Subclasses draw pages and move between them through the abstract
 * methods; this class calls `moveToDirection` from volume keys, bookmark and scene-list jumps,
 * streaming success and the auto-play timer. Ordered downloads run one at a time in `currentTask`,
 * while streaming and single-scene fetches use `IndexedDownloadTask`; their callbacks update those
 * fields and the retry and error flow. `onCreate` resets the shared state. `onPause` cancels every
 * task, runnable and the ticket, and `onResume` rebuilds the ticket and resumes downloading.
 */
package app.comic.reader

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.Transformation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.async.DownloadCallback
import app.async.IndexedCallback
import app.async.IndexedDownloadTask
import app.async.OrderedDownloadTask
import app.bitmapfont.Page
import app.bookmark.BookmarkStoreProvider
import app.config.AnimationEndListener
import app.config.AppError
import app.config.AppPrefs
import app.config.PatternViewHelper
import app.config.ViewerUtil
import app.dialog3.BookmarkDialogFragment
import app.dialog3.ErrorDialogFragment
import app.dialog3.PreventPeepingDialog
import app.dialog3.ProgressDialogFragment
import app.request.CaptureCallback
import app.request.EsVersion
import app.request.R
import app.request.ResourceIds
import files.FileCache
import gesture.GestureDispatcher
import gesture.StrokeDetector
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask
import jp.co.brirovia.android.nextviewer.core.End
import jp.co.brirovia.android.nextviewer.core.TutorialPopup
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.co.brirovia.android.nextviewer.core.fragment.PageIndicatorFragment
import jp.co.brirovia.android.nextviewer.core.widget.ReversedSeekBar

/**
 * Of the `GestureDispatcher` callbacks implemented here, only stroke updates, single taps and
 * pinch moves act; the rest are empty so subclasses can override them.
 */
abstract class ViewerFragment : BaseViewerFragment(), BookmarkDialogFragment.BookmarkDialogListener, PreventPeepingDialog.PatternDialogListener, GestureDispatcher.GestureEventListener {

    companion object {
        // request codes for endActivity
        private const val REQUEST_CODE_END = 0

        // option menu items
        private const val MENU_BOOKMARK = Menu.FIRST + 2
        /**
         * Menu item ids are offsets from `Menu.FIRST`. `onMenuSetup` adds them, and
         * `onOptionsItemSelected` sends `MENU_TOGGLE` to `togglePreventPeeping` and
         * `MENU_PREVENT_PEEPING` to `startPeepingCapture`.
         */
        private const val MENU_TOGGLE = Menu.FIRST + 31
        private const val MENU_PREVENT_PEEPING = Menu.FIRST + 32

        // Saved instance state keys
        private const val KEY_SCENE_NO = "key_sceneNo"
        private const val KEY_STEP_NO = "key_stepNo"
        private const val KEY_END_PARAM = "key_endParam"
        private const val KEY_SHOW_ACTION_BAR_ON_START = "key_showActionBarOnStart"
        /**
         * Holds the `AutoPlayController` state enum captured in `onPause`; `onCreate` reads it
         * back into `autoPlayState`.
         */
        private const val KEY_AUTOPLAY_STATUS = "key_isAutoplayStatus"
        /**
         * The retry map is stored only when it casts to `Serializable`; otherwise null is stored
         * and `onCreate` restores no retry.
         */
        private const val KEY_ERROR_RETRY_PARAM = "key_errorRetryParam"
        private const val KEY_BOOKMARKED_SCENE_NO = "key_bookmarkedSceneNo"

        /**
         * Exposes the request code that `openEndScreen` passes to `startActivityForResult` and
         * that `onActivityResult` matches.
         */
        fun requestCodeEnd(): Int = REQUEST_CODE_END
    }

    /**
     * Created by `createTicket` and dropped by `releaseTicket` in `onPause`. `startStreaming` and
     * `downloadSingleScene` do nothing while it is null, and `downloadScene` stops once it reports
     * `isComplete`.
     */
    private var ticket: FileCache? = null

    /**
     * The ordered download that `downloadScene` started. While it is non-null, further
     * `downloadScene` calls return at once. The task's own `onStart`, `onSuccess` and `onError`
     * callbacks clear it, and so does `cancelCurrentTask`.
     */
    private var currentTask: OrderedDownloadTask? = null

    /**
     * Non-null while a streaming download runs, which blocks a second `startStreaming`. It is
     * cleared by `stopStreaming` or by the task's `onError`.
     */
    protected var streamingTask: IndexedDownloadTask? = null
    /**
     * Single-scene download from `downloadSingleScene`. Non-null blocks another one; it is cleared
     * by `cancelDownloadTask` or `setDownloadTask(null)`.
     */
    private var downloadTask: IndexedDownloadTask? = null

    /**
     * Runnables posted on `handler` are kept in fields so `onPause` can remove them before they
     * fire on a paused fragment. `saveProgress` cancels `delayedRunnable` and marks the read
     * tutorial as shown. `onDataReady` runs `successCallbackRunnable`. `expiryRunnable` reports an
     * expired ticket after 5 s.
     */
    internal var deferredRunnable: Runnable? = null
    private var hideIndicatorRunnable: Runnable? = null
    internal var delayedRunnable: Runnable? = null
    private var successCallbackRunnable: Runnable? = null
    private var expiryRunnable: Runnable? = null

    /**
     * The pending show of the scene chosen on the seek bar (SeekBarProgressHandler).
     */
    internal var seekRunnable: Runnable? = null

    /**
     * Counts `saveProgress` calls since `onCreate`. Exactly at 6, the toolbar tutorial is
     * scheduled if it has not been shown yet.
     */
    private var toolbarHintCounter = 0
    /**
     * Number of further `saveProgress` calls before the hint popup is hidden: 2 after the loupe
     * hint, 5 after the guri-guri hint, and 0 means no countdown.
     */
    private var hintCountdown = 0
    /**
     * Which hint popup `onProgressVisibilityChanged` hid: 0 none, 1 loupe, 2 guri-guri.
     * `onLoadingChanged` shows it again and resets the value to 0.
     */
    private var pendingTutorial = 0
    /**
     * Limits each hint to once per fragment instance, on top of the at-most-3 count kept in
     * preferences.
     */
    private var loupeHintShown = false
    private var guriguriHintShown = false

    /**
     * Set only on network errors. Its "type" is "allDownload" with "sceneNo", or "streaming" with
     * "direction" and "sceneNoList". `onErrorAction` replays it on RETRY and then clears it.
     */
    private var retryParams: Map<String, Any>? = null

    /**
     * `Handler()` binds to the looper of the thread that constructs the fragment. Every posted
     * runnable here, and the removals in `onPause`, go through this one handler.
     */
    internal val handler = Handler()

    /**
     * Computed on first access from the device configuration. A missing activity, service or info
     * falls back to 0x20000, so the value becomes `VERSION_2_0`.
     */
    protected val glVersion: EsVersion by lazy {
        val activity = getViewer()

        val systemService = activity?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val info = systemService?.deviceConfigurationInfo

        val reqGlEsVersion = info?.reqGlEsVersion ?: 0x20000

        // Values at or above 0x20000 map to 2.0 and values at or above 0x10001 map to 1.1;
        // anything lower maps to 1.0.
        if (reqGlEsVersion >= 0x20000) {
            EsVersion.VERSION_2_0
        } else if (reqGlEsVersion >= 0x10001) {
            EsVersion.VERSION_1_1
        } else {
            EsVersion.VERSION_1_0
        }
    }

    // Auto play controller
    protected var autoPlayController: AutoPlayController? = null
        private set

    // Current scene number (start from 1)
    internal var currentSceneNo: Int = 1

    // Current step number in the scene
    protected var stepNo: Int = 0

    /**
     * -1 means no pending scene. Both `onCreate` and `onBookmarkAdded` reset it to -1.
     */
    protected var pendingSceneNo: Int = -1

    // Reading direction and the index entries after it
    private val languages = ArrayList<String>()

    /**
     * Picks which seek bar is shown and wired: `SeekBar` for true, `ReversedSeekBar` for false. It
     * also decides whether page positions are measured from the left (`progress * width`) or
     * mirrored (`(1 - progress) * width`).
     */
    private var isLeftToRight = false

    // True if a reading direction entry has been found in the index
    private var isRtlDetected: Boolean = false

    // Last scene number saved for bookmark
    private var lastSavedSceneNo: Int = 0

    /**
     * Controller state captured in `onPause` before the controller is stopped. `onResume` hands it
     * to `restoreState`, and `onSaveInstanceState` persists it.
     */
    private var autoPlayState: Serializable? = null

    // True if the action bar is shown on resume
    private var resumeAutoPlay = false

    /**
     * Built in `onCreate` with the current double-page mode; `isGestureActive` reads its zoom
     * state.
     */
    protected var gestureDispatcher: GestureDispatcher? = null
        private set

    /**
     * X offset where the page marker was last pinned. `updatePagePosition` starts its next
     * translate animation from it, so the marker slides rather than jumps.
     */
    private var pageOffset: Float = 0f
    /**
     * The page number's last applied left margin, used as the start value of its slide animation.
     */
    private var pageIndicatorLeftMargin: Int = 0

    /**
     * While true, volume keys do not turn pages. Subclasses set it through `setBusy`;
     * `onConfirmed` and `onDeclined` clear it.
     */
    private var busy = false
    private var turnLocked = false

    // True if force to become spread mode
    private val isSpreadMode: Boolean = false

    protected var rootLayout: FrameLayout? = null
    /**
     * Gates the page indicator fades in `onLoadingChanged` and `onProgressVisibilityChanged` and
     * the bottom margin adjustment in `onCreate`. Set through `setPageIndicatorEnabled`.
     */
    private var hasPageIndicator = false

    /**
     * Snapshot of the prevent-peeping preference taken when a capture starts. `onSettingsChanged`
     * toasts only when the preference now differs from it.
     */
    private var isDoublePage = false
    /**
     * Guards `openEndScreen` against opening the end screen twice. It is cleared in
     * `onActivityResult` and `onCreate`.
     */
    private var isEndActivityOpen2 = false
    /**
     * Cancelled with interruption and dropped in `onPause`.
     */
    private var loadTask: AsyncTask<Any, Any, Any>? = null
    /**
     * Ordered tasks started by `downloadScene`. Tasks that are no longer running are pruned each
     * time a new one is added.
     */
    private val downloadHistory = ArrayList<OrderedDownloadTask>()
    /**
     * Holds the uptime timestamps of the last four `checkGuriGuriHint` calls, oldest first.
     */
    private val xValueHistory: MutableList<Long> = ArrayList()

    /**
     * Show bookmark dialog
     */
    private fun showBookmarkDialog() {
        // Without a content manager no dialog is shown. The chosen position comes back through the
        // `BookmarkDialogListener` method `onBookmarkAdded`.
        val manager = getViewer()?.contentManager ?: return
        BookmarkDialogFragment.newInstance(
            manager,
            currentSceneNo,
            stepNo
        ).show(childFragmentManager, "bookmarkDialog")
    }

    /**
     * Remove listeners of thumb and buttons
     */
    private fun clearListeners() {
        // Only the seek bar that matches the reading direction is detached, because `onCreate`
        // attached a listener to that one alone.
        if (isLeftToRight) {
            getViewer()?.findViewById<SeekBar>(R.id.viewer_thumb)?.setOnSeekBarChangeListener(null)
        } else {
            getViewer()?.findViewById<ReversedSeekBar>(R.id.viewer_thumb_right_to_left)
                ?.setOnSeekBarChangeListener(null)
        }
        getViewer()?.findViewById<View>(R.id.viewer_autoplay_button)?.setOnClickListener(null)
        getViewer()?.findViewById<View>(R.id.viewer_toolbar)?.setOnClickListener(null)
        getViewer()?.findViewById<View>(R.id.viewer_direction_container)?.setOnClickListener(null)
        getViewer()?.findViewById<View>(R.id.viewer_ticket_ok_button)?.setOnClickListener(null)
        getViewer()?.findViewById<View>(R.id.loupe_button)?.setOnClickListener(null)
        getViewer()?.findViewById<View>(R.id.rotate_button)?.setOnClickListener(null)
    }

    /**
     * Capture the current page and show the prevent-peeping pattern dialog.
     * The prevent-peeping state at this moment is remembered.
     */
    private fun startPeepingCapture() {
        // The progress dialog stays up until the capture callback arrives. The callback switches
        // to the UI thread before it touches dialogs, since the fragment does not control which
        // thread delivers it.
        showProgressDialog(R.string.rendering, false)
        val act = getViewer()
        // Records the preference at capture time so `onSettingsChanged` can tell whether the
        // pattern dialog changed it.
        isDoublePage = if (act != null) AppPrefs.isPreventPeepingEnabled(act) else false
        requestTicket(
            CaptureCallback { image ->
                getViewer()?.runOnUiThread {
                    dismissProgressDialog()
                    getViewer()?.hideActionBar(true)
                    val dialog = PreventPeepingDialog.newInstance(image)
                    dialog.show(childFragmentManager, "preventPeepingPatternDialog")
                }
            }
        )
    }

    /**
     * Display tutorial loupe popup
     */
    private fun showTutorialOverlay(tutorial: TutorialType) {
        // Returns without effect when there is no popup view. For LOUPE only the loupe button is
        // visible and for GURIGURI only the rotate button; any other type hides both.
        val loupePopup = getViewer()?.findViewById<View>(R.id.loupe_popup) ?: return
        loupePopup.visibility = View.VISIBLE

        getViewer()?.findViewById<View>(R.id.loupe_button)?.visibility = if (tutorial == TutorialType.LOUPE) View.VISIBLE else View.GONE

        if (tutorial == TutorialType.GURIGURI) {
            getViewer()?.findViewById<View>(R.id.rotate_button)?.visibility = View.VISIBLE
        } else {
            getViewer()?.findViewById<View>(R.id.rotate_button)?.visibility = View.GONE
        }
        // One cycle lasts 3 s: fade in over 0–1000 ms, stay opaque until 2000 ms, then fade out by
        // 3000 ms. The end listener restarts the set, so it loops until `dismissLoupeHint`
        // detaches the listener.
        val anime1 = AlphaAnimation(0.0f, 1.0f)
        anime1.isFillEnabled = true
        anime1.fillBefore = true
        anime1.startOffset = 0
        anime1.duration = 1000

        val anime4 = AlphaAnimation(1.0f, 0.0f)
        anime4.isFillEnabled = true
        anime4.fillAfter = true
        anime4.startOffset = 2000
        anime4.duration = 1000

        val allAnime = AnimationSet(true)
        allAnime.addAnimation(anime1)
        allAnime.addAnimation(anime4)
        // Repeat until the popup is dismissed
        allAnime.setAnimationListener(
            object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    loupePopup.startAnimation(allAnime)
                }
            }
        )

        loupePopup.startAnimation(allAnime)
    }

    /**
     * Call popup activity for tutorial
     * @param tutorial Tutorial type
     */
    internal fun scheduleTutorialPopup(tutorial: TutorialType) {
        // Runs on the `Timer` thread 500 ms after the spinner is shown. If dismissing the spinner
        // throws `IllegalStateException`, the popup activity is not started.
        val timerTask = object : TimerTask() {
            override fun run() {
                try {
                    ProgressDialogFragment.dismissByTag(
                        childFragmentManager
                    )
                } catch (e: IllegalStateException) {
                    return
                }
                val intent = Intent(context, TutorialPopup::class.java)
                // The enum's `popupType` tells `TutorialPopup` which tutorial to display.
                startActivity(intent.putExtra(TutorialPopup.popupTypeKey(), tutorial.popupType))
            }
        }
        ProgressDialogFragment.showSimpleSpinnerWithDefaultTag(
            childFragmentManager,
            R.string.preparing,
            false
        )
        // `Timer(false)` creates a non-daemon thread dedicated to this single delayed task. The
        // loupe hint is dismissed right away, without waiting for the delay.
        val timer = Timer(false)
        timer.schedule(timerTask, 500L)

        dismissLoupeHint()
    }

    /**
     * Start or stop auto-play
     */
    private fun toggleAutoPlay() {
        // `isAutoPlayRunning` counts SUSPENDED as running, so toggling from a paused state stops
        // auto-play instead of starting it.
        if (isAutoPlayRunning()) {
            Toast.makeText(getViewer(), R.string.autoplay_stopped, Toast.LENGTH_SHORT).show()
            autoPlayController?.stop()
            updateToolbarState()
        } else {
            Toast.makeText(getViewer(), R.string.autoplay_started, Toast.LENGTH_SHORT).show()
            autoPlayController?.start()
            getViewer()?.toggleActionBar(true)
        }
    }

    /**
     * Switch peeping prevention state to on/off
     */
    private fun togglePreventPeeping() {
        // `visible` is the new enabled state: the preference is flipped, then the cover view is
        // re-applied from it. The options menu is refreshed even when the activity is gone.
        val act = getViewer()
        if (act != null) {
            val visible = !AppPrefs.isPreventPeepingEnabled(act)
            AppPrefs.setPreventPeepingEnabled(act, visible)
            updatePatternView()
            Toast.makeText(getViewer(), if (visible) R.string.two_page_mode else R.string.one_page_mode, Toast.LENGTH_SHORT).show()
        }
        getViewer()?.refreshOptionsMenu()
    }

    /**
     * Save the page mode and leave the page mode selection
     * @param isBackward passed on to the extra event listener
     */
    private fun closeViewer(isBackward: Boolean) {
        // Stores 1 for double-page mode and 2 otherwise. Saving `currentSceneNo` with `setVersion`
        // lets the next viewer fragment start there, because `onCreate` reads `manager.version` on
        // a fresh start.
        context?.let {
            AppPrefs.setReadingDirection(it, if (isDoublePageMode()) 1 else 2)
        }
        hideReadingDirectionIndicator(true)
        setToolbarVisible(false, false)
        dismissLoupeHint()
        // Writes the position before the state fragment is replaced, so the replacement sees the
        // current scene.
        getViewer()?.contentManager?.setVersion(currentSceneNo)
        getViewer()?.replaceStateFragment(ViewerRouterFragment.newInstance())
        getViewer()?.extraEventListener?.logOrientation(getViewer()!!, isBackward)
    }

    /**
     * Show or hide page number indicator
     * @param shouldShow true to display, false to hide
     * @param isAnimationEnabled true if animation could be used
     */
    private fun animatePageIndicator(shouldShow: Boolean, isAnimationEnabled: Boolean) {
        // Does nothing when the page indicator view is absent. The visibility change waits for the
        // animation end, and `fillAfter` keeps the final alpha in the meantime.
        val container = getViewer()?.findViewById<View>(R.id.page_indicator) ?: return
        val fadeAnim = if (shouldShow) {
            AlphaAnimation(0.0f, 1.0f)
        } else {
            AlphaAnimation(1.0f, 0.0f)
        }
        // A duration of 0 applies the change at once but still goes through the same listener
        // path.
        fadeAnim.duration = if (isAnimationEnabled) Viewer.getAnimationDuration().toLong() else 0L
        fadeAnim.fillAfter = true
        fadeAnim.setAnimationListener(
            object : AnimationEndListener() {
                override fun onAnimationEnd(animation: Animation) {
                    container.visibility = if (shouldShow) View.VISIBLE else View.INVISIBLE
                }
            }
        )
        // Posted on `handler` after `Viewer.getNoDelay()`. The layout request runs before the
        // animation starts, so the fade is applied to the current layout.
        handler.postDelayed(
            {
                container.requestLayout()
                container.startAnimation(fadeAnim)
            },
            Viewer.getNoDelay().toLong()
        )
    }

    /**
     * Hide reading direction indicator (using either animation or not)
     * @param withoutAnimation true if not using animation
     */
    protected fun hideReadingDirectionIndicator(withoutAnimation: Boolean = false) {
        // Removes any pending auto-hide first, so a runnable queued by `onResume` cannot run again
        // after this call.
        hideIndicatorRunnable?.let { handler.removeCallbacks(it) }
        hideIndicatorRunnable = null
        if (withoutAnimation) {
            getViewer()?.findViewById<View>(R.id.viewer_direction_container)?.visibility = View.GONE
        } else {
            // If the indicator is already GONE, nothing is animated. Otherwise a 200 ms fade-out
            // ends by calling this method again with `withoutAnimation = true`, which sets GONE.
            val view = getViewer()?.findViewById<View>(R.id.viewer_direction_container) ?: return
            if (view.visibility == View.GONE) { return }
            val anime = AlphaAnimation(1.0f, 0.0f)
            anime.duration = 200
            anime.fillBefore = true
            anime.fillAfter = true
            anime.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    hideReadingDirectionIndicator(
                        withoutAnimation = true,
                    )
                }
            })
            view.startAnimation(anime)
        }
    }

    /**
     * Update layout of toolbar
     */
    private fun updateToolbarState() {
        // Icon and label both follow `isAutoPlayRunning`, so a SUSPENDED controller shows the same
        // icon and label as a FIRED one.
        getViewer()?.findViewById<ImageButton>(R.id.viewer_autoplay_button)?.setImageResource(
            if (isAutoPlayRunning()) {
                R.drawable.ic_autoplay
            } else {
                R.drawable.ic_pause
            }
        )
        getViewer()?.findViewById<TextView>(R.id.viewer_autoplay_button_label)?.setText(
            if (isAutoPlayRunning()) {
                R.string.play
            } else {
                R.string.pause
            }
        )
    }

    /**
     * Hide the tutorial loupe popup if it is showing
     */
    private fun dismissLoupeHint() {
        // Only acts while the popup is not GONE, so repeated calls are harmless.
        val loupePopup = getViewer()?.findViewById<View>(R.id.loupe_popup) ?: return
        if (loupePopup.visibility != View.GONE) {
            loupePopup.visibility = View.GONE
            // The listener is detached before `clearAnimation`, because ending the animation would
            // otherwise fire the listener from `showTutorialOverlay` and restart the loop.
            loupePopup.animation?.setAnimationListener(null)
            loupePopup.clearAnimation()
        }
    }

    /**
     * Assign seek bar progress
     */
    private fun syncSeekBarProgress() {
        // Seek bar progress is 0-based while scenes start at 1: scene 1 maps to progress 0, and
        // the last scene maps to `max = sceneCount - 1`.
        if (isLeftToRight) {
            getViewer()?.findViewById<SeekBar>(R.id.viewer_thumb)?.progress = currentSceneNo - 1
        } else {
            getViewer()?.findViewById<ReversedSeekBar>(R.id.viewer_thumb_right_to_left)?.progress = currentSceneNo - 1
        }
    }

    /**
     * Update display state of peeping prevention mask
     */
    private fun updatePatternView() {
        // Reads the pattern index, alpha and enabled flag from preferences on every call, so it
        // also serves to re-apply settings.
        val act = getViewer() ?: return
        val patternIndex = AppPrefs.getPreventPeepingImagePattern(act)
        val enabled = AppPrefs.isPreventPeepingEnabled(act)

        val preventPeepingImageView =
            getViewer()?.findViewById<View>(R.id.viewer_prevent_peeping_cover) ?: return
        // `onPageStart` fires only on a change: true when enabling while the cover is not visible,
        // false when disabling while it is not gone. Calling again with the same state sends
        // nothing.
        val listener = getViewer()?.extraEventListener
        if (listener != null) {
            if (enabled && preventPeepingImageView.visibility != View.VISIBLE) {
                listener.onPageStart(getViewer()!!, true)
            } else if (!enabled && preventPeepingImageView.visibility != View.GONE) {
                listener.onPageStart(getViewer()!!, false)
            }
        }
        if (enabled) {
            val alpha = AppPrefs.getPreventPeepingImageAlpha(act)
            val resources = preventPeepingImageView.resources
            // The tile comes from the typed array at `patternIndex` and repeats on both axes to
            // cover the view; the array is recycled once the drawable is set.
            val ta = resources.obtainTypedArray(ResourceIds.patternEntryImages)
            val tileDrawable = ta.getDrawable(patternIndex) as BitmapDrawable
            tileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            preventPeepingImageView.background = tileDrawable
            PatternViewHelper.applyAlpha(preventPeepingImageView, alpha)
            preventPeepingImageView.visibility = View.VISIBLE
            ta.recycle()
        } else {
            preventPeepingImageView.clearAnimation()
            preventPeepingImageView.visibility = View.GONE
        }
    }

    /**
     * Show toolbar or not
     * @param isSwitchingOn true if toolbar will display
     * @param isAnimationEnabled true if using animation
     */
    internal fun setToolbarVisible(isSwitchingOn: Boolean, isAnimationEnabled: Boolean) {
        // Does nothing when the toolbar view is absent.
        val container = getViewer()?.findViewById<View>(R.id.viewer_toolbar) ?: return
        val targetVisibility = if (isSwitchingOn) View.VISIBLE else View.GONE
        // With animation, visibility is set to VISIBLE even when hiding, so the fade-out can be
        // seen. The final state is left to the listener attached below.
        if (isAnimationEnabled) {
            val start = if (isSwitchingOn) 0.0f else 1.0f
            val end = if (isSwitchingOn) 1.0f else 0.0f
            val fadeAnim = AlphaAnimation(start, end)
            fadeAnim.duration = Viewer.getAnimationDuration().toLong()
            fadeAnim.fillBefore = true
            fadeAnim.fillAfter = true
            handler.postDelayed(
                {
                    // The listener is attached in the same posted block, right after
                    // `startAnimation` and before the animation first runs, so its end is still
                    // reported.
                    container.visibility = View.VISIBLE
                    container.startAnimation(fadeAnim)
                    // The show's end starts the toolbar's delayed hide, the hide's end the reading
                    // tutorial's timer.
                    fadeAnim.setAnimationListener(
                        if (isSwitchingOn) AnimationEndDelayListener(container, this@ViewerFragment)
                        else HideOnAnimationEnd(container, this@ViewerFragment)
                    )
                },
                Viewer.getNoDelay().toLong()
            )
        } else {
            container.visibility = targetVisibility
        }
    }

    /**
     * Show scene selection dialog
     * @param titles scene titles
     * @param sceneIndex index entries holding title and scene number
     */
    private fun showSceneListDialog(titles: ArrayList<String>, sceneIndex: List<Array<String>>) {
        // `titles` may be shorter than `sceneIndex`, because `onCreate` stops collecting titles at
        // the first direction entry. Any `which` index picked from `titles` is therefore also
        // valid in `sceneIndex`.
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(resources.getString(R.string.jump_to))
        // Column 1 of the entry is parsed as the scene number; a non-numeric value throws
        // `NumberFormatException`. The jump goes through `onBookmarkAdded` with step 0.
        builder.setItems(titles.toTypedArray()) { _, which ->
            this.onBookmarkAdded(
                sceneIndex[which][1].toInt(), 0
            )

            // The listener receives `onTitleChange(true, "")` when the dialog opens and `(false,
            // title)` when a scene is chosen.
            val listener = getViewer()?.extraEventListener
            if (listener != null && sceneIndex[which][0] != null) {
                listener.onTitleChange(
                    getViewer()!!,
                    false,
                    sceneIndex[which][0]
                )
            }
        }
        val dialog = builder.setNegativeButton(resources.getString(R.string.cancel), null).create()
        dialog.listView.setLayerType(View.LAYER_TYPE_SOFTWARE, null) // ソフトウェアレンダリングを使う
        dialog.listView.setDivider(ContextCompat.getDrawable(dialog.context, R.drawable.viewer_divider_style1))
        // The divider height is given in pixels.
        dialog.listView.dividerHeight = 10
        dialog.show()
        getViewer()?.extraEventListener?.onTitleChange(getViewer()!!, true, "")
    }

    /**
     * Start/Stop auto-play
     */
    private fun onAutoPlayClicked(view: View) {
        // Reports the state after the toggle, so the listener sees true when auto-play has just
        // started.
        toggleAutoPlay()
        getViewer()?.extraEventListener?.onPageEnd(getViewer()!!, isAutoPlayRunning())
    }

    /**
     * Wait for the ticket to be refreshed; show an error if it does not happen in time.
     * @param callback Code that will be called once the ticket has been refreshed.
     */
    private fun scheduleSuccessCallback(callback: () -> Unit) {
        // Two outcomes race. If `onDataReady` runs first, `runSuccessCallback` cancels the timeout
        // and invokes `callback`. If 5000 ms pass first, `onTicketExpired` drops the success
        // runnable and shows an error. `onPause` clears both.
        getViewer()?.extraEventListener?.showDownloadDialog(getViewer()!!)
        successCallbackRunnable = Runnable { runSuccessCallback(callback) }
        val runnable = Runnable { onTicketExpired() }
        expiryRunnable = runnable
        handler.postDelayed(runnable, 5000L)
    }

    /**
     * Cancel the expiry timeout and run the callback.
     * @param callback Code that will be called once the ticket has been refreshed.
     */
    private fun runSuccessCallback(callback: () -> Unit) {
        // Both fields are cleared before `callback` runs. A callback that schedules a new wait
        // therefore keeps its new runnables instead of having them wiped afterwards.
        expiryRunnable?.let {
            handler.removeCallbacks(it)
        }
        expiryRunnable = null
        successCallbackRunnable = null
        callback()
    }

    /**
     * Show the ticket expired error
     */
    private fun onTicketExpired() {
        // With the success runnable cleared, a late `onDataReady` does nothing.
        successCallbackRunnable = null
        this.showErrorDialog(AppError(AppError.ErrorType.TICKET_EXPIRED))
    }

    /**
     * Leave the page mode selection when the settings button is clicked
     * @param view settings button
     */
    private fun onCancelSettingsClick(view: View) {
        // The cancel path passes false to the orientation log; the confirm path below passes true.
        closeViewer(false)
    }

    /**
     * Leave the page mode selection when the ok button is clicked
     * @param view ok button
     */
    private fun onConfirmSettingsClick(view: View) {
        closeViewer(true)
    }

    /**
     * Call loupe popup tutorial
     * @param view loupe button
     */
    private fun onLoupeButtonClick(view: View) {
        scheduleTutorialPopup(TutorialType.LOUPE)
    }

    /**
     * Call guri-guri tutorial popup
     * @param view rotate button
     */
    private fun onGuriGuriButtonClick(view: View) {
        scheduleTutorialPopup(TutorialType.GURIGURI)
    }

    // ****************************************
    // * BookmarkDialogFragment.BookmarkDialogListener
    // ****************************************
    override fun onBookmarkAdded(newSceneNo: Int, newStepNo: Int) {
        // Auto-play is stopped first (`toggleAutoPlay` stops it when active), so the timer cannot
        // move away from the chosen position. The subclass then redraws with
        // `MoveDirection.CURRENT`. The scene-list dialog reuses this method with step 0.
        if (isAutoPlayRunning()) { toggleAutoPlay() }
        currentSceneNo = newSceneNo
        stepNo = newStepNo
        pendingSceneNo = -1
        moveToDirection(MoveDirection.CURRENT)
    }

    // ****************************************
    // * BaseViewerFragment
    // ****************************************
    override fun onLoadingChanged(isDirect: Boolean) {
        // Resumes auto-play only when it is SUSPENDED. In portrait, the toolbar is hidden unless
        // the reading-direction guide is showing, and `isDirect` chooses whether the hide is
        // animated.
        super.onLoadingChanged(isDirect)
        autoPlayController?.resumeFromSuspend()

        val orientation = this.resources.configuration.orientation

        val indicator = getViewer()?.findViewById<View>(R.id.viewer_direction_container)
        val isGuide = (indicator?.visibility == View.VISIBLE)
        if (!isGuide && orientation == Configuration.ORIENTATION_PORTRAIT) {
            setToolbarVisible(false, isDirect)
        }

        // Hide page number
        if (hasPageIndicator) {
            animatePageIndicator(false, isDirect)
        }

        // Re-shows the popup hidden by `onProgressVisibilityChanged`. A value of 1 gives LOUPE and
        // any other positive value gives GURIGURI, then the flag is reset.
        if (pendingTutorial > 0) {
            var tutorial = TutorialType.LOUPE
            if (pendingTutorial != 1) {
                tutorial = TutorialType.GURIGURI
            }
            showTutorialOverlay(tutorial)
            pendingTutorial = 0
        }
    }

    override fun onProgressVisibilityChanged(isStopped: Boolean) {
        // Mirrors `onLoadingChanged`: it pauses auto-play (FIRED or WAITING_FOR_FIRE become
        // SUSPENDED), refreshes the toolbar and fades the indicators in.
        super.onProgressVisibilityChanged(isStopped)
        autoPlayController?.pause()
        updateToolbarState()

        val orientation = this.resources.configuration.orientation

        val indicator = getViewer()?.findViewById<View>(R.id.viewer_direction_container)
        val isGuide = (indicator?.visibility == View.VISIBLE)
        if (!isGuide && orientation == Configuration.ORIENTATION_PORTRAIT) {
            setToolbarVisible(true, isStopped)
        }

        if (hasPageIndicator) {
            animatePageIndicator(true, isStopped)
        }

        // Records which hint was visible: the loupe button gives 1, otherwise the rotate button
        // gives 2, else 0. The popup is hidden only when a value was recorded, so
        // `onLoadingChanged` can bring it back.
        if (isLoupePopupVisible()) {
            val visible = getViewer()?.findViewById<View>(R.id.loupe_button)?.visibility == View.VISIBLE
            var tutorNo = 1
            if (!visible) {
                val guriVisible = getViewer()?.findViewById<View>(R.id.rotate_button)?.visibility == View.VISIBLE
                tutorNo = if (guriVisible) 2 else 0
            }

            pendingTutorial = tutorNo
            if (pendingTutorial > 0) {
                dismissLoupeHint()
            }
        }
    }

    override fun onConfirmed(tag: Any?) {
        // Confirming resumes suspended auto-play and clears `busy`. Declining stops auto-play and
        // finishes the activity.
        super.onConfirmed(tag)
        autoPlayController?.resumeFromSuspend()
        busy = false
    }

    override fun onDeclined(tag: Any?) {
        super.onDeclined(tag)
        autoPlayController?.stop()
        busy = false
        getViewer()?.finish()
    }

    override fun onMenuSetup(menu: Menu, parentMenu: Menu) {
        // Items go into `parentMenu`, not `menu`, with orders 6–8. Only `MENU_TOGGLE` is kept in
        // the action bar; the others go to the overflow.
        super.onMenuSetup(menu, parentMenu)
        val menuItems = mutableListOf<MenuItem>()
        val group = Viewer.getMenuGroupId()
        val bookmarkItem =
            parentMenu.add(group, MENU_BOOKMARK, 6, this.resources.getString(R.string.bookmark))
                .setIcon(R.drawable.bookmark2)
        menuItems.add(bookmarkItem)

        val toggleItem = parentMenu.add(
            group,
            MENU_PREVENT_PEEPING,
            7,
            this.resources.getString(R.string.prevent_peeping_brief)
        ).setIcon(R.drawable.ninja2)
        menuItems.add(toggleItem)

        val peepingItem = parentMenu.add(group, MENU_TOGGLE, 8, this.resources.getString(R.string.prevent_peeping_toggle))
            .setIcon(R.drawable.ninja2)
        menuItems.add(peepingItem)

        for (item in menuItems) {
            if (item.itemId == MENU_TOGGLE) {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                )
            } else {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_NEVER
                )
            }
        }
    }

    /**
     * Open endActivity
     */
    protected fun openEndScreen() {
        // The early return keeps a second call from stacking another end screen until
        // `onActivityResult` clears the flag. Auto-play is paused, not stopped, so it is SUSPENDED
        // when the screen closes.
        var endActivity: Class<*> = End::class.java
        if (isEndActivityOpen2) { return }
        if (getViewer()?.supportActionBar?.isShowing != true) {
            getViewer()?.showActionBar(true)
        }
        isEndActivityOpen2 = true
        autoPlayController?.pause()

        // Any failure while reading `endClass` is swallowed, and the default `End` class is used.
        try {
            val result = getViewer()?.endClass
            if (result != null) {
                endActivity = result
            }
        } catch (ex: Throwable) {
        }
        val intent = Intent(getViewer(), endActivity)
        val userParameter = getViewer()?.userParameter
        if (userParameter != null) {
            intent.putExtra("param_user_parameter", userParameter)
        }
        // The last scene number falls back to 1 without a data factory.
        intent.putExtra(
            "param_last_scene_no",
            getViewer()?.dataFactory?.getSceneCount() ?: 1
        )
        intent.putExtra("param_current_scene_no", currentSceneNo)

        startActivityForResult(intent, REQUEST_CODE_END)
        getViewer()?.extraEventListener?.onClose(requireActivity())
    }

    override fun onErrorAction(action: ErrorDialogFragment.ErrorAction) {
        super.onErrorAction(action)
        // RETRY with stored params replays the failed download with its original arguments. For
        // example, a streaming failure for FORWARD with [3, 4] calls `startStreaming(FORWARD, [3,
        // 4])`. Any other action, or no stored params, finishes the activity.
        val params = retryParams
        if (params != null && action == ErrorDialogFragment.ErrorAction.RETRY) {
            if (params["type"] == "allDownload") {
                downloadScene(params["sceneNo"] as Int)
            } else if (params["type"] == "streaming") {
                startStreaming(
                    params["direction"] as MoveDirection,
                    params["sceneNoList"] as List<Int>
                )
            }
            retryParams = null
        } else {
            getViewer()?.finish()
        }
    }

    // ****************************************
    // * Ticket and download functions
    // ****************************************
    /**
     * Destroy current ticket
     */
    protected fun releaseTicket() {
        // Also detaches the ticket from the data factory, so no download keeps using it.
        // `createTicket` builds a fresh one in `onResume`.
        ticket = null
        getViewer()?.dataFactory?.setTicket(null)
    }

    /**
     * Ask the running download task for a scene, or start a new download
     * @param sceneNo desired scene number
     */
    protected fun requestScene(sceneNo: Int) {
        // When an ordered task is running, it is redirected with `resetStart` to the scene's file
        // name instead of starting a parallel download. A missing data factory leaves the task
        // unchanged.
        val task = currentTask
        if (task != null && task.isRunning()) {
            val factory = getViewer()?.dataFactory ?: return
            val fileName = factory.fileNameAt(sceneNo)
            currentTask?.resetStart(fileName)
        } else {
            downloadScene(sceneNo)
        }
    }

    /**
     * Request download a scene, and download succeeds, call display process
     * @param desiredSceneNo desired scene number
     */
    internal fun downloadScene(desiredSceneNo: Int) {
        // Returns when the cache is complete or an ordered task is pending. A null ticket does not
        // stop it; the null is passed on to the task.
        if (ticket?.isComplete == true) {
            return
        }

        if (currentTask != null) {
            return
        }
        val factory = getViewer()?.dataFactory ?: return
        val act = getViewer()?.contentManager ?: return
        // The task starts at the file of `desiredSceneNo`, and its callbacks keep `currentTask` in
        // step.
        val newTask = OrderedDownloadTask(factory.fileNameAt(desiredSceneNo),
            factory,
            ticket,
            object : DownloadCallback {
            // Clears `currentTask` once the task has begun, so a later `downloadScene` can start
            // another task while this one keeps running in `downloadHistory`.
            override fun onStart() {
                currentTask = null
            }

            // Posted to `handler`, so the subclass hook runs on the handler's thread whatever
            // thread reports the file.
            override fun onFileReady(contentFileName: String) {
                handler.post { this@ViewerFragment.onFileReady(contentFileName) }
            }

            // If the displayed scene is still not cached when the task finishes, a new download
            // starts from it. For example, after jumping to scene 40 while scenes were fetched
            // from 1, the next task begins at 40.
            override fun onSuccess() {
                currentTask = null

                val loadCompleted = factory.isSceneCached(
                    this@ViewerFragment.getDisplayedSceneNo(),
                    this@ViewerFragment.getViewer()?.contentManager?.getDataDirPath()
                )

                // Download again while the displayed scene has not been loaded completely
                if (!loadCompleted) {
                    downloadScene(getDisplayedSceneNo())
                }
            }

            override fun onError(exception: AppError) {
                // If ticket has expired, wait for it to be refreshed and retry
                if (exception.type == AppError.ErrorType.TICKET_EXPIRED) {
                    // An expired ticket is not an error yet: `SetIndexAction` runs once
                    // `onDataReady` signals new data, or the 5 s timeout shows the expiry error.
                    scheduleSuccessCallback(SetIndexAction(this@ViewerFragment, desiredSceneNo))
                } else {
                    // Only network errors become retryable; other errors just show the dialog.
                    if (exception.isNetworkError()) {
                        retryParams = hashMapOf<String, Any>("type" to "allDownload", "sceneNo" to desiredSceneNo)
                    }
                    // Showing the dialog after the fragment's state is saved throws
                    // `IllegalStateException`; the exception is swallowed, so no dialog appears.
                    try {
                        this@ViewerFragment.showErrorDialog(exception)
                    } catch (ex: IllegalStateException) {
                    }
                }
                currentTask = null
            }
        })

        // The history is walked from the end, so `removeAt` never shifts entries that are still to
        // be visited.
        newTask.execute(act.getTag(), act.getLabel())
        var i = downloadHistory.size - 1
        while (i >= 0) {
            val task = downloadHistory[i]
            if (!task.isRunning()) {
                downloadHistory.removeAt(i) // 過去の完了したタスクは捨てる
            }
            i -= 1
        }
        downloadHistory.add(newTask)
        currentTask = newTask // 最新タスクを覚えておく
    }

    /**
     * Display animation of page turning
     * @param direction: turn direction
     */
    protected fun animatePageTurn(direction: StrokeDetector.Direction) {
        // Progress is `currentSceneNo / sceneCount`, with a divisor of 1 when there is no factory.
        // For scene 5 of 20 and a 400 px bar, the position is 0.25 × 400 = 100 left-to-right, or
        // 0.75 × 400 = 300 right-to-left.
        val topPage: View?
        val underPage: View?

        val progress = currentSceneNo.toFloat().div(
            getViewer()?.dataFactory?.getSceneCount()?.toFloat() ?: 1f
        )
        // Left-to-right forward turns keep the current page on top. Right-to-left swaps the roles,
        // so the two directions mirror each other.
        if (isLeftToRight) {
            if (direction == StrokeDetector.Direction.FORWARD) {
                topPage = getViewer()?.findViewById(R.id.current_page)
                underPage = getViewer()?.findViewById(R.id.next_page)
            }
            else {
                topPage = getViewer()?.findViewById(R.id.next_page)
                underPage = getViewer()?.findViewById(R.id.current_page)
            }
        } else {
            if (direction == StrokeDetector.Direction.FORWARD) {
                topPage = getViewer()?.findViewById(R.id.next_page)
                underPage = getViewer()?.findViewById(R.id.current_page)
            }
            else {
                topPage = getViewer()?.findViewById(R.id.current_page)
                underPage = getViewer()?.findViewById(R.id.next_page)
            }
        }

        // Without both page views nothing is moved, and `pageOffset` keeps its previous value.
        if (topPage == null || underPage == null) { return }

        val barView = getViewer()?.findViewById<View>(R.id.page_divide_bar) ?: return
        val barParam = barView.layoutParams as FrameLayout.LayoutParams

        val position =
            when {
                isLeftToRight -> {
                    barView.background = requireContext().getDrawable(R.drawable.page_blank_background)
                    progress.times(barView.width.toFloat())
                }
                else -> {
                    (1.minus(progress)).times(barView.width.toFloat())
                }
            }

        // A zero-length translate with `fillAfter` pins the top page at `position`. The
        // GONE/VISIBLE toggle and `invalidate` then make it redraw with that offset.
        val translate1 = TranslateAnimation(position, position, 0f, 0f).apply {
            duration = 0
            isFillEnabled = true
            fillAfter = true
        }

        topPage.run {
            startAnimation(translate1)
            visibility = View.GONE
            visibility = View.VISIBLE
            invalidate()
        }

        // The under page loses its pinned translation and is hidden.
        underPage.run {
            clearAnimation()
            visibility = View.INVISIBLE
        }

        // The page number is placed at the bar's left margin plus `position`. The stored margin
        // becomes the start of the next slide in `updatePagePosition`.
        getViewer()?.findViewById<View>(R.id.page_number)?.let { view ->
            val lp = view.layoutParams as FrameLayout.LayoutParams
            lp.leftMargin = (barParam.leftMargin + position).toInt()
            view.layoutParams = lp
            pageIndicatorLeftMargin = lp.leftMargin
        }
        pageOffset = position // ここに現在のxが乗る

        getViewer()?.findViewById<View>(R.id.page_number_bar)?.run {
            visibility = View.GONE
            visibility = View.VISIBLE
            invalidate()
        }
    }

    protected fun onPageTurnFinished(direction: StrokeDetector.Direction) {
    }

    /**
     * Make the page number bar invisible
     */
    protected fun hidePageNumberBar() {
        getViewer()?.findViewById<View>(R.id.page_number_bar)?.visibility = View.INVISIBLE
    }

    /**
     * Begin streaming
     * @param direction move direction
     * @param sceneNoList list of scene number
     *
     */
    internal fun startStreaming(direction: MoveDirection, sceneNoList: List<Int>) {
        // Only one stream runs at a time, and only with a ticket. The ordered task is cancelled
        // first so it does not compete with the stream.
        if (ticket == null || streamingTask != null) {
            return
        }
        val factory = getViewer()?.dataFactory ?: return
        val act = getViewer()?.contentManager ?: return

        // Reuses an existing progress dialog instead of stacking another one.
        if (!hasProgressDialog()) {
            showProgressDialog(R.string.preparing, false)
        }

        cancelCurrentTask()

        val task = IndexedDownloadTask(sceneNoList, factory, ticket,
            true,
            object : IndexedCallback {
            override fun onStart() {
            }

            // Expired tickets wait for a refresh and then retry with the same direction and
            // scenes; network errors are stored for RETRY. Because `showErrorDialog` also calls
            // `stopStreaming`, `streamingTask` is null after either path.
            override fun onError(exception: AppError) {
                if (exception.type == AppError.ErrorType.TICKET_EXPIRED) {
                    scheduleSuccessCallback(RefreshSectionAction(this@ViewerFragment, direction, sceneNoList))
                } else {
                    if (exception.isNetworkError()) {
                        retryParams = hashMapOf<String, Any>("type" to "streaming", "direction" to direction, "sceneNoList" to sceneNoList)
                    }
                    this@ViewerFragment.showErrorDialog(exception)
                }
                streamingTask = null
            }

            // Once the requested scenes are in place, the dialog is dismissed and the subclass
            // moves. Ordered downloading then resumes from whatever `currentSceneNo` holds after
            // the move.
            override fun onSuccess() {
                stopStreaming()
                moveToDirection(direction)
                downloadScene(currentSceneNo) // 後続ページをダウンロード
            }
        })
        streamingTask = task
        task.execute(act.getTag(), act.getLabel())
    }

    /**
     * Begin downloading in a single-page mode
     * @param desiredSceneNo desired scene number
     */
    internal fun downloadSingleScene(desiredSceneNo: Int) {
        // Requires a ticket and no running single-scene task. The file name is resolved before the
        // task starts so the callbacks can report it.
        if (ticket == null || downloadTask != null) {
            return
        }
        val factory = getViewer()?.dataFactory ?: return
        val act = getViewer()?.contentManager ?: return
        val fileName = factory.fileNameAt(desiredSceneNo)
        cancelDownloadTask()

        val task = IndexedDownloadTask(listOf(desiredSceneNo), factory, ticket, false, object : IndexedCallback {
            // If the scene is already available when the task starts, the subclass is told at
            // once, without waiting for the download.
            override fun onStart() {
                if (factory.isSceneAvailable(desiredSceneNo)) {
                    this@ViewerFragment.onFileReady(fileName)
                }
            }

            // On success, this task is cleared, an ordered download continues from the same scene,
            // the thumbnail is shown in the page indicator, and the subclass is notified.
            override fun onSuccess() {
                cancelDownloadTask()
                downloadScene(desiredSceneNo) // then download plain
                showPreloadedImage(desiredSceneNo)
                this@ViewerFragment.onFileReady(fileName)
            }

            // Errors only clear the task; no dialog and no retry params are set here.
            override fun onError(exception: AppError) {
                setDownloadTask(null)
            }
        })

        downloadTask = task
        task.execute(act.getTag(), act.getLabel())
    }

    protected fun setDownloadTask(task: IndexedDownloadTask?) {
        downloadTask = task
    }

    /**
     * Processing after tap "back" button
     * @return true if event has been consumed
     */
    override fun handlesBack(): Boolean {
        // Always consumes back. When the action bar is showing, the first press toggles it off;
        // otherwise the activity finishes.
        if (isActionBarShowing()) {
            getViewer()?.toggleActionBar(true)
        } else {
            getViewer()?.finish()
        }
        return true
    }

    /**
     * Cancel the current download task
     */
    protected fun cancelCurrentTask() {
        // Flags the task as cancelled and forgets it; it stays in `downloadHistory` until a later
        // `downloadScene` prunes it.
        currentTask?.setCancelled(true)
        currentTask = null
    }

    /**
     * Stop streaming
     * @param shouldDismissProgress true if the progress dialog should also be dismissed
     */
    protected fun stopStreaming(shouldDismissProgress: Boolean = true) {
        // `onPause` passes false, which leaves the progress dialog untouched.
        streamingTask?.setCancelled(true)
        streamingTask = null

        if (shouldDismissProgress) {
            dismissProgressDialog()
        }
    }

    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes volume and menu key-downs so the system does not act on them; the actions
        // happen in `handleKeyUp`.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_MENU
    }

    /**
     * Key Release Processing
     * @param keyCode key to release
     * @param event key event
     * @return true if event has been consumed
     */
    override fun handleKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Volume up moves backward and volume down moves forward. This only happens when
                // the bar is hidden, turns are unlocked, `busy` is clear, auto-play is STOPPED and
                // no zoom is active. With the bar showing, the key toggles the bar instead; both
                // volume keys are consumed either way.
                if (!isActionBarShowing() && !isPageTurnLocked() && !busy && !isAutoPlayRunning() && !isGestureActive()) {
                    moveToDirection(if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) MoveDirection.BACKWARD else MoveDirection.FORWARD)
                } else if (isActionBarShowing()) {
                    getViewer()?.toggleActionBar(true)
                }
                return true
            }

            KeyEvent.KEYCODE_MENU -> {
                getViewer()?.toggleActionBar(true)
                return true
            }

            else -> return false
        }
    }

    protected fun getDisplayMode(): Int {
        // Falls back to 1 without an attached viewer.
        val viewer = getViewer() ?: return 1
        return AppPrefs.getOperationType(viewer)
    }

    /**
     * Stop downloadTask if running
     */
    internal fun cancelDownloadTask() {
        downloadTask?.setCancelled(true)
        downloadTask = null
    }

    /**
     * Show error dialog
     * @param error type of error
     */
    override fun showErrorDialog(error: AppError) {
        // Auto-play, streaming and the ordered task are stopped before the base class shows the
        // dialog; the single-scene task is left running.
        autoPlayController?.stop()

        stopStreaming()
        cancelCurrentTask()

        super.showErrorDialog(error)
    }

    override fun onDataReady() {
        // Runs the success path armed by `scheduleSuccessCallback`, or nothing when no wait is
        // pending.
        successCallbackRunnable?.run()
    }

    override fun onStrokeUpdate(direction: StrokeDetector.Direction, centerPoint: PointF) {
        // Reports true when a stroke updates; `onDismissed` reports false.
        val listener = getViewer()?.extraEventListener
        listener?.onPageChanged(getViewer()!!, true)
    }

    override fun onRotateTurn(direction: StrokeDetector.Direction, position: PointF, distance: Float) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Returns false so the tap is not consumed.
        getViewer()?.extraEventListener?.onHideOverlay(getViewer()!!)
        return false
    }

    override fun onRotateStart(point: PointF?, scale: Float) {
    }

    override fun onRotateMove(point: PointF?, scale: Float) {
    }

    override fun onGestureEnd() {
    }

    override fun onScrollMove(dx: Float, dy: Float) {
    }

    override fun onStrokeBegin(newDirection: StrokeDetector.Direction, point: PointF) {
    }

    override fun onStrokeFinish(direction: StrokeDetector.Direction) {
    }

    override fun onMultiTouchEnd() {
    }

    /**
     * Show the loupe hint if the other tutorials allow it
     */
    override fun onPinchMove(x: Float, y: Float) {
        // The loupe hint needs the toolbar tutorial already seen and the loupe detail unseen, and
        // has been shown fewer than 3 times in preferences. It is shown at most once per instance
        // and hidden after two page changes.
        val ctx = context
        if (ctx != null && !isLoupePopupVisible() && !loupeHintShown) {
            if (AppPrefs.isDetailToolbarShown(ctx) &&
                !AppPrefs.isDetailLoupeShown(ctx) &&
                AppPrefs.getTutorialHintLoupeShownCount(ctx) < 3) {
                AppPrefs.incrementLoupeHintCount(ctx)
                loupeHintShown = true
                hintCountdown = 2
                showTutorialOverlay(TutorialType.LOUPE)
            }
        }
    }

    /**
     * Save the bookmark and update hints and indicators after a page change
     */
    protected fun saveProgress() {
        // Writes the bookmark only when the scene changed since the last write. Scene 1 removes
        // the bookmark instead. For example, moving 1 → 4 saves 4, and returning to 1 removes it.
        // `contentManager` must be non-null here.
        if (currentSceneNo != lastSavedSceneNo) {
            val store = BookmarkStoreProvider.getInstance()
            val viewer = getViewer()
            if (viewer != null) {
                val path = viewer.contentManager!!.getUniqueID()
                if (currentSceneNo > 1) {
                    store.save(viewer, path, currentSceneNo, 0)
                } else {
                    store.remove(viewer, path)
                }
                lastSavedSceneNo = currentSceneNo
            }
        }

        // A page change cancels the pending read-tutorial runnable and counts that tutorial as
        // shown.
        val runnable = delayedRunnable
        if (runnable != null) {
            handler.removeCallbacks(runnable)
            delayedRunnable = null
            context?.let {
                AppPrefs.setDetailReadShown(it, true)
            }
        }
        // The toolbar tutorial is checked only when the counter equals 6, so it is scheduled at
        // most once per `onCreate`.
        context?.let {
            toolbarHintCounter += 1
            if (toolbarHintCounter == 6) {
                if (!AppPrefs.isDetailToolbarShown(it)) {
                    scheduleTutorialPopup(TutorialType.TOOLBAR)
                }
            }
        }

        // Counts down from the value set by the hint that was shown, and hides the popup when the
        // count reaches 0.
        if (hintCountdown > 0) {
            hintCountdown -= 1
            if (hintCountdown == 0) {
                dismissLoupeHint()
            }
        }

        // The indicator, seek bar and marker are refreshed after every page change, including the
        // first call.
        updatePageIndicator()
        syncSeekBarProgress()
        updatePagePosition()
    }

    /**
     * Move the page marker and the page number to the current scene
     */
    private fun updatePagePosition() {
        // The progress and position formulas are the same as in `animatePageTurn`, so both place
        // the marker at the same x for a given scene.
        val progress = currentSceneNo.toFloat().div(
            getViewer()?.dataFactory?.getSceneCount()?.toFloat() ?: 1f
        )
        // The marker is `next_page` while it is visible, otherwise `current_page`.
        var pageMarker = getViewer()?.findViewById<View>(R.id.next_page) ?: return
        val otherMarker = getViewer()?.findViewById<View>(R.id.current_page) ?: return
        if (pageMarker.visibility != View.VISIBLE) {
            pageMarker = otherMarker
        }
        val barView = getViewer()?.findViewById<View>(R.id.page_divide_bar) ?: return
        val pageNumberBar = getViewer()?.findViewById<View>(R.id.page_number_bar) ?: return
        val pageNumber = getViewer()?.findViewById<View>(R.id.page_number) ?: return

        val position: Float
        if (isLeftToRight) {
            barView.background = ContextCompat.getDrawable(requireContext(), R.drawable.page_blank_background)
            pageNumber.background = ContextCompat.getDrawable(requireContext(), R.drawable.page_number_background)
            position = progress * barView.width
        } else {
            position = barView.width * (1 - progress)
        }
        val barParam = barView.layoutParams as FrameLayout.LayoutParams
        // With the page number bar hidden, the margin jumps straight to the target. Otherwise it
        // slides over 100 ms: going from 120 to 140, it is at 130 at the halfway point.
        if (pageNumberBar.visibility != View.VISIBLE) {
            val lp = pageNumber.layoutParams as FrameLayout.LayoutParams
            lp.leftMargin = (barParam.leftMargin + position).toInt()
            pageNumber.layoutParams = lp
            pageNumber.clearAnimation()
            pageIndicatorLeftMargin = lp.leftMargin
        } else {
            val from = pageIndicatorLeftMargin
            val to = (barParam.leftMargin + position).toInt()
            // Slide the left margin of the page number
            val marginAnimation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val lp = pageNumber.layoutParams as FrameLayout.LayoutParams
                    lp.leftMargin = (from + (to - from) * interpolatedTime).toInt()
                    pageNumber.layoutParams = lp
                }
            }
            marginAnimation.duration = 100L
            pageNumber.startAnimation(marginAnimation)
            pageIndicatorLeftMargin = to
        }

        // The marker slides from the last pinned offset to the new one, and `fillAfter` keeps it
        // there.
        val translate = TranslateAnimation(pageOffset, position, 0f, 0f).apply {
            duration = 100L
            isFillEnabled = true
            fillAfter = true
        }
        pageMarker.startAnimation(translate)
        pageOffset = position
    }

    protected fun createTicket() {
        // Only builds a cache when none exists, so repeated `onResume` calls keep the same one
        // until `releaseTicket` runs.
        if (ticket == null) {
            val ticket =
                FileCache(getViewer()?.dataFactory, getViewer()?.contentManager)
            ticket.restoreAll()
            this.ticket = ticket
        }
    }

    /**
     * Update page number indicator
     */
    protected fun updatePageIndicator() {
        // Updates only a `PageIndicatorFragment`; the scene count falls back to 1.
        getViewer()?.supportFragmentManager?.findFragmentById(R.id.page_indicator)
            ?.let {
                if (it is PageIndicatorFragment) {
                    it.setPageNumbers(currentSceneNo,
                        getViewer()?.dataFactory?.getSceneCount() ?: 1
                    )
                }
            }
    }

    override fun onSettingsChanged() {
        // Re-applies the cover, then toasts only when the preference differs from the snapshot
        // taken by `startPeepingCapture`.
        updatePatternView()
        val act = getViewer()
        if (act != null) {
            val isPeeping = AppPrefs.isPreventPeepingEnabled(act)
            if (isDoublePage != isPeeping) {
                Toast.makeText(getViewer(), if (isPeeping) R.string.two_page_mode else R.string.one_page_mode, Toast.LENGTH_SHORT).show()
            }
        }
        getViewer()?.refreshOptionsMenu()
    }

    /**
     * Show the image of a scene in the page indicator
     * @param pageIndex scene number
     */
    internal fun showPreloadedImage(pageIndex: Int) {
        // Returns early without a viewer, factory or scene data. Otherwise the decoded bitmap
        // replaces the page number text in the indicator.
        val act = getViewer() ?: return
        val factory = act.dataFactory ?: return
        val page = factory.getScene(pageIndex) ?: return
        val bitmap = decodePageBitmap(page)
        val fm = getViewer()?.supportFragmentManager ?: return
        val fragment = fm.findFragmentById(R.id.page_indicator) ?: return
        fragment.view?.findViewById<View>(R.id.page_thumbnail)?.visibility = View.VISIBLE
        fragment.view?.findViewById<ImageView>(R.id.page_thumbnail)?.setImageBitmap(
            bitmap
        )
        fragment.view?.findViewById<View>(R.id.page_number_text)?.visibility =
            View.INVISIBLE
    }

    /**
     * Handle the result of the end screen
     * @param requestCode request code given at the beginning
     * @param resultCode result of the end screen; 1 or more finishes the viewer
     * @param data intent data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The guard is cleared for any request code, so `openEndScreen` can open again.
        isEndActivityOpen2 = false
        if (requestCode == REQUEST_CODE_END) {
            // A result code of 1 or more is passed up and the host activity finishes. `RESULT_OK`
            // (-1) and `RESULT_CANCELED` (0) keep the viewer open, taking back any user parameter
            // the end screen returned.
            if (resultCode >= 1) {
                activity?.setResult(resultCode, data)
                activity?.finish()
            } else {
                data?.let {
                    val userParameter = it.getSerializableExtra("param_user_parameter")
                    if (userParameter != null) {
                        getViewer()?.userParameter = userParameter
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A rotation always hides the toolbar without animation.
        setToolbarVisible(false, false)
    }

    /**
     * Override functions on create
     * @param savedInstanceState bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = getViewer()?.contentManager ?: return
        val factory = getViewer()?.dataFactory ?: return

        // Read args from last saved instance state
        if (savedInstanceState == null) {
            // On a fresh start, the position comes from the content manager. Auto-play's action
            // bar is shown on resume only when reading starts past scene 1.
            currentSceneNo = manager.version
            stepNo = manager.count
            autoPlayState = null
            resumeAutoPlay = currentSceneNo > 1
            retryParams = null
            lastSavedSceneNo = 0
        } else {
            currentSceneNo = savedInstanceState.getInt(KEY_SCENE_NO)
            stepNo = savedInstanceState.getInt(KEY_STEP_NO)
            autoPlayState =
                savedInstanceState.getSerializable(KEY_AUTOPLAY_STATUS)
            resumeAutoPlay =
                savedInstanceState.getBoolean(KEY_SHOW_ACTION_BAR_ON_START)
            retryParams = savedInstanceState.getSerializable(KEY_ERROR_RETRY_PARAM) as? MutableMap<String, Any>
            lastSavedSceneNo =
                savedInstanceState.getInt(KEY_BOOKMARKED_SCENE_NO)
        }
        // Per-instance hint and guard state is reset whether or not state was restored.
        toolbarHintCounter = 0
        hintCountdown = 0
        pendingTutorial = 0
        loupeHintShown = false
        guriguriHintShown = false
        pendingSceneNo = -1
        busy = false
        setPageTurnLocked(false)
        isEndActivityOpen2 = false
        // The controller and gesture dispatcher are built before the readiness check, so both
        // exist even when control passes to `LaunchFragment`.
        autoPlayController = AutoPlayController()
        gestureDispatcher = GestureDispatcher(getViewer(), this, isDoublePageMode())
        ViewerUtil.logTrace()

        // Read languages and reading directions from the index
        val index = (manager.getIndex() as? MutableList<Array<String>>) ?: ArrayList()

        // Once the first "rtl" or "ltr" entry is seen, its first column and every later one are
        // collected. For example, first columns ["Ch1", "rtl", "Ch2"] give ["rtl", "Ch2"].
        if (index.isNotEmpty()) {
            for (cols in index) {
                if (isRtlDetected) {
                    languages.add(cols[0])
                }
                else if (cols[0] == "rtl" || cols[0] == "ltr") {
                    isRtlDetected = true
                    languages.add(cols[0])
                }
            }
        }

        // Only the last collected value is compared with "ltr". In the example above it is "Ch2",
        // so `isLeftToRight` stays false.
        if (languages.isNotEmpty()) {
            isLeftToRight = languages[languages.size - 1] == "ltr"
        }

        // When the data factory is not ready, the position is written back to the manager and
        // `LaunchFragment` takes over; no views are set up here.
        if (!factory.isReady()) {
            manager.setVersion(currentSceneNo)
            manager.setCount(stepNo)
            getViewer()?.replaceStateFragment(LaunchFragment.create(true))
            return
        }

        // The seek bar runs from 0 to `sceneCount - 1`, and its events go through
        // `SeekBarProgressHandler` with the subclass listener.
        if (isLeftToRight) {
            getViewer()?.findViewById<ReversedSeekBar>(R.id.viewer_thumb_right_to_left)?.apply {
                visibility = View.GONE
            }

            getViewer()?.findViewById<SeekBar>(R.id.viewer_thumb)?.apply {
                visibility = View.VISIBLE
                max = factory.getSceneCount() - 1
                setOnSeekBarChangeListener(SeekBarProgressHandler(getSeekBarListener(), this@ViewerFragment, factory))
            }
        } else {
            getViewer()?.findViewById<SeekBar>(R.id.viewer_thumb)?.apply {
                visibility = View.GONE
            }

            getViewer()?.findViewById<ReversedSeekBar>(R.id.viewer_thumb_right_to_left)?.apply {
                visibility = View.VISIBLE
                max = factory.getSceneCount() - 1
                setOnSeekBarChangeListener(SeekBarProgressHandler(getSeekBarListener(), this@ViewerFragment, factory))
            }
        }

        // The seek bar is aligned before any user input, using the position restored above.
        updatePageIndicator()
        syncSeekBarProgress()

        // Add listener to buttons
        getViewer()?.findViewById<View>(R.id.viewer_autoplay_button)?.apply {
            setOnClickListener { this@ViewerFragment.onAutoPlayClicked(it) }
        }

        // The scene-list button appears only for content type "0" with more than one index entry.
        // The first entry is dropped, and titles stop at the next direction entry.
        getViewer()?.findViewById<View>(R.id.viewer_toggle_direction_button)?.apply {
            val allTitles: List<Array<String>>? = getViewer()?.contentManager?.getIndex()

            if (getViewer()?.contentType == "0" && allTitles != null && allTitles.size > 1) {
                // The first entry holds the reading direction
                val sceneIndex = allTitles.slice(1..allTitles.lastIndex)
                visibility = View.VISIBLE
                val titleStrings = ArrayList<String>()
                for (entry in sceneIndex) {
                    if (entry[0] == "rtl" || entry[0] == "ltr") break
                    titleStrings.add(entry[0])
                }
                setOnClickListener {
                    showSceneListDialog(titleStrings, sceneIndex)
                }
            } else {
                visibility = View.GONE
            }
        }

        // With a content title, the action bar shows a custom title view instead of its own title.
        val label = getViewer()?.contentTitle
        if (label != null) {
            getViewer()?.supportActionBar?.run {
                setDisplayShowHomeEnabled(false)
                setDisplayShowTitleEnabled(false)
                setDisplayShowCustomEnabled(true)
                val titleView = LayoutInflater.from(getViewer())
                    ?.inflate(R.layout.action_bar, null)
                if (titleView != null) {
                    titleView.findViewById<TextView>(R.id.action_bar_title)?.text = label
                    customView = titleView
                }
            }
        }

        // `hasPageIndicator` is read right after this call, so a subclass that calls
        // `setPageIndicatorEnabled` from here affects the block below.
        initializeViews()

        // A missing bottom padding or indicator view returns from `onCreate` and skips all the
        // setup below.
        if (hasPageIndicator) {
            val bottomPadding = getViewer()?.findViewById<View>(R.id.bottom_padding) ?: return
            val pageIndicator =
                getViewer()?.findViewById<View>(R.id.page_indicator) ?: return
            pageIndicator.visibility = View.INVISIBLE
            val layoutParams =
                pageIndicator.layoutParams as? RelativeLayout.LayoutParams
            if (layoutParams != null) {
                // The bottom padding is added only while the margin is smaller than it. With
                // margin 0 and padding 48 the margin becomes 48, and a later run leaves it at 48.
                if (layoutParams.bottomMargin < bottomPadding.height) {
                    layoutParams.bottomMargin +=
                        bottomPadding.height
                    pageIndicator.layoutParams = layoutParams
                }
            }
        }

        // Show page number indicator
        val pageIndicator =
            getViewer()?.supportFragmentManager?.findFragmentById(R.id.page_indicator)
        // The indicator fragment's view is shown with its overlay hidden.
        if (pageIndicator != null) {
            pageIndicator.view?.visibility = View.VISIBLE
            val pageBar = pageIndicator.view?.findViewById<View>(R.id.page_indicator_overlay)
            pageBar?.visibility = View.GONE
        }

        // Show/hide buttons related to page display
        val isStripMode = getViewer()?.isWebtoon ?: false
        // Double-page mode shows `image_all` and hides `text_all`; single-page mode does the
        // reverse.
        getViewer()?.findViewById<View>(R.id.text_all)?.visibility =
            when {
                isDoublePageMode() -> View.GONE
                else -> View.VISIBLE
            }
        getViewer()?.findViewById<View>(R.id.image_all)?.visibility =
            when {
                isDoublePageMode() -> View.VISIBLE
                else -> View.GONE
            }
        getViewer()?.findViewById<Button>(R.id.viewer_ticket_ok_button)?.setText(
            resources.getString(
                if (isDoublePageMode()) {
                    R.string.double_page_reading
                } else {
                    R.string.single_page_reading
                }
            )
        )

        // The cancel button appears only in double-page, non-strip mode, and the single-page
        // notice only in single-page, non-strip mode.
        getViewer()?.findViewById<View>(R.id.viewer_ticket_cancel_button)?.visibility =
            if (isStripMode || !isDoublePageMode()) View.GONE else View.VISIBLE
        getViewer()?.findViewById<View>(R.id.viewer_ticket_single_page_notice)?.visibility =
            if (!isStripMode && !isDoublePageMode()) View.VISIBLE else View.GONE

        // Align settings button
        getViewer()?.findViewById<View>(R.id.viewer_toolbar)?.let { settingsTicket ->
            val attribute = getViewer()?.theme?.obtainStyledAttributes(
                intArrayOf(
                    androidx.appcompat.R.attr.actionBarSize
                )
            )
            // Margins scale with the theme's action bar size: 56 px gives a top margin of 84 and a
            // right margin of 28. Without the attribute, neither margins nor the click listener
            // are set.
            if (attribute != null) {
                val size = attribute.getDimension(0, 0f)
                attribute.recycle()
                val layoutParams = settingsTicket.layoutParams as RelativeLayout.LayoutParams
                layoutParams.topMargin = (size * 1.5).toInt()
                layoutParams.rightMargin = (size * 0.5).toInt()
                settingsTicket.layoutParams = layoutParams
                settingsTicket.requestLayout()
                settingsTicket.setOnClickListener { this@ViewerFragment.onCancelSettingsClick(it) }
            }
        }

        getViewer()?.findViewById<View>(R.id.viewer_ticket_ok_button)?.apply {
            setOnClickListener { this@ViewerFragment.onConfirmSettingsClick(it) }
        }

        getViewer()?.findViewById<View>(R.id.loupe_button)?.apply {
            setOnClickListener { this@ViewerFragment.onLoupeButtonClick(it) }
        }

        getViewer()?.findViewById<View>(R.id.rotate_button)?.apply {
            setOnClickListener { this@ViewerFragment.onGuriGuriButtonClick(it) }
        }
    }

    /**
     * Forward seek bar events to the given listener
     */
    private fun delegateSeekBarListener(listener: SeekBar.OnSeekBarChangeListener): SeekBar.OnSeekBarChangeListener {
        // Returns a wrapper that forwards each of the three seek bar events to `listener`
        // unchanged.
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                listener.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listener.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener.onStopTrackingTouch(seekBar)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches view listeners so the views no longer call back into this fragment.
        clearListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base class gets the first chance; unknown ids return false.
        if (super.onOptionsItemSelected(item)) { return true }

        when (item.itemId) {
            MENU_BOOKMARK -> showBookmarkDialog()
            MENU_TOGGLE -> this.togglePreventPeeping()
            MENU_PREVENT_PEEPING -> this.startPeepingCapture()
            else -> { return false }
        }
        return true
    }

    override fun onPause() {
        // Downloads are cancelled before the ticket is released, so no task keeps using a cache
        // that is being dropped.
        super.onPause()
        stopStreaming(false)
        cancelDownloadTask()
        cancelCurrentTask()
        releaseTicket()

        // The state is captured before `stop` and `cancel`, which would otherwise leave only
        // STOPPED to restore.
        autoPlayState = autoPlayController?.getStateSerializable()
        resumeAutoPlay = isActionBarShowing() || isEndActivityOpen2
        autoPlayController?.stop()
        autoPlayController?.cancel()

        // Every pending handler runnable is removed so none runs while paused. Clearing
        // `successCallbackRunnable` also turns a later `onDataReady` into a no-op.
        loadTask?.cancel(true)
        loadTask = null
        // Reading direction indicator
        getViewer()?.findViewById<View>(R.id.viewer_direction_container)?.apply {
            animation?.setAnimationListener(null)
            clearAnimation()
        }

        hideIndicatorRunnable?.let {
            handler.removeCallbacks(it)
        }
        hideIndicatorRunnable = null

        deferredRunnable?.let {
            handler.removeCallbacks(it)
        }
        deferredRunnable = null

        delayedRunnable?.let {
            handler.removeCallbacks(it)
        }
        delayedRunnable = null

        expiryRunnable?.let {
            handler.removeCallbacks(it)
        }
        expiryRunnable = null
        successCallbackRunnable = null

        // Listeners are cleared here only when the activity is finishing; otherwise `onDestroy`
        // does it.
        val act = getViewer()
        if (act != null && act.isFinishing) {
            clearListeners()
        }
    }

    override fun onResume() {
        super.onResume()
        // Action bar visibility on resume follows what `onPause` or `onCreate` stored.
        if (resumeAutoPlay) {
            getViewer()?.showActionBar(false)
        } else {
            getViewer()?.hideActionBar(false)
        }
        // The toolbar icon is refreshed after the restored state is applied.
        autoPlayController?.restoreState(autoPlayState)
        updateToolbarState()
        updatePatternView()
        // Rebuilds the cache dropped in `onPause`. Downloading restarts from the current scene
        // only while the cache is incomplete and the content manager is enabled.
        createTicket()

        if (ticket?.isComplete != true) {
            val act = getViewer()?.contentManager
            if (act!!.isEnabled) {
                getViewer()?.dataFactory?.setTicket(ticket)
                downloadScene(currentSceneNo)
            }
        }

        // Reading direction indicator
        val toolbar = getViewer()?.findViewById<View>(R.id.viewer_direction_container)
        // A visible direction guide fades in over 1 s, then hides itself 2.5 s later. The runnable
        // is stored so `onPause` and `hideReadingDirectionIndicator` can cancel it.
        if ((toolbar != null) && (toolbar.visibility == View.VISIBLE)) {
            val transparent = AlphaAnimation(0.0f, 1.0f).apply {
                duration = 1000L
                fillBefore = true
                fillAfter = true
                setAnimationListener(object : AnimationEndListener() {
                    override fun onAnimationEnd(animation: Animation) {
                        val runnable = Runnable { hideReadingDirectionIndicator() }
                        hideIndicatorRunnable = runnable
                        handler.postDelayed(runnable, 2500L)
                    }
                })
            }
            toolbar.startAnimation(transparent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The step is saved next to the scene so `onCreate` restores the exact position.
        outState.putInt(KEY_SCENE_NO, currentSceneNo)
        outState.putInt(KEY_STEP_NO, stepNo)
        outState.putSerializable(
            KEY_AUTOPLAY_STATUS,
            autoPlayState
        )
        // Stores the auto-play value last captured in `onPause`, not the controller's live state,
        // and the current action bar visibility as the resume flag.
        outState.putBoolean(KEY_SHOW_ACTION_BAR_ON_START, isActionBarShowing())
        outState.putSerializable(KEY_ERROR_RETRY_PARAM, retryParams as? Serializable)
    }

    override fun onDismissed() {
        // Reports that the page change has ended.
        getViewer()?.extraEventListener?.onPageChanged(getViewer()!!, false)
    }

    /**
     * Check if the user is doing guri-guri (fast flipping)
     */
    protected fun checkGuriGuriHint() {
        // Only acts after the toolbar tutorial has been seen; before that, no timestamps are
        // recorded.
        val ctx = context ?: return
        if (!AppPrefs.isDetailToolbarShown(ctx)) { return }

        // Keeps the newest four call times, dropping the oldest.
        xValueHistory.add(SystemClock.uptimeMillis())
        while (xValueHistory.size > 4) {
            xValueHistory.removeAt(0)
        }

        // サンプル不足ならチェック不可
        if (xValueHistory.size < 4) { return }

        // Four calls spanning less than 2000 ms count as fast flipping. For example, calls at
        // 1000, 1400, 1900 and 2600 give 1600 and trigger the hint.
        val diff = xValueHistory[3] - xValueHistory[0]

        // 他のヒントが点灯していなくて、ぐりぐりヒントが出ていない
        val current = context
        // The hint is shown once per instance and at most 3 times overall, and it stays for five
        // page changes.
        if (current != null && diff < 2000L &&
            !isLoupePopupVisible() &&
            !guriguriHintShown) {
            if (!AppPrefs.isDetailGuriGuriShown(current) &&
                AppPrefs.getTutorialHintGuriGuriShownCount(current) < 3) {
                AppPrefs.incrementGuriGuriHintCount(current)
                guriguriHintShown = true
                hintCountdown = 5

                showTutorialOverlay(TutorialType.GURIGURI)
            }
        }
    }

    private fun isLoupePopupVisible(): Boolean {
        return getViewer()?.findViewById<View>(R.id.loupe_popup)?.visibility == View.VISIBLE
    }

    /**
     * Implemented by subclasses to capture the current page; `startPeepingCapture` waits on the
     * callback.
     */
    abstract fun requestTicket(callback: CaptureCallback)

    /**
     * Open so subclasses can add their own locking. `handleKeyUp` checks `isPageTurnLocked` before
     * turning.
     */
    protected open fun setPageTurnLocked(locked: Boolean) {
        turnLocked = locked
    }

    protected open fun isPageTurnLocked(): Boolean {
        return turnLocked
    }

    protected fun setPageIndicatorEnabled(enabled: Boolean) {
        hasPageIndicator = enabled
    }

    /**
     * Hook called once a file is usable: posted on `handler` from ordered downloads, and called
     * directly from single-scene callbacks.
     */
    protected open fun onFileReady(fileName: String) {
    }

    protected abstract fun getSeekBarListener(): SeekBar.OnSeekBarChangeListener

    protected abstract fun initializeViews()

    fun markEndActivityOpen() {
        isEndActivityOpen2 = true
    }

    fun getDisplayedSceneNo(): Int {
        return currentSceneNo
    }

    /**
     * Used by `showPreloadedImage` to turn scene data into the thumbnail bitmap.
     */
    protected abstract fun decodePageBitmap(sceneData: Page): Bitmap

    /**
     * Subclasses perform the move. Callers include volume keys, bookmark and scene-list jumps,
     * streaming success and the auto-play task.
     */
    protected abstract fun moveToDirection(direction: MoveDirection)

    internal fun isActionBarShowing(): Boolean {
        return getViewer()?.supportActionBar?.isShowing ?: false
    }

    /**
     * True for every state except STOPPED, including SUSPENDED.
     */
    protected fun isAutoPlayRunning(): Boolean {
        return autoPlayController?.isActive() ?: false
    }

    protected fun isEndActivityOpen(): Boolean {
        return isEndActivityOpen2
    }

    /**
     * Only zooming counts as an active gesture here.
     */
    protected fun isGestureActive(): Boolean {
        return gestureDispatcher?.isZooming() ?: false
    }

    protected fun isBusy(): Boolean {
        return busy
    }

    protected fun setBusy(value: Boolean) {
        busy = value
    }

    /**
     * Returns the constant false unless a subclass overrides it. Many layout choices in `onCreate`
     * and `closeViewer` depend on it.
     */
    internal open fun isDoublePageMode(): Boolean {
        return isSpreadMode
    }

    /**
     * STOPPED means idle. FIRED means a timer is armed. WAITING_FOR_FIRE means the timer fired and
     * a forward move was requested. SUSPENDED means paused and waiting for `resumeFromSuspend`.
     */
    protected enum class AutoPlayState {
        STOPPED,
        FIRED,
        WAITING_FOR_FIRE,
        SUSPENDED
    }

    /**
     * Turns pages forward at the configured interval
     */
    protected inner class AutoPlayController {
        /**
         * Each `start` arms one single-shot `Timer`. When it fires, the page moves forward and the
         * state becomes WAITING_FOR_FIRE; `resumeIfWaiting` arms the next interval. The
         * keep-screen-on flag is held while a timer is armed.
         */
        private var timer: Timer? = null
        private var timerTask: AutoPlayTask? = null
        protected var state: AutoPlayState = AutoPlayState.STOPPED
        /**
         * Bound to the thread that creates the controller, so the task's page moves run there
         * rather than on the timer thread.
         */
        private val autoPlayHandler = Handler()

        /**
         * Two-mode content uses the Pv interval preference. Without a content manager or context,
         * the interval is 2 s.
         */
        private fun getIntervalSeconds(): Int {
            val vertical = getViewer()?.contentManager?.isModeTwo ?: return 2
            val ctx = context ?: return 2
            return if (vertical) AppPrefs.getDisplayIntervalPv(ctx) else AppPrefs.getDisplayInterval(ctx)
        }

        fun cancel() {
            cancelTimer()
            state = AutoPlayState.STOPPED
        }

        /**
         * Drops keep-screen-on and discards both the timer and its task, so a cancelled task
         * cannot fire later.
         */
        fun cancelTimer() {
            getViewer()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            timer?.let {
                it.cancel()
                it.purge()
            }
            timer = null
            timerTask?.cancel()
            timerTask = null
        }

        /**
         * Re-arms only after a fire; in every other state it does nothing.
         */
        fun resumeIfWaiting() {
            if (state == AutoPlayState.WAITING_FOR_FIRE) {
                start()
            }
        }

        /**
         * Null restores as STOPPED, and a non-enum value is ignored without cancelling. SUSPENDED
         * starts and then pauses, so it lands in SUSPENDED with no timer. WAITING_FOR_FIRE comes
         * back as FIRED.
         */
        fun restoreState(savedState: Serializable?) {
            val restored = savedState ?: AutoPlayState.STOPPED
            if (restored is AutoPlayState) {
                cancel()
                when (restored) {
                    AutoPlayState.SUSPENDED -> {
                        start()
                        pause()
                    }
                    AutoPlayState.FIRED, AutoPlayState.WAITING_FOR_FIRE -> start()
                    else -> {}
                }
            }
        }

        /**
         * Only a SUSPENDED controller restarts; `immediately` fires the first move without waiting
         * an interval.
         */
        fun resumeFromSuspend(immediately: Boolean = false) {
            if (state == AutoPlayState.SUSPENDED) {
                start(immediately)
            }
        }

        /**
         * Calling it again while FIRED is a no-op, so repeated calls never stack timers. From
         * WAITING_FOR_FIRE or SUSPENDED it arms a fresh timer.
         */
        fun start(immediately: Boolean = false) {
            if (state == AutoPlayState.FIRED) {
                return
            }
            state = AutoPlayState.FIRED
            // The interval is in seconds: 3 becomes a 3000 ms delay, or 0 ms when `immediately` is
            // true.
            val interval = getIntervalSeconds() * 1000
            getViewer()?.refreshOptionsMenu()
            getViewer()?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val task = AutoPlayTask()
            timerTask = task
            val newTimer = Timer()
            newTimer.schedule(task, if (immediately) 0L else interval.toLong())
            timer = newTimer
        }

        /**
         * The menu is refreshed only when the state actually changed to STOPPED.
         */
        fun stop() {
            pause()
            if (state != AutoPlayState.STOPPED) {
                state = AutoPlayState.STOPPED
                getViewer()?.refreshOptionsMenu()
            }
        }

        /**
         * Only FIRED or WAITING_FOR_FIRE become SUSPENDED; STOPPED stays STOPPED.
         */
        fun pause() {
            if (state == AutoPlayState.FIRED || state == AutoPlayState.WAITING_FOR_FIRE) {
                cancelTimer()
                state = AutoPlayState.SUSPENDED
            }
        }

        /**
         * Backs `isAutoPlayRunning`, so a paused controller counts as active.
         */
        fun isActive(): Boolean {
            return state != AutoPlayState.STOPPED
        }

        fun getStateSerializable(): Serializable {
            return state
        }

        /**
         * Runs on the `Timer` thread and posts its work to `autoPlayHandler`. A task that fires
         * after `stop` still moves forward once, but leaves the state as it is.
         */
        private inner class AutoPlayTask : TimerTask() {
            override fun run() {
                autoPlayHandler.post {
                    if (state == AutoPlayState.FIRED) {
                        state = AutoPlayState.WAITING_FOR_FIRE
                    }
                    moveToDirection(MoveDirection.FORWARD)
                }
            }
        }
    }

    /**
     * CURRENT redraws the current position without turning, as `onBookmarkAdded` requires.
     */
    enum class MoveDirection {
        NODIRECTION,
        CURRENT,
        FORWARD,
        BACKWARD
    }

    protected enum class SlideAction {
        NO_ACTION,
        L_TO_R,
        R_TO_L
    }

    /**
     * Each constant maps to the `TutorialPopup.PopupType` of the same name, sent as the intent
     * extra by `scheduleTutorialPopup`.
     */
    internal enum class TutorialType {
        READ {
            override val popupType: TutorialPopup.PopupType
                get() = TutorialPopup.PopupType.READ
        },
        TOOLBAR {
            override val popupType: TutorialPopup.PopupType
                get() = TutorialPopup.PopupType.TOOLBAR
        },
        LOUPE {
            override val popupType: TutorialPopup.PopupType
                get() = TutorialPopup.PopupType.LOUPE
        },
        GURIGURI {
            override val popupType: TutorialPopup.PopupType
                get() = TutorialPopup.PopupType.GURIGURI
        };

        /**
         * Each constant must provide this, so adding a type forces a popup mapping.
         */
        abstract val popupType: TutorialPopup.PopupType
    }
}
