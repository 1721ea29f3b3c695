/*
 * Builds the about dialog: an AlertDialog with a custom view showing the installed app version, an
 * optional icon and a licence page loaded into a WebView from the app's assets. newInstance stores
 * the icon resource id only when it is positive, and onCreateDialog applies it only when arguments
 * exist, so otherwise the layout's own icon stays.
 */
package app.dialog3

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.config.getDrawableCompat
import app.request.ResString
import app.request.StyleIds
import app.request.ViewerIds
import app.request.ViewerLayouts

class LicenseDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder = AlertDialog.Builder(activity, StyleIds.licenseDialogTheme)
        val inflater = requireActivity().layoutInflater

        // Inflated with no parent because the dialog supplies the container through setView.
        @SuppressLint("InflateParams") val rootView =
            inflater.inflate(ViewerLayouts.licenseDialog, null)

        // ver
        var version: String? = "N/A"
        val packageManager = activity.packageManager
        val packageName = activity.packageName
        // If the package lookup throws, version keeps its N/A default.
        try {
            version = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_META_DATA
            ).versionName
        } catch (ex: Exception) {
            // NOP
        }
        val appVerView = rootView.findViewById<TextView>(ViewerIds.licenseAppVersionText)
        appVerView.text = String.format(getString(ResString.licenseAppVersion), version)
        val arguments = arguments
        arguments?.apply {
            val id = getInt(iconResKey)
            val iconView = rootView.findViewById<ImageView>(ViewerIds.licenseAppIcon)
            val res = rootView.resources
            iconView.setImageDrawable(res.getDrawableCompat(id))
        }
        val webView = rootView.findViewById<WebView>(ViewerIds.licenseWebView)
        webView.loadUrl("file:///android_asset/licenses.html")
        return builder
            .setView(rootView)
            .setNegativeButton(ResString.licenseClose) { dialog: DialogInterface, which: Int ->
                this.ignoreClick(
                    dialog,
                    which
                )
            }
            .create()
    }

    /** 何もしない  */
    private fun ignoreClick(dialog: DialogInterface, which: Int) = Unit

    companion object {
        fun newInstance(iconResId: Int): LicenseDialogFragment {
            val fragment = LicenseDialogFragment()
            // For example, newInstance(0) leaves arguments null, so onCreateDialog skips the icon
            // lookup.
            if (iconResId > 0) {
                val args = Bundle()
                args.putInt(fragment.iconResKey, iconResId)
                fragment.arguments = args
            }
            return fragment
        }
    }

    /**
     * An instance property, read through the new fragment in newInstance and through this in
     * onCreateDialog, so both sides use the same key.
     */
    val iconResKey = "iconResId"
}
