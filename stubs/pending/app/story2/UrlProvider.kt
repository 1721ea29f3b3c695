/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package app.story2

import android.content.Context
import app.config.UrlConfig

/** The site's pages, from the corenextviewer_url settings (UrlConfig). */
object UrlProvider {
    /** The root of the site, ending in '/'. */
    fun getBaseUrl(ctx: Context): String? = UrlConfig.resolveUrl(ctx, "baseUrl")
}
