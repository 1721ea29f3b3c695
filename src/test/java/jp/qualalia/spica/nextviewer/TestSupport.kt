package jp.qualalia.spica.nextviewer

import android.os.Looper
import app.story2.ConnectivityHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServerStandIn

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
