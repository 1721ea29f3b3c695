package helper

import android.app.Activity
import app.config.AppPrefs
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Asks Google Play for its in-app review prompt. Once the review flow has run, the app keeps that
 * a review was shown (AppPrefs.isReviewShown), so the viewer stops counting towards the next one.
 */
object ReviewHelper {
    fun requestReview(activity: Activity, onSuccess: () -> Unit, onFail: () -> Unit) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                manager.launchReviewFlow(activity, request.result).addOnCompleteListener {
                    AppPrefs.setReviewShown(activity, true)
                    onSuccess()
                }
            } else {
                onFail()
            }
        }
    }
}
