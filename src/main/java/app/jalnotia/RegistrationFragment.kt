/*
 * Posts the token and app_id to v2/register and, on success, resets local state and starts a
 * bookshelf sync. onResult branches on isSuccess: success resets the launch count, saves the user
 * info from the activity intent and starts the sync, then calls onRegistered; failure calls
 * onRegisterFailed. The hosting activity must implement SwitchApiListener and carry a ViewerState
 * extra.
 */
package app.jalnotia

import androidx.fragment.app.FragmentManager
import api.ApiFragment
import api.ApiMethod
import api.ApiProgressType
import api.ApiResult
import app.book.storage.BookshelfRepository
import app.data.repository.BookRepository
import app.deeplink.ViewerState
import app.story2.ConnectivityHelper
import io.reactivex.android.schedulers.AndroidSchedulers as MainSchedulers
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.RegistrationResponse
import jp.qualalia.spica.nextviewer.viewerlauncher.ViewerLaunchRequestReceiver

class RegistrationFragment : ApiFragment() {


    companion object {
        fun register(manager: FragmentManager, token: String, appId: String) {
            val f = RegistrationFragment()
            f.setup("v2/register", ApiMethod.POST,
                listOf("token" to token, "app_id" to appId), false, ApiProgressType.SPINNER)

            // Started under an explicit tag, unlike the other request fragments here, which call
            // startWithTag without one.
            f.startWithTag(manager, "tag_ee_apiRegistration")
        }
    }

    override fun onResult(result: Map<String, Any>) {

        val call = ApiResult(result, RegistrationResponse::class.java)

        if (call.isSuccess()) {
            ViewerLaunchRequestReceiver.LaunchCounter.setLaunchCount(activity!!, 0)

            val viewerUserParameter = activity!!.intent.getSerializableExtra("param_user_parameter") as ViewerState
            val user_info = viewerUserParameter.gaUserInfo
            ConnectivityHelper.saveToken(activity!!, user_info)

            // onRegistered below is called right after subscribing, without waiting on the sync's
            // outcome; that outcome is observed on the main thread and goes only to the two
            // private handlers.
            BookRepository(context!!,
                    BookshelfRepository(AppDatabase.getInstance(context!!), context!!),
                    app.data.remote.BookshelfRepository(context!!))
                    .sync()
                    .observeOn(MainSchedulers.mainThread())
                    .subscribe({ onRegisterSuccess() }, { onRegisterError(it) })

            (activity as SwitchApiListener).onRegistered()
        } else {
            (activity as SwitchApiListener).onRegisterFailed()
        }
    }

    private fun onRegisterSuccess() {

    }

    private fun onRegisterError(e: Throwable) {

    }

}
