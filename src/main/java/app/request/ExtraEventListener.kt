package app.request

import android.app.Activity
import java.io.Serializable

/**
 * Told of what happens in the viewer (intent extra "param_extra_event_listener"), so the app that
 * starts it can show its own overlays, renew the ticket and log.
 */
interface ExtraEventListener : Serializable {
    fun onPageStart(activity: Activity, disableScreenCapture: Boolean)

    fun onPageEnd(activity: Activity, showGuriGuri: Boolean)

    fun onPageChanged(activity: Activity, showGuriGuri: Boolean)

    fun onHideOverlay(activity: Activity)

    fun onTitleChange(activity: Activity, hideActionBar: Boolean, title: String)

    /** The ticket has expired: the listener fetches a new one and hands it to Viewer.updateTicket. */
    fun showDownloadDialog(activity: Activity)

    fun logOrientation(activity: Activity, isLaunch: Boolean)

    fun onClose(activity: Activity)

    fun updateTipState(activity: Activity, showTip: Boolean)

    fun updateOverlay(activity: Activity, hideActionBar: Boolean)
}
