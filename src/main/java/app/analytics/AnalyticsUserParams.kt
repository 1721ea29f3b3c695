package app.analytics

import android.content.Context
import app.config.AppPrefs
import app.deeplink.DeepLinkParams
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The logged-in user as analytics knows them: the tracking id from the profile (kept in AppPrefs
 * and set as the analytics user id) and the user properties. The viewer launches and the
 * purchase events carry the tracking id as the xid of a DeepLinkParams.
 */
object AnalyticsUserParams {

    fun setUserParams(ctx: Context, gaTrackingId: String?, registered: String?, authType: String?, point: String?) {
        AppPrefs.setCurrentTrackingId(ctx, gaTrackingId)
        val analytics = FirebaseAnalytics.getInstance(ctx)
        analytics.setUserId(gaTrackingId)
        analytics.setUserProperty("registered", registered)
        analytics.setUserProperty("auth_type", authType)
        analytics.setUserProperty("point", point)
    }

    fun clearUserParams(ctx: Context) = setUserParams(ctx, null, null, null, null)

    /** Null while no tracking id is kept. */
    fun getUserParam(ctx: Context): DeepLinkParams? {
        val trackingId = AppPrefs.getCurrentTrackingId(ctx)?.takeUnless { it.isBlank() } ?: return null
        return DeepLinkParams().apply { xid = trackingId }
    }
}
