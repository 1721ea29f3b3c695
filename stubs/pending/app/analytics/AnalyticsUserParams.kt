/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package app.analytics

import android.content.Context

/** The user properties sent with analytics events; the stand-in keeps none, so there is nothing to clear. */
object AnalyticsUserParams {
    fun clearUserParams(ctx: Context) {
    }
}
