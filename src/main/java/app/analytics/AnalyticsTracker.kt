/*
 * Holds one shared FirebaseAnalytics instance in the companion object, which every
 * AnalyticsTracker reads. init must run before any setUserId or logEvent call, because both read
 * the lateinit field.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import app.config.AppPrefs
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsTracker {

	companion object {
		private lateinit var firebaseAnalytics: FirebaseAnalytics

		fun init(context: Context) {
			FirebaseAnalytics.getInstance(context)
				.apply { firebaseAnalytics = this }
				.apply {
					// A null or blank stored tracking id leaves the Firebase user id unset.
					AppPrefs.getCurrentTrackingId(context)
						?.let { waId -> waId.takeUnless { it.isBlank() } }
						?.let { AnalyticsTracker().setUserId(it) }
				}
		}
	}

	fun setUserId(userId: String) {
		firebaseAnalytics.setUserId(userId)
	}

	fun logEvent(eventName: String, params: Bundle?) {
		firebaseAnalytics.logEvent(eventName, params)
	}
}
