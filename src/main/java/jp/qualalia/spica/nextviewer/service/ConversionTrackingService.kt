/*
 * An IntentService whose onHandleIntent has an empty body, so each queued intent is received on
 * the service's worker thread and no work is done with it; the companion holds private keys for
 * intent extras and preference entries.
 */
package jp.qualalia.spica.nextviewer.service

import android.app.IntentService
import android.content.Intent

class ConversionTrackingService : IntentService("ConversionTrackingService") {

    /**
     * Called when a new intent is received.
     */
    override fun onHandleIntent(intent: Intent?) {
    }

    companion object {
        private const val PARAM_TYPE = "param_type"
        private const val PARAM_BOOK_ID = "param_book_id"

        private const val PREF_ADWORDS_INITIALIZED = "pref_adwordsInitialized"
        private const val PREF_ADWORDS_LAST_TRACKING_DATE =
            "pref_adwordsLastTrackingDate"
        private const val PREF_DOUBLE_CLICK_LAST_TRACKING_DATE = "pref_doubleClickLastTrackingDate"
    }
}
