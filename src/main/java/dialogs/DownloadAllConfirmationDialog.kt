/*
 * Asks the user to confirm or cancel downloading all stories in an AlertDialog built from an
 * inflated layout. The host activity must implement DownloadAllConfirmationDialogListener, because
 * each button casts the activity to it and calls the matching callback. The fragment dismisses
 * itself on every pause, so the dialog is not shown again when the screen resumes.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import app.config.DialogKeyListener
import app.story2.BookshelfSupport
import resources.R

/**
 * Dialog that asks the user to confirm downloading all stories. Shows an extra caution text
 * when [BookshelfSupport.isAvailable] is false.
 */
class DownloadAllConfirmationDialog : DialogFragment() {
    /** Interface provides callbacks for specifying the user's intent. */
    interface DownloadAllConfirmationDialogListener {
        /** Confirmed download. */
        fun onDownloadAllConfirmed()

        /** Cancelled download. */
        fun onDownloadAllCancelled()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is built.
        val inflater = activity!!.layoutInflater
        val layout = inflater.inflate(R.layout.dialog_download_all_confirm, null)
        // Adding the caution view needs the inflated root to be a LinearLayout; any other root
        // throws ClassCastException here.
        if (!BookshelfSupport.isAvailable(activity!!)) {
            (layout as LinearLayout).addView(
                createMessageView(activity!!, activity!!.getString(R.string.download_wifi_caution_text))
            )
        }
        return AlertDialog.Builder(activity)
            .setPositiveButton(R.string.dialog_confirm) { dialog: DialogInterface, which: Int ->
                onConfirmClicked(
                    dialog,
                    which
                )
            }
            .setNegativeButton(R.string.dialog_cancel) { dialog: DialogInterface, which: Int ->
                onCancelClicked(
                    dialog,
                    which
                )
            }
            .setOnKeyListener(DialogKeyListener())
            .setView(layout)
            .create()
    }

    override fun onPause() {
        super.onPause()

        // don't restore the dialog on resume; just close
        dismiss()
    }

    private fun createMessageView(context: Context, text: String): TextView {
        return TextView(context).apply {
            setText(text)
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.dialog_caution_text))
        }
    }

    private fun onConfirmClicked(dialog: DialogInterface, which: Int) {
        // Throws ClassCastException when the host activity does not implement the listener.
        val mCallback = activity as DownloadAllConfirmationDialogListener
        mCallback.onDownloadAllConfirmed()
        dialog.dismiss()
    }

    private fun onCancelClicked(dialog: DialogInterface, which: Int) {
        val mCallback = activity as DownloadAllConfirmationDialogListener
        mCallback.onDownloadAllCancelled()
        // Dismisses through the fragment's own dialog property, which may be null, so the call is
        // guarded.
        val fragmentDialog = this.dialog
        if (fragmentDialog != null) {
            fragmentDialog.dismiss()
        }
    }
}
