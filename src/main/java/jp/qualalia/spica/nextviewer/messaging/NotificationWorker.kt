/*
 * Builds and posts one notification from the key-value input that FcmListenerService queues. The
 * worker succeeds without posting when AppPrefs reports notifications disabled, and fails when any
 * required key or the app name is missing. Otherwise it shows a custom-layout notification that
 * opens the message's uri when tapped.
 */
package jp.qualalia.spica.nextviewer.messaging

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.config.AppPrefs
import app.config.AppResources
import res.Ids
import res.Layouts
import res.NotificationDrawableRes

class NotificationWorker(
        appContext: Context,
        params: WorkerParameters
) : Worker(appContext, params) {
    /**
     * On Android 8 and later, a notification is shown only on a channel registered under this id.
     */
    private val notificationChannelId: String = "fcm_channel"

    override fun doWork(): Result {
        if (!AppPrefs.isNotificationEnabled(applicationContext)) {
            return Result.success()
        }
        if (inputData.getString("carrier") == null) {
            // A failure result marks this unique chain failed; the service's APPEND_OR_REPLACE
            // policy then starts a new chain for the next message.
            return Result.failure()
        }

        // The id arrives as numeric text, so "7" gives 7. It becomes both the notification id and
        // the PendingIntent request code.
        val idRes: Int? = inputData.getString("id")?.let { Integer.parseInt(it) }
        if (idRes == null) {
            return Result.failure()
        }
        // The app name, held here in channelId, is required and becomes the content title.
        val channelId: String? = AppResources.getAppName(applicationContext)
        if (channelId == null) {
            return Result.failure()
        }
        val title: String? = inputData.getString("message")
        if (title == null) {
            return Result.failure()
        }
        val uri: String? = inputData.getString("uri")
        if (uri == null) {
            return Result.failure()
        }

        val notificationManager: NotificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val textView: RemoteViews = RemoteViews(applicationContext.packageName, Layouts.notification)
        textView.setTextViewText(Ids.notificationTitle, AppResources.getAppName(applicationContext))
        textView.setTextViewText(Ids.notificationMessage, title)
        textView.setImageViewResource(Ids.notificationIcon, AppResources.iconResourceId)
        val notification: Notification = NotificationCompat.Builder(applicationContext, notificationChannelId)
                .setContentTitle(channelId)
                .setCustomContentView(textView)
                .setSmallIcon(NotificationDrawableRes.smallIcon)
                .build()
        // Auto-cancel removes the notification once it is tapped.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        val notificationIntent = Intent()
        notificationIntent.action = "android.intent.action.VIEW"
        notificationIntent.data = Uri.parse(uri)
        // Using idRes as the request code gives each notification id its own pending intent for
        // the view action.
        notification.contentIntent = PendingIntent.getActivity(applicationContext, idRes, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        // The tag plus idRes identify the notification, so a later message with the same id
        // replaces the one already shown.
        notificationManager.notify("next viewer", idRes, notification)

        return Result.success()

    }

}
