package usecase

import android.util.Log
import app.data.repository.DeviceRepository
import io.reactivex.disposables.CompositeDisposable

/** Saves a new push token of this device on the server, under the user's login id. */
class SaveTokenToSiteUseCase(private val deviceRepository: DeviceRepository) {
    private val disposables = CompositeDisposable()

    fun execute(userId: String, token: String) {
        disposables.add(
            deviceRepository.registerDeviceWithToken(userId, token)
                .subscribe({}, { Log.e("saveDeviceApiError", Log.getStackTraceString(it)) })
        )
    }

    fun dispose() {
        disposables.dispose()
    }
}
