package app.data.remote

import android.content.Context
import api.ApiClient
import com.google.firebase.messaging.FirebaseMessaging
import o3.a_2
import o3.b
import app.config.AppVersion

/**
 * Posts this device's token to "device/save". Results go to the emitter only while its f() check
 * is false.
 */
class DeviceTokenRepository(private val context: Context) {

    /**
     * Obtains the FCM token first, then sends the same request as registerDeviceWithToken.
     */
    fun registerDevice(userId: String): a_2 {
        return buildFcmTokenObservable(userId)
    }

    fun registerDeviceWithToken(userId: String, token: String): a_2 {
        return buildDeviceObservable(userId, token)
    }

    private fun buildFcmTokenObservable(userId: String): a_2 {
        return a_2.d { emitter ->
            observeFcmToken(userId, emitter)
        }
    }

    private fun observeFcmToken(userId: String, emitter: b) {
        val firebaseMessaging = FirebaseMessaging.l()
        val tokenTask = firebaseMessaging.o()
        tokenTask.g({ token ->
                saveDeviceWithFcmToken(userId, token, emitter)
            }).e({ error ->
                emitFcmTokenError(error, emitter)
            })
    }

    /**
     * token may be null here and is sent as device_id unchanged.
     */
    private fun saveDeviceWithFcmToken(userId: String, token: String?, emitter: b) {
        val versionName = AppVersion.getVersionNameOrEmpty(context)

        val params = listOf(
            "os" to "android",
            "device_id" to token,
            "login_id_key" to userId,
            "app_id" to context.getPackageName(),
            "appv" to versionName
        )

        // The client is prepared and configured before every request.
        ApiClient.prepare(context)
        ApiClient.configure(context)

        try {
            ApiClient.request("device/save", params, false, { data ->
                if (emitter.f()) {
                } else {
                    emitter.b()
                }
            })
        } catch (throwable: Throwable) {
            if (emitter.f()) {
            } else {
                emitter.a(throwable)
            }
        }
    }

    private fun emitFcmTokenError(error: Exception, emitter: b) {
        if (emitter.f()) {
        } else {
            emitter.a(error)
        }
    }

    private fun buildDeviceObservable(userId: String, token: String): a_2 {
        return a_2.d { emitter ->
            saveDeviceWithToken(token, userId, emitter)
        }
    }

    private fun saveDeviceWithToken(token: String?, userId: String, emitter: b) {
        val versionName = AppVersion.getVersionNameOrEmpty(context)

        val params = listOf(
            "os" to "android",
            "device_id" to token,
            "login_id_key" to userId,
            "app_id" to context.getPackageName(),
            "appv" to versionName
        )

        ApiClient.prepare(context)
        ApiClient.configure(context)

        try {
            ApiClient.request("device/save", params, false, { data ->
                if (emitter.f()) {
                } else {
                    emitter.b()
                }
            })
        } catch (throwable: Throwable) {
            if (emitter.f()) {
            } else {
                emitter.a(throwable)
            }
        }
    }
}
