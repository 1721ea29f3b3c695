/*
 * Logs a screen_view event through AnalyticsTracker, with the ScreenViewType's screen name as its
 * only parameter.
 */
package app.analytics

import android.os.Bundle

class ScreenViewLogger {
  fun logScreenView(screenViewType: ScreenViewType) {
    AnalyticsTracker().logEvent(
      "screen_view",
      Bundle().apply {
        putString("screen_name", screenViewType.screenName)
      }
    )
  }
}
