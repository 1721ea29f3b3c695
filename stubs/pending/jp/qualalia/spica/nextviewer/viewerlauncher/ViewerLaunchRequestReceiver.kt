/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package jp.qualalia.spica.nextviewer.viewerlauncher

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.config.AppPrefs

/** Opens the viewer for a link from the site; the stand-in keeps only the count of such launches. */
class ViewerLaunchRequestReceiver : AppCompatActivity() {
    class LaunchCounter {
        companion object LaunchCountAccess {
            private val LAUNCH_COUNT_KEY = "key_launchFromSiteCount"

            fun setLaunchCount(context: Context, launchCount: Int) {
                AppPrefs.putInt(context, LAUNCH_COUNT_KEY, launchCount)
            }
        }
    }
}
