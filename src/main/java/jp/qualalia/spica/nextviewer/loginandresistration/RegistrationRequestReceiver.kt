/*
 * Completes a registration opened from a link that carries a token query parameter. onCreate sends
 * the token to RegistrationRequest on first creation, and onRegistrationResult handles the answer.
 * On success it saves the token, starts a bookshelf sync, and hands off either to
 * ViewerLaunchRequestReceiver with the viewerLaunchUri extra or to a fresh MainActivity task. On
 * failure a ConfirmDialogFragment is shown, and onDialogConfirmed does the same viewer hand-off
 * but has no main-screen fallback. The activity also finishes in onStop.
 */
package jp.qualalia.spica.nextviewer.loginandresistration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import api.ApiResult
import app.story2.ConnectivityHelper
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.RegistrationResponse
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLaunchRequestReceiver
import app.registration.ConfirmDialogFragment
import app.registration.RegistrationApiListener
import app.registration.RegistrationRequest
import app.data.repository.BookRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import app.book.storage.BookshelfRepository

class RegistrationRequestReceiver : FragmentActivity(), RegistrationApiListener {
    
    override fun onRegistrationResult(result: ApiResult<RegistrationResponse>) {
        if (result.isSuccess) {
            // The launch counter is reset to 0 after every successful registration.
            ViewerLaunchRequestReceiver.LaunchCounter.setLaunchCount(this, 0)
            val dataUri = this.intent.data
            if (dataUri != null) {
                val token = dataUri.getQueryParameter("token")
                if (token != null) {
                    ConnectivityHelper.saveToken(this, token)
                    val localStorage = BookshelfRepository(AppDatabase.getInstance(this), this)
                    val bookshelfRepository = app.data.remote.BookshelfRepository(this)
                    val bookRepository = BookRepository(this, localStorage, bookshelfRepository)
                    // The sync runs in the background with empty handlers, so both success and
                    // errors are ignored and navigation does not wait for it.
                    bookRepository.sync()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ }, { })
                }
            }
            val viewerLaunchUri = this.intent.getParcelableExtra<Uri>("viewerLaunchUri")
            if (viewerLaunchUri != null) {
                val finalIntent = Intent()
                finalIntent.data = viewerLaunchUri
                finalIntent.setClass(this, ViewerLaunchRequestReceiver::class.java)
                this.startActivity(finalIntent)
            } else {
                val finalIntent = Intent()
                finalIntent.setClass(this, MainActivity::class.java)
                // CLEAR_TASK together with NEW_TASK starts MainActivity as the root of a new task,
                // which removes this receiver and everything below it.
                finalIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(finalIntent)
            }
            this.finish()
        } else {
            val dialog: ConfirmDialogFragment = ConfirmDialogFragment()
            // Showing a dialog after the state is saved would make the fragment transaction throw,
            // so in that case the dialog is skipped.
            if (!this.supportFragmentManager.isStateSaved) {
                dialog.show(this.supportFragmentManager, "dialog")
            }
        }
    }

    override fun onDialogConfirmed() {
        val viewerLaunchUri = this.intent.getParcelableExtra<Uri>("viewerLaunchUri")
        if (viewerLaunchUri != null) {
            val finalIntent = Intent()
            finalIntent.data = viewerLaunchUri
            finalIntent.setClass(this, ViewerLaunchRequestReceiver::class.java)
            startActivity(finalIntent)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle means first creation; recreations skip this step so the token is not
        // registered twice.
        if (savedInstanceState == null) {
            val dataUri = this.getIntent().data
            if (dataUri != null) {
                val token = dataUri.getQueryParameter("token")
                if (token != null) {
                    RegistrationRequest.register(this, token)
                }
            }
        }
    }

    override fun onStop() {
        // Leaving the screen, even to show the next activity, ends this activity.
        super.onStop()
        this.finish()
    }

}
