/*
 * Sends a registration request and reacts to its result. showRegistration queues a POST to
 * v2/register with the token and app id, then starts the fragment under a fixed tag. ApiFragment
 * later hands the response map to onResult. On success the launch count is reset, the user token
 * is saved, a book sync is started and the activity gets onCancel2; otherwise it gets onFinish.
 * The hosting activity must implement EndApiListener, because both branches cast to it.
 */
package app.norvelio

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiMethod
import api.ApiProgressType
import api.ApiResult
import app.data.repository.BookRepository
import app.deeplink.ViewerState
import app.story2.ConnectivityHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.RegistrationResponse
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLaunchRequestReceiver

class NorveLioFragment2 : ApiFragment() {

    override fun onResult(result: Map<String, Any>) {
        val apiRegistrationResult = ApiResult(result, RegistrationResponse::class.java)
        if (apiRegistrationResult.isSuccess) {
            ViewerLaunchRequestReceiver.LaunchCounter.setLaunchCount(activity!!, 0)
            // The activity intent must carry a ViewerState under this key; the as cast throws if
            // the extra is missing or of another type.
            val parameter = activity!!.intent.getSerializableExtra("param_user_parameter") as ViewerState
            ConnectivityHelper.saveToken(activity!!, parameter.gaUserInfo)
            val bookRepository = BookRepository(
                context!!,
                app.book.storage.BookshelfRepository(AppDatabase.getInstance(context!!), context!!),
                app.data.remote.BookshelfRepository(context!!))
            // The sync runs asynchronously, so onCancel2 below is called right away rather than
            // after the sync completes.
            bookRepository.sync()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onRegistrationSuccess() }, { error -> onRegistrationError(error) })
            (activity as EndApiListener).onCancel2()
        } else {
            (activity as EndApiListener).onFinish()
        }
    }

    private fun onRegistrationSuccess() {
    }

    private fun onRegistrationError(error: Throwable) {
    }

    companion object {

        fun showRegistration(manager: FragmentManager, token: String, appId: String) {
            val apiRegistration = NorveLioFragment2()
            val method = ApiMethod.POST
            val params = mapOf("token" to token, "app_id" to appId)
            apiRegistration.call("v2/register", method, params, false, ApiProgressType.SPINNER)
            apiRegistration.startWithTag(manager, "tag_ee_apiRegistration")
        }
    }
}
