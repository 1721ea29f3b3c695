/*
 * Fetches the count of unwatched announcements through a Single. Each fetch resets ApiClient,
 * configures its endpoint, initializes it, and sends the MD5 of the app id as hashed_app_id. The
 * response is parsed as UnWatchedCountResponse. A failure becomes an ApiException with the result
 * code, or a bare Throwable when there is none.
 */
package app.data.remote

import android.content.Context
import api.ApiClient
import api.ApiResult
import app.story2.ConnectivityHelper
import errors.ApiException
import jp.qualalia.spica.nextviewer.api.response.UnWatchedCountResponse
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import io.reactivex.Single
import io.reactivex.SingleEmitter

class UnwatchedCountRepository(private val context: Context) {

    fun observeUnwatchedCount(): Single<UnWatchedCountResponse> {
        return Single.create<UnWatchedCountResponse> { emitter ->
            fetchUnwatchedCount(emitter)
        }
    }

    private fun fetchUnwatchedCount(emitter: SingleEmitter<UnWatchedCountResponse>) {
        try {
            // Client state is reset before the endpoint is configured on every fetch.
            ApiClient.reset()
            ApiClient.configureEndpoint(context)
            ApiClient.initialize(context)

            // The app id from ConnectivityHelper is never sent in plain form, only its
            // 32-character lowercase hex MD5.
            val hashedAppId = hashMd5(ConnectivityHelper.getAppId(context))
            val params = listOf("hashed_app_id" to hashedAppId)

            ApiClient.request("v3/announce/unwatched/count", params, false, { data ->
                if (emitter.isDisposed) {
                } else {
                    // Unlike the recommended-items call, parsing here gets only the response class
                    // and no code string.
                    val result = ApiResult(data, UnWatchedCountResponse::class.java)
                    when {
                        result.isSuccess -> {
                            val value = result.value
                            if (value != null) {
                                emitter.onSuccess(value)
                            } else {
                                throw Throwable()
                            }
                        }
                        else -> {
                            val resCode = result.resCode
                            if (resCode != null) {
                                emitter.onError(ApiException(resCode))
                            } else {
                                emitter.onError(Throwable())
                            }
                        }
                    }
                }
            })
        } catch (throwable: Throwable) {
            // Synchronous failures from reset, setup, hashing or request are reported here, unless
            // the emitter is disposed.
            if (emitter.isDisposed) {
            } else {
                emitter.onError(throwable)
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of input with MD5 and renders each of the 16 digest bytes as two hex
     * digits. A missing MD5 provider is rethrown as RuntimeException.
     */
    private fun hashMd5(input: String): String {
        val stringBuilder = StringBuilder()
        val md5 = try {
            MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
        val bytes = input.toByteArray(Charsets.UTF_8)
        md5.update(bytes)
        val digestBytes = md5.digest()
        // map is used only for its side effect of appending to the builder, and its result list is
        // discarded. %02X formats a Byte as unsigned, so 0x0A gives "0a" and -1 gives "ff" after
        // lowercasing.
        digestBytes.map { byte ->
            stringBuilder.append(String.format("%02X", byte).toLowerCase())
        }
        return stringBuilder.toString()
    }
}
