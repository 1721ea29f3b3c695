package jp.qualalia.spica.nextviewer

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.net.ConnectivityManager
import android.os.Looper
import app.book.storage.BookshelfRepository
import app.data.repository.BookRepository
import app.request.PlaybackMode
import app.story2.ConnectivityHelper
import io.reactivex.Single
import jp.co.brirovia.android.nextviewer.core.Viewer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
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

/** Copies the user's shelves and their books from the server into the local database; the error, if any. */
fun syncBookshelves(): Throwable? {
    val context = RuntimeEnvironment.getApplication()
    var outcome: Any? = null
    BookRepository(context, BookshelfRepository(AppDatabase.getInstance(context), context), app.data.remote.BookshelfRepository(context))
        .sync().subscribe({ outcome = Unit }, { outcome = it })
    return awaitMain { outcome } as? Throwable
}

/** The device's network is there but not connected. */
fun goOffline() {
    val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, false))
}

/**
 * Takes the step, then looks, until the condition holds. With no step the main looper stays still
 * while the app's threads go on.
 */
fun <T> poll(timeoutMs: Long = 30_000, step: () -> Unit = {}, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        step()
        value()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** Runs the main looper until the condition holds (answers of the server arrive there). */
fun <T> awaitMain(timeoutMs: Long = 30_000, value: () -> T?): T = poll(timeoutMs, { shadowOf(Looper.getMainLooper()).idle() }, value)

/** Runs the main looper (its clock too) and the app's threads until the condition holds. */
fun <T> until(timeoutMs: Long = 30_000, value: () -> T?): T =
    poll(timeoutMs, { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }, value)

/** The value the Single gives, its error failing the test; its answer arrives on the main looper. */
fun <T : Any> await(single: Single<T>): T {
    var value: Any? = null
    single.subscribe({ value = it }, { value = it })
    return awaitMain { value }.let { if (it is Throwable) throw AssertionError(it) else @Suppress("UNCHECKED_CAST") (it as T) }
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
