package jp.qualalia.spica.nextviewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.SeekBar
import app.bookmark.BookmarkStoreProvider
import app.comic.reader.PageViewActivity
import app.config.AppPrefs
import app.request.R
import jp.co.brirovia.android.nextviewer.core.End
import jp.co.brirovia.android.nextviewer.core.Viewer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.math.abs

/** The page reader (PageViewActivity) on a downloaded page episode of the server stand-in, read right to left. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GlStandIn.Gles10::class, GlStandIn.Gles11::class, GlStandIn.Gles20::class, GlStandIn.Utils::class, GlStandIn.Surface::class])
class PageReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uniqueId = "2001+ofu-2001"
    private val blue = 0xff3060c0.toInt()
    private val red = 0xffc03060.toInt()
    private val green = 0xff30c060.toInt()
    private val yellow = 0xffc0c030.toInt()
    private val purple = 0xff6030c0.toInt()

    @Before
    fun startServer() {
        readerDevice()
    }

    private fun open(): Pair<Viewer, PageViewActivity> {
        val viewer = Robolectric.buildActivity(Viewer::class.java, episodeOfTheContentServer(2001, "2")).setup().get()
        return viewer to until { viewer.stateFragment as? PageViewActivity }
    }


    /** What the single-page view shows. */
    private fun frame(viewer: Viewer): Bitmap? {
        val view = viewer.findViewById<FrameLayout>(R.id.CONTENT_FRAME)!!.getChildAt(0)?.takeIf { it.width > 0 } ?: return null
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply { view.draw(Canvas(this)) }
    }

    /** The colour at the centre of the single-page view. */
    private fun shown(viewer: Viewer) = frame(viewer)?.run { getPixel(width / 2, height / 2) }

    /** Lets a page's animation end (its frames run on the looper's clock). */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits for the page, then for its animation to end. */
    private fun showsPage(viewer: Viewer, color: Int) {
        until { shown(viewer)?.takeIf { it == color } }
        settle()
    }

    private fun tap(viewer: Viewer, x: Float, y: Float = 200f) {
        val time = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        viewer.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Gives the input again until the reader has taken it (input is not taken while a page settles). */
    private fun moveTo(reader: PageViewActivity, scene: Int, input: () -> Unit) =
        until { reader.getDisplayedSceneNo().takeIf { it == scene } ?: run { input(); null } }

    private fun swipe(viewer: Viewer, fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200f, 0))
        for (i in 1..4) viewer.onTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200f, 0))
        viewer.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, 200f, 0))
    }

    private fun pinch(viewer: Viewer, spread: Float) {
        val time = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        fun event(action: Int, d: Float, count: Int = 2) = MotionEvent.obtain(time, time, action, count, props,
            Array(2) { MotionEvent.PointerCoords().apply { x = 160f + (if (it == 0) -d else d); y = 200f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        viewer.onTouchEvent(event(MotionEvent.ACTION_DOWN, 40f, 1))
        viewer.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40f))
        viewer.onTouchEvent(event(MotionEvent.ACTION_MOVE, 40f * spread))
        viewer.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40f * spread))
        viewer.onTouchEvent(event(MotionEvent.ACTION_UP, 40f * spread, 1))
    }

    @Test
    fun pagesTurnByTapKeyAndSwipeTheSeekBarJumpsAPinchZoomsAndALongPressShowsTheLoupe() {
        val (viewer, reader) = open()
        showsPage(viewer, blue)

        // right to left: a tap in the left third goes forward, the volume-up key back, and a
        // swipe to the right forward again
        moveTo(reader, 2) { tap(viewer, 10f) }
        showsPage(viewer, red)
        moveTo(reader, 1) {
            viewer.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
            viewer.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        }
        showsPage(viewer, blue)
        moveTo(reader, 2) { swipe(viewer, 40f, 280f) }
        showsPage(viewer, red)

        // the seek bar (reversed, right to left) jumps to page 4, and the indicator follows
        val seekBar = viewer.findViewById<SeekBar>(R.id.viewer_thumb_right_to_left)
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = 3
        listener.onProgressChanged(seekBar, 3, true)
        listener.onStopTrackingTouch(seekBar)
        showsPage(viewer, yellow)
        assertEquals(4, reader.getDisplayedSceneNo())
        assertEquals("4 / 6", viewer.findViewById<android.widget.TextView>(R.id.page_number_text)!!.text.toString())

        // the page is fitted to the width with black above it, until a pinch zooms it in
        val top = { until { frame(viewer) }.getPixel(160, 2) }
        assertEquals(Color.BLACK, top())
        pinch(viewer, 2f)
        until { top().takeIf { it == yellow } }

        // a long press shows the loupe where the finger is: a lens framed by a white ring
        val time = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160f, 200f, 0))
        until { frame(viewer)?.takeIf { f -> (0 until f.width).any { f.getPixel(it, 200) == Color.WHITE } } }
    }

    /** The next frame the spread view draws. */
    private fun capture(reader: PageViewActivity): Bitmap {
        var captured: Bitmap? = null
        reader.requestTicket { captured = it }
        return until { captured }
    }

    /** The colours of the pages the spread view drew in its last frame (16-bit textures round them a little). */
    private fun spread() = GlStandIn.frames.lastOrNull()?.draws.orEmpty().mapNotNull { draw ->
        draw.texture?.getPixel(10, 10)?.let { c -> listOf(blue, red, green, yellow, purple).firstOrNull { near(it, c) } }
    }.toSet()

    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 0xff) - (b shr it and 0xff)) < 8 }

    @Test
    fun landscapeShowsTwoPagesASpreadTurnsBySpreadsAndShowsTheLoupe() {
        RuntimeEnvironment.setQualifiers("+land")
        BookmarkStoreProvider.getInstance().save(app, uniqueId, 2, 0)
        val (viewer, reader) = open()
        until { spread().takeIf { it == setOf(red, green) } }
        moveTo(reader, 4) { tap(viewer, 10f) }
        until { spread().takeIf { it == setOf(yellow, purple) } }
        settle()

        // a long press shows the loupe over the spread too
        val time = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 235f, 160f, 0))
        until { capture(reader).takeIf { f -> (0 until f.width).any { f.getPixel(it, 160) == Color.WHITE } } }
    }

    @Test
    fun autoPlayTurnsPagesAtTheIntervalAndTheLastPageOpensTheEndScreen() {
        AppPrefs.putString(app, "DisplayIntervalPv", "1")
        val (viewer, reader) = open()
        showsPage(viewer, blue)
        // a tap in the middle opens the bars, where the play button is
        tap(viewer, 160f)
        viewer.findViewById<android.view.View>(R.id.viewer_autoplay_button)!!.performClick()
        until { reader.getDisplayedSceneNo().takeIf { it == 3 } }
        // past the last page the end screen opens (hints may open before it)
        val end = until { shadowOf(viewer).nextStartedActivityForResult?.intent?.takeIf { it.component!!.className == End::class.java.name } }
        assertEquals(6, end.getIntExtra("param_current_scene_no", 0))
    }
}
