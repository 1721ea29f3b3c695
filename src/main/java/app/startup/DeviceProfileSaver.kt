package app.startup

import android.content.Context
import android.util.Log
import app.config.AppPrefs
import app.data.repository.DeviceRepository
import app.data.repository.UserProfileRepository
import io.reactivex.Single
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile

/**
 * Loads the logged-in user's profile. When the profile names another login id than the one this
 * device is saved under, the new id is kept and the device is saved again under it, so that its
 * push messages reach this user.
 */
class DeviceProfileSaver(
    private val context: Context,
    private val userProfileRepository: UserProfileRepository,
    private val deviceRepository: DeviceRepository
) {
    fun loadUserProfile(): Single<UserProfile> =
        userProfileRepository.getUserProfile().doOnSuccess { profile -> saveLoginIdKey(profile) }

    private fun saveLoginIdKey(profile: UserProfile) {
        val loginIdKey = profile.loginIdKey
        if (loginIdKey.isNullOrEmpty() || loginIdKey == AppPrefs.getLoginIdKey(context)) {
            return
        }
        AppPrefs.setLoginIdKey(context, loginIdKey)
        deviceRepository.registerDevice(loginIdKey)
            .subscribe({}, { Log.e("saveDeviceApiError", Log.getStackTraceString(it)) })
    }
}
