package app.story2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import app.config.AppPrefs
import java.util.UUID

/**
 * The login state: the user's login token (the id the site hands over as p17 and that the API
 * calls carry), and this installation's id.
 */
object ConnectivityHelper {
    private const val KEY_LOGIN_TOKEN = "keyLoginToken"
    private const val KEY_APP_ID = "keyAppId"

    fun saveToken(ctx: Context, token: String) {
        AppPrefs.putString(ctx, KEY_LOGIN_TOKEN, token)
    }

    fun getLoginId(ctx: Context): String? = AppPrefs.getString2(ctx, KEY_LOGIN_TOKEN, null)

    fun isLoggedIn(ctx: Context): Boolean = !getLoginId(ctx).isNullOrEmpty()

    /** Logged in: the screens that need an account are open. */
    fun isConnected(ctx: Context): Boolean = isLoggedIn(ctx)

    fun clearLogin(ctx: Context) {
        AppPrefs.putString(ctx, KEY_LOGIN_TOKEN, null)
    }

    /** Changes whenever the user logs in or out, so the home screen knows when to rebuild. */
    fun getTopKey(ctx: Context): String = getLoginId(ctx) ?: ""

    /** A random id made once per installation. */
    fun getAppId(ctx: Context): String {
        return AppPrefs.getString2(ctx, KEY_APP_ID, null) ?: UUID.randomUUID().toString().also {
            AppPrefs.putString(ctx, KEY_APP_ID, it)
        }
    }

    fun isOnline(ctx: Context): Boolean {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** A viewer link may be kept for resuming when it was made for the account logged in here. */
    fun isLaunchAllowed(ctx: Context, uri: Uri): Boolean {
        val p17 = uri.getQueryParameter("p17")
        return p17 == null || p17 == getLoginId(ctx)
    }
}
