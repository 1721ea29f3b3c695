/*
 * Reads build-time settings from the "spcommon" resource bundle and turns some of them into
 * Android resource lookups. Flags are read as yes/no strings, and the keys for the app name and
 * icon are resolved by reflection on the resource class whose name the bundle gives. Lookups that
 * fail return null or 0 instead of throwing.
 */
package app.config

import android.content.Context
import java.util.MissingResourceException
import java.util.ResourceBundle

object AppResources {

    /**
     * Loaded once, when the object is first used; this getBundle call has no catch, so the bundle
     * has to be present.
     */
    private val bundle = ResourceBundle.getBundle("spcommon")

    /**
     * Returns null for a key the bundle lacks, so each property reads as null or false when its
     * entry is absent.
     */
    private fun getConfig(key: String): String? {
        try {
            return bundle.getString(key)
        } catch (e: MissingResourceException) {
            return null
        }
    }

    private fun isConfigFlagSet(key: String): Boolean {
        val flag = getConfig(key)

        // Case-insensitive: "TRUE", "Yes" and "y" count as set, while "1", "no" or a missing key
        // count as not set.
        return flag != null && (flag.equals("true", ignoreCase = true) || flag.equals("yes", ignoreCase = true) || flag.equals("y", ignoreCase = true))
    }

    val viewerScheme: String?
        get() = getConfig("viewerScheme")

    val webviewScheme: String?
        get() = getConfig("webviewScheme")

    val iconResourceId: Int
        get() {
            return getDrawableId(getConfig("iconResourceKey"))
        }

    fun getAppName(context: Context): String? {
        return getAppResourceString(context, getConfig("appNameResourceKey"))
    }

    val isLicensorModeEnabled: Boolean
        get() = isConfigFlagSet("enableLicensorMode")

    val isShortcutEnabled: Boolean
        get() = isConfigFlagSet("enableShortcut")

    val isDistributedOnGooglePlay: Boolean
        get() = isConfigFlagSet("isDistributedOnGooglePlay")

    val isVersionShownOnSplash: Boolean
        get() = isConfigFlagSet("showVersionOnSplash")

    private fun getAppResourceString(context: Context, resourceKey: String?): String? {
        try {
            val clazz = AppResources.getResourceClass("string")
            // getInt(null) reads the static int field named by the key, which is then passed to
            // Resources.getString.
            val fieldId = clazz!!.getField(resourceKey!!).getInt(null)

            return context.resources.getString(fieldId)
        } catch (e: SecurityException) {
            return null
        } catch (e: NoSuchFieldException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        } catch (e: IllegalAccessException) {
            return null
        }

    }

    /**
     * Builds the nested class name from the appResourceClass entry, e.g. "pkg.R" with "drawable"
     * gives "pkg.R$drawable", and returns null when no class has that name.
     */
    private fun getResourceClass(resourceName: String): Class<*>? {
        val resourceClassName = getConfig("appResourceClass")
        try {
            return Class.forName("$resourceClassName$$resourceName")
        } catch (e: ClassNotFoundException) {
            return null
        }

    }

    /**
     * Returns the static id of the named field in the drawable class, or 0 when the field is
     * missing or cannot be read.
     */
    fun getDrawableId(resourceKey: String?): Int {
        try {
            val clazz = AppResources.getResourceClass("drawable")
            return clazz!!.getField(resourceKey!!).getInt(null)
        } catch (e: SecurityException) {
            return 0
        } catch (e: NoSuchFieldException) {
            return 0
        } catch (e: IllegalArgumentException) {
            return 0
        } catch (e: IllegalAccessException) {
            return 0
        }

    }
}
