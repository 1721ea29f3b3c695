/*
 * Implements the ActivityListener callbacks with empty bodies, so a subclass overrides only the
 * events it needs and inherits do-nothing handling for the rest, including saved state and menu
 * selection.
 */
package app.request

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import jp.co.brirovia.android.nextviewer.core.ActivityListener

/** No-op implementation of [ActivityListener] for subclasses to override. */
open class NoOpViewerCallbacks : ActivityListener {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Activity results are ignored unless a subclass overrides this.
     */
    override fun onActivityResult(activity: Activity, result: ActivityListener.ActivityResultEvent) {}

    override fun onOptionsItemSelected(item: MenuItem){}
}
