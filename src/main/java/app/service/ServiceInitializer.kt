package app.service

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * Starts the default FirebaseApp that the push messaging service (FcmListenerService) and the
 * device token registration rest on, from the google_* string resources.
 */
object ServiceInitializer {
    fun setup(application: Application) {
        if (FirebaseApp.getApps(application).isEmpty()) {
            FirebaseApp.initializeApp(application)
        }
    }
}
