package app.startup

import app.data.repository.DeviceRepository
import io.reactivex.Completable

/**
 * Saves this device's push token on the server when the app is opened from a site link, under
 * the login id the link names. A link sent at logout (p11) saves the device under no login id.
 */
class DeviceRegistrar(private val deviceRepository: DeviceRepository) {
    fun registerDevice(loginId: String, logout: Boolean, changed: Boolean): Completable =
        deviceRepository.registerDevice(if (logout) "" else loginId)
}
