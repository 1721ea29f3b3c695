/*
 * Shows a non-cancelable alert with a single confirm button and passes the tap on to the host
 * activity through RegistrationApiListener.
 */
package app.registration

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import resources.StringRes

class ConfirmDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setMessage(StringRes.registration_dialog_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(StringRes.registration_dialog_positive) { dialog, which -> onConfirmClicked(dialog, which) }
                .create()
    }

    /**
     * The host activity must implement RegistrationApiListener, or this cast throws when the
     * button is tapped.
     */
    private fun onConfirmClicked(dialog: DialogInterface?, button: Int) {
        (activity as RegistrationApiListener).onDialogConfirmed()
    }
}
