/*
 * Runs TransitionView with TransitionRenderer inside a bare Activity under Robolectric, with
 * GlStandIn shadowing the GLES and surface classes. Each test sets an image or blend on the
 * renderer, then advances the main looper's clock so the view renders frames. Results are read two
 * ways: GlStandIn.frames records each frame's draws and their textures, and setCaptureCallback
 * hands back a bitmap of the next drawn frame.
 */
package jp.qualalia.spica.nextviewer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.widget.FrameLayout
import app.bitmapfont.Page
import app.mesh.ShapeConfig
import app.request.EsVersion
import app.transition.TransitionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import transition.TransitionRenderer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GlStandIn.Gles10::class, GlStandIn.Gles11::class, GlStandIn.Gles20::class, GlStandIn.Utils::class, GlStandIn.Surface::class])
class TransitionViewTest {

    /** The panel reader's GL view as ComaSceneViewer sets it up, 300 x 300 on screen. */
    private fun show(version: EsVersion): Pair<TransitionRenderer, TransitionView> {
        // setup() takes the activity through create, start and resume, so the surface view added
        // below is attached and laid out at 300 x 300.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 200 x 200 matches the bitmaps from scene(), so no test scales a scene to fit the page.
        val renderer = TransitionRenderer().apply { setPageSize(200, 200) }
        val view = TransitionView(activity, renderer, version)
        activity.setContentView(FrameLayout(activity).apply { addView(view.surfaceView, FrameLayout.LayoutParams(300, 300)) })
        return renderer to view
    }

    /**
     * Left half (x 0 to 99) in the left colour and right half (x 100 to 199) in the right colour,
     * so scene(RED, BLUE) is red at (10, 10) and blue at (150, 190).
     */
    private fun scene(left: Int, right: Int) = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565).also {
        val canvas = Canvas(it)
        canvas.drawColor(left)
        canvas.drawRect(100f, 0f, 200f, 200f, Paint().apply { color = right })
    }

    /**
     * idleFor moves the looper's clock forward by ms and runs every task due by then, so render
     * ticks and animation time advance together.
     */
    private fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun eachRendererDrawsTheScene() {
        // Each version gets a fresh activity and view from show(), so nothing carries over from
        // the GLES 1.1 pass into the 2.0 one.
        for (version in listOf(EsVersion.VERSION_1_1, EsVersion.VERSION_2_0)) {
            val (renderer, view) = show(version)
            renderer.setImage(1, scene(Color.RED, Color.BLUE), Color.BLACK, 0, 0, 1f)
            var captured: Bitmap? = null
            view.setCaptureCallback { captured = it }
            runFor(100)

            // single() fails unless the last frame held exactly one draw, and that draw's texture
            // is the uploaded scene bitmap.
            val texture = GlStandIn.frames.last().draws.single().texture
            assertEquals(Color.RED, texture.getPixel(10, 10))
            assertEquals(Color.BLUE, texture.getPixel(150, 190))
            // The !! fails the test if no frame was captured within the 100 ms run.
            val frame = captured!!
            assertEquals(Color.RED, frame.getPixel(50, 100))
            assertEquals(Color.BLUE, frame.getPixel(150, 100))
            // x 250 lies past the 200 px scene, so it shows Color.BLACK, the background colour
            // passed to setImage.
            assertEquals(Color.BLACK, frame.getPixel(250, 100))
        }
    }

    @Test
    fun loupeMagnifiesTheSceneWhileDragging() {
        val (renderer, view) = show(EsVersion.VERSION_2_0)
        renderer.setImage(1, scene(Color.RED, Color.BLUE), Color.BLACK, 0, 0, 1f)
        // ComaSceneViewer.onDragStart: drag mode on, the lens at the finger
        renderer.setPaused(true)
        renderer.setOffset(90f, 100f)
        var captured: Bitmap? = null
        view.setCaptureCallback { captured = it }
        runFor(100)

        val frame = captured!!
        // 15 px right of the centre the lens shows the scene 7.5 px right of it, still red
        assertEquals(Color.RED, frame.getPixel(105, 100))
        // (130, 20) is about 89 px from the lens centre (90, 100), outside the 60 px radius, so it
        // shows the scene unmagnified, blue because x is at least 100.
        assertEquals(Color.BLUE, frame.getPixel(130, 20))
        // the lens (radius 60 in a 300 px view) is framed by a white ring
        assertEquals(Color.WHITE, frame.getPixel(151, 100))
    }

    @Test
    fun transitionRunsThroughItsShapeToTheEnd() {
        val (renderer, view) = show(EsVersion.VERSION_2_0)
        renderer.setImage(1, scene(Color.RED, Color.RED), Color.BLACK, 0, 0, 1f)
        runFor(100)

        // The next scene comes in by type 0x0B01 (20 bands that widen together) over 320 ms, as
        // ComaSceneViewer starts it.
        val next = Page().apply { transitionType = 0x0B01; transitionDuration = 320; transitionRepeat = 1 }
        var finished = 0
        // The completion callback counts finishes and undoes the lockInput taken below, then asks
        // for one more frame after the blend.
        renderer.startBlend(scene(Color.RED, Color.RED), 2, scene(Color.BLUE, Color.BLUE), Color.BLACK, 1f,
            ShapeConfig(next, 0, 1f, 200, 200)) {
            finished++
            view.unlockInput()
            view.requestRender()
        }
        view.lockInput()
        // Frames recorded before the blend starts are skipped by this index.
        val first = GlStandIn.frames.size
        // 1000 ms runs well past the 320 ms duration, so the blend must have finished by the
        // asserts.
        runFor(1000)

        assertEquals(1, finished)
        val shown = GlStandIn.frames.drop(first).map { frame ->
            val pixels = IntArray(200 * 200)
            // GlStandIn.paint renders the recorded frame into a 200 x 200 bitmap, and the count of
            // blue pixels measures how much of the next scene is showing.
            GlStandIn.paint(frame).getPixels(pixels, 0, 200, 0, 0, 200, 200)
            pixels.count { it == Color.BLUE }
        }
        assertTrue(shown.size > 15)
        // 4000 is a tenth of the 40000 pixels, so the first frame shows the blend only just begun.
        assertTrue(shown.first() < 4000)
        // The list equals its sorted copy only if blue never shrinks from one frame to the next.
        assertEquals(shown.sorted(), shown)
        assertEquals(200 * 200, shown.last())
    }
}
