/*
 * Receives Firebase messages and refreshed device tokens. Each message's data map is handed to
 * NotificationWorker through WorkManager. Each new token is sent along with the stored login id
 * through SaveTokenToSiteUseCase, which is built in onCreate and disposed in onDestroy.
 */
package jp.qualalia.spica.nextviewer.messaging

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.config.AppPrefs
import app.data.remote.DeviceTokenRepository
import app.data.repository.DeviceRepository
import usecase.SaveTokenToSiteUseCase

class FcmListenerService : FirebaseMessagingService() {
    private lateinit var saveTokenToSiteUseCase: SaveTokenToSiteUseCase

    override fun onCreate() {
        super.onCreate()
        val deviceTokenRepository = DeviceTokenRepository(this.applicationContext)
        val deviceRepository = DeviceRepository(deviceTokenRepository)
        saveTokenToSiteUseCase = SaveTokenToSiteUseCase(deviceRepository)
    }

    override fun onDestroy() {
        saveTokenToSiteUseCase.dispose()
        super.onDestroy()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val messageData = message.data
        messageData.isEmpty()
        // The payload map is copied into WorkManager Data, so the worker reads the same keys as
        // its input.
        val workerInputData = Data.Builder()
                .putAll(message.data as Map<String, Any>)
                .build()
        val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setInputData(workerInputData)
                .build()
        // The unique name "notification" with APPEND_OR_REPLACE queues each request after any
        // pending one. It starts a new chain when the earlier work failed or was cancelled.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                "notification",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
        )
    }

    override fun onNewToken(token: String) {
        val userId = AppPrefs.getLoginIdKey(this.applicationContext) ?: ""
        saveTokenToSiteUseCase.execute(userId, token)
    }

}
