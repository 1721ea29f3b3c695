/*
 * Opens the viewer full screen from a launch URI and passes the viewer's result back to its
 * caller. A fresh start handles the URI at once. After recreation it waits 2 seconds on a Timer,
 * whose task runs off the main thread. A URI with p5 first fetches story data, and onStoryResult
 * adds the title parameters and updates the resume state. Any other URI goes straight to the
 * viewer intent built by ViewerLauncher2.
 */
package jp.qualalia.spica.nextviewer.viewerlauncher

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import api.ApiResult
import app.book.ViewInfoResponse
import app.story2.ConnectivityHelper
import app.story2.ResumeStore
import app.story2.UriHelper
import app.story2.ViewerLauncher2
import galroria.ResumeApiListener
import galroria.StoryRequest
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import java.util.Timer
import java.util.TimerTask

class ViewerLauncher : AppCompatActivity(), ResumeApiListener {

    private var launchTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        supportActionBar?.hide()
        if (savedInstanceState == null) {
            handleIntentData()
        } else {
            val alarmTimer = Timer()
            alarmTimer.schedule(object : TimerTask() {
                override fun run() {
                    handleIntentData()
                }
            }, 2000)
            // Kept so that onStop or a returned result can cancel the delayed launch.
            launchTimer = alarmTimer
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes later reads of intent.data see the newest URI.
        setIntent(intent)
    }

    private fun handleIntentData() {
        val data = intent.data
        if (data != null) {
            val configUri = data.getQueryParameter("p5")
            if (configUri != null) {
                // The answer arrives through onStoryResult.
                StoryRequest.requestStory(supportFragmentManager, configUri)
            } else {
                val intent = ViewerLauncher2.buildIntentFromUri(this, data)
                launchForResult(intent)
            }
        }
    }

    override fun onStoryResult(result: ApiResult<StoryResponse>) {
        // This is reached only after a request made from a URI that had p5, so the data is
        // asserted present.
        var launchUri = intent.data!!
        // A failed or missing result skips this block, and the viewer still opens with the
        // unchanged URI.
        result.getValue()?.content?.takeIf { it.exists() }?.let { content ->
            var bookName = content.bookTitle
            // Book "Sky" and chapter "Ch1" give "Sky - Ch1"; a book title containing "000" gives
            // just "Ch1".
            if (bookName.indexOf("000") < 0) {
                bookName += " - "
            } else {
                bookName = ""
            }
            bookName += content.waTitle
            launchUri = UriHelper.withQueryParams(launchUri,
                    "title", bookName,
                    "waName", content.waTitle)
            val p10 = intent?.data?.getQueryParameter("p10") ?: ""
            content.let {
                // Resume data is saved only when p10 is "0" and the launch is allowed; otherwise
                // it is cleared.
                if (p10 != "0" || !ConnectivityHelper.isLaunchAllowed(this, launchUri)) {
                    ResumeStore.clearResume(this)
                } else {
                    launchUri.getQueryParameter("p5")?.let { xid ->
                        ResumeStore.saveResumeFromXid(applicationContext, xid, it.waTitle)
                    }
                }
            }
        }
        launchForResult(ViewerLauncher2.buildIntentFromUri(this, launchUri))
    }

    override fun onDownloadResult(result: ApiResult<ViewInfoResponse>) {
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        // Cancelling means a launch still pending when the activity stops never runs, and onStart
        // does not reschedule it.
        launchTimer?.cancel()
        launchTimer = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE) { return }
        // Forwards the viewer's result code, with an empty intent in place of null data.
        setResult(resultCode, if (data != null) data else Intent())
        finish()
        launchTimer?.cancel()
        launchTimer = null
    }

    private fun launchForResult(intent: Intent) {
        startActivityForResult(intent, REQUEST_CODE)
    }

    companion object LauncherCompanion {
        private const val REQUEST_CODE = 100
    }
}
