/*
 * Looks up service URLs in the optional "corenextviewer_url" resource bundle. Keys are prefixed
 * with the bundle's keyPrefix, and when the bundle is absent every lookup returns null and
 * developer mode is off. In developer mode, resolveUrl puts the host name stored in AppPrefs in
 * front of the service domain, and getVersionCheckUrl prefers a separate developer URL.
 */
package app.config

import android.content.Context
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.UUID

object UrlConfig {

    /**
     * Null when the bundle could not be loaded; every method checks this first.
     */
    private var bundle: ResourceBundle?

    init {
        try {
            bundle = ResourceBundle.getBundle("corenextviewer_url")
        } catch (e: MissingResourceException) {
            bundle = null
        }

    }

    private fun getPrefixedKey(key: String): String? {
        if (bundle == null) {
            return null
        }

        // This getString is not caught here, but getUrl calls it inside its own try, so a missing
        // keyPrefix makes getUrl return null.
        val prefix = bundle!!.getString("keyPrefix")

        // Example: prefix "prod" and key "apiUrl" give "prod_apiUrl".
        return (prefix ?: "") + "_" + key
    }

    private fun getUrl(key: String): String? {
        if (bundle == null) {
            return null
        }

        var url: String? = null

        try {
            url = bundle!!.getString(getPrefixedKey(key)!!)
        } catch (e: MissingResourceException) {
        }

        return url
    }

    fun resolveUrl(ctx: Context, key: String): String? {
        val url = getUrl(key)

        if (url != null) {
            if (url.contains("app.service.example")) {
                if (isDeveloperMode()) {
                    val developerDomainName = AppPrefs.getDevHostName(ctx)
                    if (!developerDomainName.isNullOrEmpty()) {
                        return url.replace("app.service.example", "$developerDomainName.app.service.example")
                    }
                }
            }
        }

        return url
    }

    fun getApiUrl(ctx: Context): String? {
        return resolveUrl(ctx, "apiUrl")
    }

    fun getVersionCheckUrl(): String? {
        val versionCheckUrl: String?

        if (isDeveloperMode()) {
            // In developer mode the dev URL is used if the bundle has one, otherwise the normal
            // one.
            versionCheckUrl = getUrl("versionCheckDevUrl") ?: getUrl("versionCheckUrl")
        } else {
            versionCheckUrl = getUrl("versionCheckUrl")
        }

        if (!versionCheckUrl.isNullOrEmpty()) {
            // Adds a fresh random UUID as parameter p on every call, joined with '&' if the URL
            // already has a query, e.g. "…/v?a=1" becomes "…/v?a=1&p=<uuid>"; a missing or empty
            // URL returns null.
            return versionCheckUrl + (if (versionCheckUrl.contains("?")) '&' else '?') + "p=" + UUID.randomUUID()
        }

        return null
    }

    fun getBookCenterUrl(): String {
        // Returns an empty string rather than null when the URL is missing.
        return getUrl("bookCenterUrl") ?: ""
    }

    fun isDeveloperMode(): Boolean {
        if (bundle == null) {
            return false
        }

        // A missing "enableDeveloperMode" or any value other than "true" (ignoring case) means
        // off.
        return try {
            bundle!!.getString("enableDeveloperMode").equals("true", ignoreCase = true)
        } catch (e: MissingResourceException) {
            false
        }
    }
}
