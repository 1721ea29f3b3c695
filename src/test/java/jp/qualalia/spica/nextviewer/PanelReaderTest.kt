package jp.qualalia.spica.nextviewer

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.SeekBar
import app.bookmark.BookmarkManager
import app.bookmark.BookmarkStoreProvider
import app.comic.reader.ComaSceneViewer
import app.config.AppPrefs
import app.request.R
import jp.co.brirovia.android.nextviewer.core.DataSettingActivity
import jp.co.brirovia.android.nextviewer.core.End
import jp.co.brirovia.android.nextviewer.core.TutorialPopup
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.co.brirovia.android.nextviewer.core.widget.ReversedSeekBar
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.math.abs

/** The panel reader (ComaSceneViewer) on a downloaded episode of the server stand-in, drawn through the GL stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GlStandIn.Gles10::class, GlStandIn.Gles11::class, GlStandIn.Gles20::class, GlStandIn.Utils::class, GlStandIn.Surface::class])
class PanelReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uniqueId = "2002+ofu-2002"
    private val blue = 0xff3060c0.toInt()
    private val red = 0xffc03060.toInt()
    private val yellow = 0xffc0c030.toInt()

    @Before
    fun startServer() {
        readerDevice()
    }

    private fun open(): Pair<Viewer, ComaSceneViewer> {
        val viewer = Robolectric.buildActivity(Viewer::class.java, episodeOfTheContentServer(2002, "1")).setup().get()
        val reader = until { viewer.stateFragment as? ComaSceneViewer }
        until { frame()?.takeIf { it.draws.isNotEmpty() } }
        return viewer to reader
    }


    private fun frame() = GlStandIn.frames.lastOrNull()

    /** The colour of the pages drawn in the last frame, one per draw (16-bit textures round it a little). */
    private fun drawnColors() = frame()!!.draws.mapNotNull { draw -> draw.texture?.getPixel(30, 40)?.let { c -> listOf(blue, red, yellow).firstOrNull { near(it, c) } ?: c } }

    private fun width(draw: GlStandIn.Draw) = draw.window.filterIndexed { i, _ -> i % 2 == 0 }.let { it.max() - it.min() }

    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 0xff) - (b shr it and 0xff)) < 8 }

    private fun tap(viewer: Viewer, x: Float, y: Float = 200f) {
        val time = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        viewer.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Waits for the running animation to end: the reader's GL view draws on request again. */
    private fun settle(viewer: Viewer) {
        val view = viewer.findViewById<android.widget.FrameLayout>(R.id.CONTENT_FRAME)!!.getChildAt(0) as GLSurfaceView
        until { (view.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY).takeIf { it } }
    }

    /** A tap in the left third goes forward. */
    private fun forward(viewer: Viewer) = tap(viewer, 10f)

    @Test
    fun tapsMoveStepThenSceneThroughItsTransition() {
        val (viewer, reader) = open()
        assertEquals(listOf(blue), drawnColors())
        val placed = frame()!!.draws.single().window.clone()

        // scene 1, step 2: the same page scrolls to the step's place
        forward(viewer)
        until { frame()!!.draws.single().window.takeIf { !it.contentEquals(placed) } }
        settle(viewer)
        assertEquals(1, reader.getDisplayedSceneNo())

        // volume down: scene 2 comes in through its wipe, for a while both pages in one frame
        key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN)
        until { drawnColors().takeIf { it.containsAll(listOf(blue, red)) } }
        until { drawnColors().takeIf { it == listOf(red) } }
        assertEquals(2, reader.getDisplayedSceneNo())
        // the reading position follows the page
        assertEquals(2, BookmarkStoreProvider.getInstance().find(app, uniqueId)!!.sceneNo)

        // volume up goes back to scene 1, on its last step
        settle(viewer)
        key(viewer, KeyEvent.KEYCODE_VOLUME_UP)
        until { drawnColors().takeIf { it == listOf(blue) } }
        assertEquals(1, reader.getDisplayedSceneNo())
    }

    private fun key(viewer: Viewer, code: Int) {
        viewer.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
        viewer.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun seekBarJumpVibrationAutoAdvanceThroughTheMeshAndTheEndScreen() {
        AppPrefs.setBoolean(app, "doVibe", true)
        val (viewer, reader) = open()
        val pageWidth = width(frame()!!.draws.single())
        val seekBar = viewer.findViewById<ReversedSeekBar>(R.id.viewer_thumb_right_to_left)
        val listener = shadowOf(seekBar as SeekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = 2
        listener.onProgressChanged(seekBar, 2, true)
        listener.onStopTrackingTouch(seekBar)

        // scene 3 vibrates for its effect, then moves on by itself to scene 4 through its 0x1300
        // transition: frame by frame, scene 3 zooms in, then scene 4 out of a zoom
        val first = GlStandIn.frames.size
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        until { (vibrator.isVibrating || vibrator.milliseconds > 0).takeIf { it } }
        until { reader.getDisplayedSceneNo().takeIf { it == 4 } }
        settle(viewer)
        val zoomed = GlStandIn.frames.drop(first).count { f -> f.draws.any { width(it) > pageWidth * 1.5f } }
        assertTrue(zoomed > 10)
        assertEquals(listOf(yellow), drawnColors())
        until { (!vibrator.isVibrating).takeIf { it } }

        // past the last scene the end screen opens
        until { shadowOf(viewer).peekNextStartedActivityForResult() ?: run { forward(viewer); null } }
        val end = shadowOf(viewer).nextStartedActivityForResult.intent
        assertEquals(End::class.java.name, end.component!!.className)
        assertEquals(4, end.getIntExtra("param_last_scene_no", 0))
    }

    @Test
    fun autoPlayTurnsStepsAndScenesAtTheInterval() {
        AppPrefs.putString(app, "DisplayInterval", "1")
        val (viewer, reader) = open()
        // a tap in the middle opens the bars, where the play button is
        tap(viewer, 160f)
        viewer.findViewById<android.view.View>(R.id.viewer_autoplay_button)!!.performClick()
        until { reader.getDisplayedSceneNo().takeIf { it == 2 } }
        assertTrue(viewer.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun theReadingTutorialOpensAfterTheBarsHideUnlessAPageTurnsFirst() {
        val (viewer, _) = open()
        // the bars opened by a tap in the middle hide by themselves; five seconds later the
        // reading tutorial opens
        tap(viewer, 160f)
        val popup = until { shadowOf(viewer).nextStartedActivity }
        assertEquals(TutorialPopup.PopupType.READ, popup.getSerializableExtra(TutorialPopup.popupTypeKey()))
        assertTrue(!viewer.supportActionBar!!.isShowing)

        // a scene turned after the hide cancels it, and the tutorial counts as seen
        tap(viewer, 160f)
        val toolbar = viewer.findViewById<android.view.View>(R.id.viewer_toolbar)!!
        until { (toolbar.visibility == android.view.View.GONE && toolbar.animation == null).takeIf { it } }
        until { AppPrefs.isDetailReadShown(app).takeIf { it } ?: run { forward(viewer); null } }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        Thread.sleep(600)
        assertEquals(null, shadowOf(viewer).nextStartedActivity)
    }

    @Test
    fun loupeOnLongPressAndABookmarkFromTheMenu() {
        val (viewer, reader) = open()
        // a long press shows the loupe where the finger is: a lens framed by a white ring
        val time = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 200f, 0))
        Thread.sleep(700)
        var captured: Bitmap? = null
        reader.requestTicket { captured = it }
        val frame = until { captured }
        assertTrue((0 until frame.width).any { frame.getPixel(it, 200) == Color.WHITE })
        viewer.onTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, 100f, 200f, 0))

        shadowOf(viewer).clickMenuItem(android.view.Menu.FIRST + 2)
        val dialog = until { ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog }
        shadowOf(dialog).clickOnItem(0)
        assertEquals(1, BookmarkManager.getInstance().find(app, uniqueId)!!.sceneNo)
    }

    @Test
    fun preventPeepingFromTheMenu() {
        val (viewer, _) = open()
        val cover = viewer.findViewById<android.view.View>(R.id.viewer_prevent_peeping_cover)!!
        shadowOf(viewer).clickMenuItem(android.view.Menu.FIRST + 31)
        assertEquals(android.view.View.VISIBLE, cover.visibility)
        assertTrue(AppPrefs.isPreventPeepingEnabled(app))

        // the pattern dialog opens over a capture of the page; turning it off there hides the cover
        shadowOf(viewer).clickMenuItem(android.view.Menu.FIRST + 32)
        val dialog = until { ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog }
        val captured = (dialog.findViewById<android.widget.ImageView>(R.id.capturedImage).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        assertEquals(blue, captured.getPixel(160, 200))
        dialog.findViewById<android.widget.CompoundButton>(R.id.preventPeepingSwitch).isChecked = false
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { (cover.visibility == android.view.View.GONE).takeIf { it } }
        assertTrue(!AppPrefs.isPreventPeepingEnabled(app))
    }

    @Test
    fun thePatternDialogClosedRightAfterTurningTheGuardOnClosesCleanly() {
        val (viewer, reader) = open()
        shadowOf(viewer).clickMenuItem(android.view.Menu.FIRST + 32)
        val dialog = until { ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog }
        val fragment = reader.childFragmentManager.findFragmentByTag("preventPeepingPatternDialog") as androidx.fragment.app.DialogFragment
        // turning the guard on scrolls the chosen pattern into view 100 ms later; the dialog is
        // gone by then
        dialog.findViewById<android.widget.CompoundButton>(R.id.preventPeepingSwitch).isChecked = true
        fragment.dismiss()
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, reader.childFragmentManager.findFragmentByTag("preventPeepingPatternDialog"))
        assertTrue(!viewer.isFinishing)
    }

    @Test
    fun settingsFromTheMenuOfferThisReadersInterval() {
        val (viewer, _) = open()
        shadowOf(viewer).clickMenuItem(4)
        val intent = shadowOf(viewer).nextStartedActivity
        val settings = Robolectric.buildActivity(DataSettingActivity::class.java, intent).setup().get()
        @Suppress("DEPRECATION")
        val screen = (settings.fragmentManager.findFragmentById(R.id.settingFragment) as android.preference.PreferenceFragment).preferenceScreen
        assertTrue(screen.findPreference("DisplayIntervalPv") == null)
        (screen.findPreference("DisplayInterval") as android.preference.ListPreference).value = "5"
        assertEquals(5, AppPrefs.getDisplayInterval(app))
    }
}
