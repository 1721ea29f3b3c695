package jp.qualalia.spica.nextviewer

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.os.Looper
import app.request.PlaybackMode
import app.story2.ConnectivityHelper
import jp.co.brirovia.android.nextviewer.core.Viewer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.ServerStandIn
import java.time.Duration

/** The server stand-in of this test JVM, with the app's settings pointed at it. */
fun server(): ServerStandIn = ServerStandIn.startForApp()

/** The stand-in's xid of the episode with this wa_id, or of its sample. */
fun xid(waId: Int, sample: Boolean = false): String = server().xid(waId, sample)

/** Logs the app in as the stand-in's user with this token. */
fun logIn(token: String = "token-hanako") {
    ConnectivityHelper.saveToken(RuntimeEnvironment.getApplication(), token)
}

/** Runs the main looper until the condition holds (answers of the server arrive there). */
fun <T> awaitMain(timeoutMs: Long = 30_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Runs the main looper (its clock too) and the app's threads until the condition holds. */
fun <T> until(timeoutMs: Long = 30_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/**
 * The stand-in as shipped, room on the disk for the viewer's files, and a device with OpenGL ES
 * 2.0, so the readers draw with GlRenderer2.
 */
fun readerDevice() {
    server().reset()
    val app = RuntimeEnvironment.getApplication()
    ShadowStatFs.registerStats(app.cacheDir, 1_000_000, 900_000, 900_000)
    val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(activityManager).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
}

/** The Viewer intent for the content server's episode N (content.json: ticket tk-N, obfuid ofu-N). */
fun episodeOfTheContentServer(number: Int, viewMode: String, mode: PlaybackMode = PlaybackMode.DOWNLOAD): Intent =
    Intent(RuntimeEnvironment.getApplication(), Viewer::class.java)
        .putExtra("param_ticket", "tk-$number")
        .putExtra("param_obfuid", "ofu-$number")
        .putExtra("param_view_mode", viewMode)
        .putExtra("param_unique_id", "$number+ofu-$number")
        .putExtra("param_download_type", mode.ordinal)
