package app.story2

import android.content.Context

/**
 * Whether the bookshelf can be used on the server now: that needs a network connection. Without
 * one the screens use the copy of the bookshelf and its episodes kept in the local database, and
 * the actions that need the server stay off.
 */
object BookshelfSupport {
    fun isAvailable(ctx: Context): Boolean = ConnectivityHelper.isOnline(ctx)

    /** No network to reach the bookshelf over. */
    fun isDisableWiFi(ctx: Context): Boolean = !isAvailable(ctx)
}
