/*
 * Receives a viewer launch from a web URI and chooses where it continues. If the URI's p17 user id
 * is present and nobody is logged in, or a different id is logged in, a stored counter decides
 * whether to ask first. The quit-confirm dialog's listener callbacks then send the user either to
 * registration or to MainActivity. Every other launch goes straight to MainActivity.
 */
package jp.qualalia.spica.nextviewer.viewerlauncher

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.config.AppPrefs
import app.dialog3.QuitConfirmDialogFragment
import app.story2.ConnectivityHelper
import jp.qualalia.spica.nextviewer.loginandresistration.RegistrationRequestReceiver
import jp.qualalia.spica.nextviewer.main.MainActivity
import resources.StringRes

class ViewerLaunchRequestReceiver : FragmentActivity(),
        QuitConfirmDialogFragment.QuitConfirmDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, so recreating the activity does not count the launch twice.
        if (savedInstanceState == null) {
            checkLaunchFromSite()
        }
    }

    private fun checkLaunchFromSite() {
        val launchUri = intent.data
        val uriUserId: String? = launchUri?.getQueryParameter("p17")
        val connectivityHelper = ConnectivityHelper
        val isLoggedIn = connectivityHelper.isLoggedIn(this)
        // With p17 "abc", a user logged in as "abc" skips the prompt, while one logged in as "xyz"
        // or logged out gets it.
        val needLgoutConfirm = uriUserId != null
                && (!isLoggedIn || connectivityHelper.getLoginId(this) != uriUserId)
        if (needLgoutConfirm) {
            // The counter cycles 0..4, so the confirmation is shown once every five such launches
            val launchCount = LaunchCounter.getLaunchCount(this)
            // The count is stored before the check, so launches see 0 (dialog), 1, 2, 3, 4 (direct
            // launch), then 0 again.
            LaunchCounter.setLaunchCount(this, if (launchCount >= 4) 0 else launchCount + 1)
            if (launchCount == 0) {
                val mainTitle = resources.getString(StringRes.confirmTitle)
                val desc = resources.getString(if (isLoggedIn) StringRes.messageLoggedIn else StringRes.messageLoggedOut)
                val buttonTitle = resources.getString(if (isLoggedIn) StringRes.buttonLoggedIn else StringRes.buttonLoggedOut)
                val dialog = QuitConfirmDialogFragment.newInstance(mainTitle, desc, buttonTitle, null)
                dialog.show(supportFragmentManager, "tag_confirm")
                // The activity stays open until a dialog callback finishes it.
                return
            }
        }
        launchMainActivity()
    }

    override fun onQuitConfirmed(data: Any?) {
        launchRegistration()
    }

    override fun onQuitCanceled(data: Any?) {
        launchMainActivity()
    }

    private fun launchMainActivity() {
        // Copies the incoming intent so its URI and extras reach MainActivity.
        val intent = Intent(intent)
        intent.setClass(this, MainActivity::class.java)
        val uri = intent.data
        // The flag is joined with "&", so it extends the query string that the launch URI already
        // carries.
        intent.data = Uri.parse("$uri&fromWebSite=true")
        // Clearing the task leaves MainActivity as the only activity in it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun launchRegistration() {
        val registrationIntent = Intent()
        val uri = intent.data
        val accessToken = uri?.getQueryParameter("p17")
        registrationIntent.setClass(this, RegistrationRequestReceiver::class.java)
        // The p17 value is passed on as the registration token.
        registrationIntent.data = Uri.parse("x-manga-mkviewer://regisiter?token=$accessToken")
        // Keeps the original launch URI as an extra.
        registrationIntent.putExtra("viewerLaunchUri", intent.data)
        startActivity(registrationIntent)
        finish()
    }

    class LaunchCounter {

        companion object LaunchCountAccess {

            private val LAUNCH_COUNT_KEY = "key_launchFromSiteCount"

            fun getLaunchCount(context: Context): Int {
                // The default of 0 means the first such launch shows the dialog.
                return AppPrefs.getInt2(context, LAUNCH_COUNT_KEY, 0)
            }

            fun setLaunchCount(context: Context, launchCount: Int) {
                AppPrefs.putInt(context, LAUNCH_COUNT_KEY, launchCount)
            }
        }
    }
}
