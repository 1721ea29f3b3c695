/*
 * Shows an alert with only an OK button, built from a title and message kept in the fragment's
 * arguments. getInstance writes them under the keys that onCreateDialog reads, so those key
 * strings must match.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import resources.StringRes

/**
 * A dialog that shows a title and a message with an OK button.
 */
class MessageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalArgumentException("Activity cannot be Null")
        // The OK button has no listener, so tapping it only dismisses the dialog.
        return AlertDialog.Builder(activity)
                .setTitle(arguments?.getString("keyTitle"))
                .setMessage(arguments?.getString("keyMessage"))
                .setPositiveButton(StringRes.ok, null)
                .create()
    }

    companion object {
        fun getTag(): String = MessageDialog::class.java.simpleName

        fun getInstance(title: String, message: String): MessageDialog {
            val dialog = MessageDialog()
            // Kept as arguments, not fields, so the text survives when the fragment is recreated.
            dialog.arguments = Bundle().apply {
                putString("keyTitle", title)
                putString("keyMessage", message)
            }
            return dialog
        }
    }
}
