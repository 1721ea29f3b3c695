/*
 * Sends the registration request and reacts to its answer. show configures a POST to v2/register
 * with the token and app id and a spinner while it runs, then starts the fragment under a fixed
 * tag. On success, onResult resets the viewer launch count, stores the user's gaUserInfo as the
 * token, starts a bookshelf sync and shows a notice. On failure it shows an error dialog.
 */
package app.viewer.dialog

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiMethod
import api.ApiProgressType
import api.ApiResult
import app.dialog.ErrorDialogFragment
import app.dialog.NoticeDialogFragment
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.RegistrationResponse
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLaunchRequestReceiver
import app.deeplink.ViewerState
import app.data.repository.BookRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import app.book.storage.BookshelfRepository
import app.story2.ConnectivityHelper

internal class RegistrationDialog : ApiFragment() {

    override fun onResult(result: Map<String, Any?>) {
        val response = ApiResult(result, RegistrationResponse::class.java)
        if (response.isSuccess) {
            ViewerLaunchRequestReceiver.LaunchCounter
                .setLaunchCount(activity!!, 0)

            val userParameter =
                activity!!.intent.getSerializableExtra(
                    "param_user_parameter"
                ) as ViewerState

            // The token saved here comes from the same ViewerState field that
            // ConfirmRegistrationDialog sent as the request token.
            val userId = userParameter.gaUserInfo
            ConnectivityHelper.saveToken(activity!!, userId)

            val bookRepository = BookRepository(
                context!!,
                BookshelfRepository(
                    AppDatabase.getInstance(context!!), context!!),
                app.data.remote.BookshelfRepository(context!!))

            // The sync is started and left to run. Both callbacks are empty, so its outcome and
            // any error are ignored, and the notice below appears without waiting for it.
            bookRepository
                .sync()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                }, {
                })

            NoticeDialogFragment().show(activity!!.supportFragmentManager, "tag_ee_apiRegistrationSuccessDialog")
        } else {
            ErrorDialogFragment()
                .show(activity!!.supportFragmentManager, "tag_ee_apiRegistrationErrorDialog")
        }
    }

    companion object {

        fun show(manager: FragmentManager, token: String, appId: String) {
            val fragment = RegistrationDialog()
            fragment.setup(
                "v2/register",
                ApiMethod.POST,
                mutableListOf("token" to token, "app_id" to appId),
                false,
                ApiProgressType.SPINNER
                )
            fragment.startWithTag(manager, "tag_ee_apiRegistration")
        }
    }
}
