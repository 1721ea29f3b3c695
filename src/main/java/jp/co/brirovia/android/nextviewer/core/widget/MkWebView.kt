/*
 * WebView that extends its user agent when constructed. Both constructors record the default user
 * agent and read the app's versionName. They then append an app tag to the default. For example,
 * with default UA "X", package "p", versionName "1.2" and Android release "13", the result is "X
 * NextViewer (p; version:1.2; Android 13)".
 */
package jp.co.brirovia.android.nextviewer.core.widget

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class MkWebView : WebView {

    /** The default user agent of the WebView. */
    private val userAgent: String

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Captured before the setting is overwritten below, so the appended tag builds on the
        // WebView's default string.
        this.userAgent = this.settings.userAgentString
        // falls back to "N/A" when the version cannot be read
        val version = this.context?.let {
            try {
                // Any exception from the lookup becomes null, and a null versionName is also
                // possible; in both cases the elvis operator substitutes "N/A".
                it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_META_DATA).versionName
            } catch (e: Exception) {
                null
            }
        } ?: "N/A"
        this.settings.userAgentString = "${this.userAgent} NextViewer (${this.context?.packageName}; version:${version}; Android ${Build.VERSION.RELEASE})"
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.userAgent = this.settings.userAgentString
        // falls back to "N/A" when the version cannot be read
        val version = this.context?.let {
            try {
                it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_META_DATA).versionName
            } catch (e: Exception) {
                null
            }
        } ?: "N/A"
        this.settings.userAgentString = "${this.userAgent} NextViewer (${this.context?.packageName}; version:${version}; Android ${Build.VERSION.RELEASE})"
    }
}
