/*
 * Registers this device with the backend through two Completables. One first asks
 * FirebaseMessaging for the current token; the other uses a token supplied by the caller. Both
 * paths send the same five parameters: os, device_id, login_id_key, the package name as app_id,
 * and the version name as appv. Both configure and then initialize ApiClient before the request,
 * and both complete as soon as the request callback runs, without inspecting the response.
 */
package app.data.remote

import android.content.Context
import api.ApiClient
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import app.config.AppVersion

/**
 * Posts this device's token to "device/save". Results go to the emitter only while it is not
 * disposed.
 */
class DeviceTokenRepository(private val context: Context) {

    /**
     * The token is looked up on each subscription. A failed token task ends the Completable with
     * that task's exception.
     */
    fun registerDevice(userId: String): Completable {
        return buildFcmTokenObservable(userId)
    }

    fun registerDeviceWithToken(userId: String, token: String): Completable {
        return buildDeviceObservable(userId, token)
    }

    private fun buildFcmTokenObservable(userId: String): Completable {
        return Completable.create { emitter ->
            observeFcmToken(userId, emitter)
        }
    }

    private fun observeFcmToken(userId: String, emitter: CompletableEmitter) {
        val firebaseMessaging = FirebaseMessaging.getInstance()
        val tokenTask = firebaseMessaging.token
        // Control moves into the Task listeners, so the Completable finishes only when one of them
        // runs, not when this method returns.
        tokenTask.addOnSuccessListener({ token ->
                saveDeviceWithFcmToken(userId, token, emitter)
            }).addOnFailureListener({ error ->
                emitFcmTokenError(error, emitter)
            })
    }

    /**
     * The token is nullable and goes unchanged into device_id.
     */
    private fun saveDeviceWithFcmToken(userId: String, token: String?, emitter: CompletableEmitter) {
        val versionName = AppVersion.getVersionNameOrEmpty(context)

        val params = listOf(
            "os" to "android",
            "device_id" to token,
            "login_id_key" to userId,
            "app_id" to context.getPackageName(),
            "appv" to versionName
        )

        // Both setup calls repeat on every registration, and configureEndpoint is always called
        // before initialize.
        ApiClient.configureEndpoint(context)
        ApiClient.initialize(context)

        try {
            // The response data is never read, so any callback counts as success. Only exceptions
            // thrown synchronously by request reach the catch below.
            ApiClient.request("device/save", params, false, { data ->
                if (emitter.isDisposed) {
                } else {
                    emitter.onComplete()
                }
            })
        } catch (throwable: Throwable) {
            if (emitter.isDisposed) {
            } else {
                emitter.onError(throwable)
            }
        }
    }

    private fun emitFcmTokenError(error: Exception, emitter: CompletableEmitter) {
        if (emitter.isDisposed) {
        } else {
            emitter.onError(error)
        }
    }

    private fun buildDeviceObservable(userId: String, token: String): Completable {
        return Completable.create { emitter ->
            saveDeviceWithToken(token, userId, emitter)
        }
    }

    /**
     * The parameters take the token before userId, which is the reverse of the builder's order;
     * buildDeviceObservable passes them in this order.
     */
    private fun saveDeviceWithToken(token: String?, userId: String, emitter: CompletableEmitter) {
        val versionName = AppVersion.getVersionNameOrEmpty(context)

        val params = listOf(
            "os" to "android",
            "device_id" to token,
            "login_id_key" to userId,
            "app_id" to context.getPackageName(),
            "appv" to versionName
        )

        ApiClient.configureEndpoint(context)
        ApiClient.initialize(context)

        try {
            ApiClient.request("device/save", params, false, { data ->
                if (emitter.isDisposed) {
                } else {
                    emitter.onComplete()
                }
            })
        } catch (throwable: Throwable) {
            if (emitter.isDisposed) {
            } else {
                emitter.onError(throwable)
            }
        }
    }
}
