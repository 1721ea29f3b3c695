/*
 * Sends a registration POST and hands the response, wrapped as an ApiResult of
 * RegistrationResponse, to the host activity, which must implement RegistrationApiListener.
 */
package app.registration

import androidx.fragment.app.FragmentActivity
import api.ApiFragment
import api.ApiMethod
import api.ApiProgressType
import api.ApiResult
import app.story2.ConnectivityHelper
import jp.qualalia.spica.nextviewer.api.response.RegistrationResponse

class RegistrationRequest : ApiFragment() {
    override fun onResult(result: Map<String, Any>) {
        val response = ApiResult(result, RegistrationResponse::class.java)
        (activity as RegistrationApiListener).onRegistrationResult(response)
    }

    companion object {
        /**
         * Posts the token with this app's id to v2/register without a visible progress indicator,
         * then adds the request fragment to the activity; onResult depends on that attachment to
         * reach the activity.
         */
        fun register(activity: FragmentActivity, token: String) {
            val request = RegistrationRequest()
            val params = mapOf(
                Pair("token", token),
                Pair("app_id", ConnectivityHelper.getAppId(activity))
            )
            request.call("v2/register", ApiMethod.POST, params, progressType = ApiProgressType.INVISIBLE)
            request.show(activity.supportFragmentManager)
        }
    }
}
