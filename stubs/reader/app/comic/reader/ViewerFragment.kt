/*
 * Stand-in for the reader (src/main/java/app/comic/reader/ViewerFragment.kt), which is not built
 * yet. tools/android-prepare.sh compiles a file of stubs/reader only while the file of the same
 * path is listed in tools/not-built.txt, so each one drops out when the real one comes in. It
 * shows the scene that the launch flow hands on (HeaderCache.version), decoded by the content
 * model, in the content frame.
 */
package app.comic.reader

import android.widget.FrameLayout
import android.widget.ImageView
import app.request.ViewerIds

abstract class ViewerFragment : BaseViewerFragment() {
    override fun onResume() {
        super.onResume()
        val viewer = getViewer() ?: return
        val scene = viewer.dataFactory?.getScene(viewer.contentManager?.version ?: 1) ?: return
        val frame = viewer.findViewById<FrameLayout>(ViewerIds.CONTENT_FRAME) ?: return
        frame.removeAllViews()
        frame.addView(ImageView(viewer).apply { setImageBitmap(scene.renderPage()) })
    }
}
