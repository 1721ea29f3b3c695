/*
 * Asks the user to confirm or cancel removing a story and reports the choice through
 * RemoveConfirmationDialogListener. The host activity must implement that listener, because both
 * click handlers cast the activity to it. Neither handler dismisses anything itself, so closing is
 * left to AlertDialog's default dismissal after a button click.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import app.config.DialogKeyListener
import resources.R

/** Dialog to confirm removal of a story. */
class RemoveConfirmationDialog : DialogFragment() {
    /** Interface provides callbacks for specifying the user's intent. */
    interface RemoveConfirmationDialogListener {
        /** Confirmed removal of story. */
        fun onRemoveConfirmed()

        /** Cancelled removal of story. */
        fun onRemoveCancelled()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity!!.layoutInflater
        val layout = inflater.inflate(R.layout.dialog_remove_confirm, null)
        return AlertDialog.Builder(activity)
            .setPositiveButton(R.string.dialog_remove) { dialog: DialogInterface, which: Int ->
                onRemoveConfirmClicked(dialog, which)
            }
            .setNegativeButton(R.string.dialog_cancel) { dialog: DialogInterface?, which: Int ->
                onRemoveCancelClicked(dialog, which)
            }
            .setOnKeyListener(DialogKeyListener())
            .setView(layout)
            .create()
    }

    private fun onRemoveConfirmClicked(dialog: DialogInterface, which: Int) {
        // Throws ClassCastException when the host activity does not implement the listener. The
        // local name activity shadows the fragment property.
        val activity = activity as RemoveConfirmationDialogListener
        activity.onRemoveConfirmed()
    }

    private fun onRemoveCancelClicked(dialog: DialogInterface?, which: Int) {
        val activity = activity as RemoveConfirmationDialogListener
        activity.onRemoveCancelled()
    }
}
