package app.data.repository

import app.data.remote.DeviceTokenRepository
import io.reactivex.Completable

/** This device's push token, saved on the server for the logged-in user. */
class DeviceRepository(private val deviceTokenRepository: DeviceTokenRepository) {
    /** Saves the token that Firebase Messaging has for this device. */
    fun registerDevice(userId: String): Completable = deviceTokenRepository.registerDevice(userId)

    fun registerDeviceWithToken(userId: String, token: String): Completable =
        deviceTokenRepository.registerDeviceWithToken(userId, token)
}
