package profile

import android.content.Context

import errors.ApiException

import jp.qualalia.spica.nextviewer.api.response.ProfileResponse
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile

import api.ApiClient
import api.ApiResult

import io.reactivex.Single
import io.reactivex.SingleEmitter

/** Fetches the user profile from the API. */
class ProfileRepository (private val context: Context) {

    /** Returns an observable that requests the user profile and emits it. */
    fun fetchUserProfile(): Single<UserProfile> {
        // The request is only started from inside the lambda passed to Single.create.
        return Single.create { emitter: SingleEmitter<UserProfile> -> requestProfile(emitter) }
    }

    // Fetches profile data
    private fun requestProfile(emitter: SingleEmitter<UserProfile>) {
        // Any exception from configuring, initializing or sending the request is caught and handed
        // to emitter.onError instead of escaping.
        try {
            ApiClient.configureEndpoint(context)
            ApiClient.initialize(context)
            ApiClient.get("v2/auth/profile", emptyList(), true) { response ->
                if (!emitter.isDisposed) {
                    val r = ApiResult(response, ProfileResponse::class.java)
                    if (r.isSuccess) {
                        val value = r.value!!
                        val pr = value as ProfileResponse
                        val p = pr.profile
                        if (p == null) {
                            // A successful response without a profile never reaches emitter.onSuccess.
                            throw Throwable()
                        } else {
                            emitter.onSuccess(p)
                        }
                    } else {
                        // A response code, when present, is reported as an ApiException. Otherwise
                        // a bare Throwable is reported.
                        val resCode = r.resCode
                        if (resCode != null) {
                            emitter.onError(ApiException(resCode))
                        } else {
                            emitter.onError(Throwable())
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Applies the same emitter.isDisposed check as the response callback before reporting a
            // caught failure.
            if (!emitter.isDisposed) {
                emitter.onError(e)
            }
        }
    }
}
