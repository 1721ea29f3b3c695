/*
 * Turns a CustomEventType into a Firebase event and logs it through AnalyticsTracker.
 */
package app.analytics

import android.os.Bundle

class CustomEventLogger {
    fun logEvent(customEventType: CustomEventType) {
        val eventName = customEventType.eventName
        var params: Bundle? = null
        // Parameters are attached only when both ids are non-null; if either is null, the event is
        // logged with a null bundle.
        if (customEventType.bookId != null && customEventType.waId != null) {
            params = Bundle().apply {
                putString("book_id", customEventType.bookId.toString())
                putString("wa_id", customEventType.waId.toString())
            }
        }

        AnalyticsTracker().logEvent(eventName, params)
    }
}
