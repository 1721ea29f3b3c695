/*
 * Reads this app's own version name from the package manager, falling back to an empty string if
 * the package is not found.
 */
package app.config

import android.content.Context
import android.content.pm.PackageManager

object AppVersion {
    fun getVersionNameOrEmpty(context: Context): String = try {
        @Suppress("DEPRECATION")
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
        packageInfo.versionName
    } catch (ex: PackageManager.NameNotFoundException) {
        ""
    }

    /**
     * The order of steps is fixed, so "1.2" with both modes on becomes "1.2 (Licensor Mode)
     * (Developer Mode)".
     */
    fun getDisplayVersionName(context: Context): String {
        var versionName = try {
            @Suppress("DEPRECATION")
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            packageInfo.versionName
        } catch (ex: PackageManager.NameNotFoundException) {
            ""
        }

        // Each mode tag is added independently of the other.
        if (AppResources.isLicensorModeEnabled)
            versionName += " (Licensor Mode)"

        if (UrlConfig.isDeveloperMode())
            versionName += " (Developer Mode)"

        return versionName
    }
}
