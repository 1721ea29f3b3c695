/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package app.viewer.dialog

import android.app.Activity
import app.request.ExtraEventListener
import java.io.Serializable

/** The viewer's overlay (title bar, tips); the stand-in leaves the viewer's own overlay as it is. */
internal class ViewerOverlayController : ExtraEventListener, Serializable {
    override fun onPageStart(activity: Activity, disableScreenCapture: Boolean) {}

    override fun onPageEnd(activity: Activity, showGuriGuri: Boolean) {}

    override fun onPageChanged(activity: Activity, showGuriGuri: Boolean) {}

    override fun onHideOverlay(activity: Activity) {}

    override fun onTitleChange(activity: Activity, hideActionBar: Boolean, title: String) {}

    override fun showDownloadDialog(activity: Activity) {}

    override fun logOrientation(activity: Activity, isLaunch: Boolean) {}

    override fun onClose(activity: Activity) {}

    override fun updateTipState(activity: Activity, showTip: Boolean) {}

    override fun updateOverlay(activity: Activity, hideActionBar: Boolean) {}
}
