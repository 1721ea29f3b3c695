/*
 * Shows a fixed error title and message with one close button that only dismisses the fragment.
 * There is no host callback, so the host is not told when the dialog closes.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import app.config.DialogKeyListener
import resources.R

class ErrorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_error_title)
            .setMessage(R.string.dialog_error_message)
            .setNegativeButton(R.string.dialog_close) { dialog: DialogInterface, which: Int ->
                onDismissClicked(
                    dialog,
                    which
                )
            }
            .setOnKeyListener(DialogKeyListener())
            .create()
    }

    /**
     * Both arguments are ignored, and closing goes through the fragment rather than the passed
     * dialog interface.
     */
    private fun onDismissClicked(dialog: DialogInterface, which: Int) {
        dismiss()
    }
}
