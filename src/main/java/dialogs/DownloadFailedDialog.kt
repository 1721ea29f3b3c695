/*
 * Reports a failed download with a single OK button that calls DownloadFailedListener on the host
 * activity and then dismisses the fragment. The host activity must implement that listener, or the
 * cast in the click handler throws.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import app.config.DialogKeyListener
import resources.R

/** Dialog that alerts the user that a download failed. */
class DownloadFailedDialog : DialogFragment() {
    /** Interface provides callbacks for specifying the user clicked ok to dismiss. */
    interface DownloadFailedListener {
        /** Dismissed. */
        fun onDownloadFailedDismissed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached to an activity at this point.
        val inflater = activity!!.layoutInflater
        val layout = inflater.inflate(R.layout.dialog_download_failed, null)
        return AlertDialog.Builder(activity)
            .setPositiveButton(R.string.dialog_ok) { dialog: DialogInterface, which: Int ->
                onOkClicked(
                    dialog,
                    which
                )
            }
            .setOnKeyListener(DialogKeyListener())
            .setView(layout)
            .create()
    }

    private fun onOkClicked(dialog: DialogInterface, which: Int) {
        val mCallback = activity as DownloadFailedListener
        mCallback.onDownloadFailedDismissed()
        // The callback runs before the fragment is dismissed.
        dismiss()
    }
}
