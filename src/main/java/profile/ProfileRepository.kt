package profile

import android.content.Context

import app.errors.ApiException

import jp.qualalia.spica.nextviewer.api.response.ProfileResponse
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile

import api.ApiClient
import api.ApiResult

import n7.s_2

import o3.o_2
import o3.p_2

/** Fetches the user profile from the API. */
class ProfileRepository (private val context: Context) {

    /** Returns an observable that requests the user profile and emits it. */
    fun fetchUserProfile(): o_2<UserProfile> {
        // The request is only started from inside the lambda passed to o_2.c.
        return o_2.c { emitter: p_2<UserProfile> -> requestProfile(emitter) }
    }

    // Fetches profile data
    private fun requestProfile(emitter: p_2<UserProfile>) {
        // Any exception from configuring, initializing or sending the request is caught and handed
        // to emitter.a instead of escaping.
        try {
            ApiClient.configureEndpoint(context)
            ApiClient.initialize(context)
            ApiClient.get("v2/auth/profile", s_2.f(), true) { response ->
                if (!emitter.f()) {
                    val r = ApiResult(response, ProfileResponse::class.java)
                    if (r.isSuccess) {
                        val value = r.value!!
                        val pr = value as ProfileResponse
                        val p = pr.profile
                        if (p == null) {
                            // A successful response without a profile never reaches emitter.c.
                            throw Throwable()
                        } else {
                            emitter.c(p)
                        }
                    } else {
                        // A response code, when present, is reported as an ApiException. Otherwise
                        // a bare Throwable is reported.
                        val resCode = r.resCode
                        if (resCode != null) {
                            emitter.a(ApiException(resCode))
                        } else {
                            emitter.a(Throwable())
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Applies the same emitter.f() check as the response callback before reporting a
            // caught failure.
            if (!emitter.f()) {
                emitter.a(e)
            }
        }
    }
}
