/*
 * Stand-in for the reader of the same name in src/main/java, which is not built yet.
 * tools/android-prepare.sh compiles a file of stubs/reader only while the file of the same path is
 * listed in tools/not-built.txt, so it drops out when the real one comes in. Over the real
 * ViewerFragment it only shows the current scene, decoded by the content model, in the content
 * frame; it turns no pages.
 */
package app.comic.reader

import android.graphics.Bitmap
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import app.bitmapfont.Page
import app.request.CaptureCallback
import app.request.ViewerIds

class PageViewActivity : ViewerFragment() {
    override fun initializeViews() = moveToDirection(MoveDirection.CURRENT)

    override fun moveToDirection(direction: MoveDirection) {
        val viewer = getViewer() ?: return
        val scene = viewer.dataFactory?.getScene(currentSceneNo) ?: return
        val frame = viewer.findViewById<FrameLayout>(ViewerIds.CONTENT_FRAME) ?: return
        frame.removeAllViews()
        frame.addView(ImageView(viewer).apply { setImageBitmap(decodePageBitmap(scene)) })
    }

    override fun decodePageBitmap(sceneData: Page): Bitmap = sceneData.renderPage()

    override fun getSeekBarListener() = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    override fun requestTicket(callback: CaptureCallback) {}
    override fun onGestureReset() {}
    override fun onDown(e: MotionEvent) = false
    override fun onShowPress(e: MotionEvent) {}
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = false
    override fun onLongPress(e: MotionEvent) {}
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) = false

    companion object {
        fun create(): PageViewActivity = PageViewActivity()
    }
}
