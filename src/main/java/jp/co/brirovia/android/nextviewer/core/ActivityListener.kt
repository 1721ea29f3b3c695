package jp.co.brirovia.android.nextviewer.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import java.io.Serializable

/**
 * Told of the life of the viewer's activities (intent extra "param_nextviewer_listener"), so the
 * app that starts the viewer can add to them.
 */
interface ActivityListener : Serializable {
    /** A result that came back to the activity. */
    class ActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

    /** Before the activity's own onCreate (BasePreferenceActivity). */
    fun onActivityPreCreate(activity: Activity, savedInstanceState: Bundle?) {
    }

    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)

    fun onActivityCreated(activity: Activity) {
    }

    fun onActivityRestarted(activity: Activity) {
    }

    fun onActivityStarted(activity: Activity)

    fun onActivityResumed(activity: Activity)

    fun onActivityPaused(activity: Activity)

    fun onActivityStopped(activity: Activity)

    fun onActivityDestroyed(activity: Activity)

    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle)

    fun onActivityResult(activity: Activity, result: ActivityResultEvent)

    fun onOptionsItemSelected(item: MenuItem)
}
