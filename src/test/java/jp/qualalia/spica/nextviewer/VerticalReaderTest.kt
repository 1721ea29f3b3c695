package jp.qualalia.spica.nextviewer

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import app.comic.reader.VerticalViewerFragment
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

/**
 * The vertical reader (VerticalViewerFragment) on a downloaded panel episode of the server stand-in whose
 * scene 3 is blank (one solid colour) and scene 5 a copy of scene 4, drawn through the GL stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GlStandIn.Gles10::class, GlStandIn.Gles11::class, GlStandIn.Gles20::class, GlStandIn.Utils::class, GlStandIn.Surface::class])
class VerticalReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val blue = 0xff3060c0.toInt()
    private val red = 0xffc03060.toInt()

    @Before
    fun startServer() {
        readerDevice()
    }

    private fun open(): Pair<Viewer, VerticalViewerFragment> {
        // the reader chosen to read vertically
        AppPrefs.setReadingDirection(app, 2)
        val viewer = Robolectric.buildActivity(Viewer::class.java, episodeOfTheContentServer(2003, "1")).setup().get()
        val reader = until { viewer.stateFragment as? VerticalViewerFragment }
        until { GlStandIn.frames.lastOrNull()?.takeIf { it.draws.isNotEmpty() } }
        return viewer to reader
    }


    private fun tap(viewer: Viewer, x: Float, y: Float = 200f) {
        val time = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        viewer.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The next frame the reader draws. */
    private fun capture(reader: VerticalViewerFragment): Bitmap {
        var captured: Bitmap? = null
        reader.requestTicket { captured = it }
        return until { captured }
    }

    /** The colours at the top of the scenes drawn in the last frame (16-bit textures round them a little). */
    private fun drawn() = GlStandIn.frames.last().draws.mapNotNull { draw ->
        draw.texture?.getPixel(10, 10)?.let { c -> listOf(blue, red).firstOrNull { near(it, c) } ?: c }
    }

    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 0xff) - (b shr it and 0xff)) < 8 }

    @Test
    fun tapsScrollSceneBySceneOverBlankAndRepeatedScenesToTheEndScreen() {
        val (viewer, reader) = open()
        assertEquals(blue, drawn().first())
        // a tap in the left third snaps on to the next scene: the blank scene 3 is hidden and the
        // repeated scene 5 is merged into scene 4, and after the last scene the end screen opens
        val visited = mutableListOf(reader.getDisplayedSceneNo())
        val end = until {
            shadowOf(viewer).nextStartedActivityForResult?.intent?.takeIf { it.component!!.className == End::class.java.name }
                ?: run {
                    tap(viewer, 10f)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                    reader.getDisplayedSceneNo().takeIf { it != visited.last() }?.let { visited.add(it) }
                    null
                }
        }
        assertEquals(listOf(1, 2, 4, 6), visited)
        assertEquals(6, end.getIntExtra("param_current_scene_no", 0))
    }

    @Test
    fun aLongPressShowsTheLoupeOverTheSceneAndAFlingScrollsOn() {
        val (viewer, reader) = open()
        // a long press shows the loupe where the finger is: a lens framed by a white ring, that
        // magnifies the scene under the finger (blue above its grey lower half at y 235)
        val down = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160f, 200f, 0))
        val lens = until { capture(reader).takeIf { f -> (0 until f.width).any { f.getPixel(it, 200) == Color.WHITE } } }
        assertEquals(true, near(blue, lens.getPixel(160, 240)))
        viewer.onTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, 160f, 200f, 0))

        // a quick upward swipe flings the scenes on
        val time = SystemClock.uptimeMillis()
        viewer.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160f, 400f, 0))
        for (i in 1..4) viewer.onTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 160f, 400f - i * 60, 0))
        viewer.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 160f, 160f, 0))
        until { reader.getDisplayedSceneNo().takeIf { it > 1 } }
        until { red.takeIf { drawn().contains(red) } }
    }

    @Test
    fun turningTheDeviceWhileReadingAWebtoonKeepsOneCanvas() {
        // a webtoon opens in the vertical reader whatever the reading direction
        val controller = Robolectric.buildActivity(Viewer::class.java, episodeOfTheContentServer(2003, "1").putExtra("param_webtoon_flg", true)).setup()
        val viewer = controller.get()
        until { viewer.stateFragment as? VerticalViewerFragment }
        until { GlStandIn.frames.lastOrNull()?.takeIf { it.draws.isNotEmpty() } }

        // the viewer handles the turn itself: the reader lays its views out anew, in place of the old ones
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val content = viewer.findViewById<FrameLayout>(R.id.CONTENT_FRAME)!!
        assertEquals(1, (0 until content.childCount).count { content.getChildAt(it) is GLSurfaceView })
        assertEquals(true, viewer.stateFragment is VerticalViewerFragment)
    }
}
