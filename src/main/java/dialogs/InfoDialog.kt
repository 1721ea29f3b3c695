/*
 * Shows the help layout in an AlertDialog whose OK button only dismisses the fragment, without
 * notifying the host.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import app.config.DialogKeyListener
import resources.R

class InfoDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached to an activity when the dialog is
        // created.
        val inflater = activity!!.layoutInflater
        val layout = inflater.inflate(R.layout.dialog_help, null)
        return AlertDialog.Builder(activity)
            .setPositiveButton(R.string.info_dialog_ok) { dialog: DialogInterface, which: Int ->
                onOkClicked(
                    dialog,
                    which
                )
            }
            .setOnKeyListener(DialogKeyListener())
            .setView(layout)
            .create()
    }

    /**
     * The dialog and button arguments are unused.
     */
    private fun onOkClicked(dialog: DialogInterface, which: Int) {
        dismiss()
    }
}
