package common

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.config.DialogKeyListener
import resources.R

/** Tells the user that this needs a connection, with one close button. */
class AlertOfflineErrorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setMessage(R.string.alert_offline_error_message)
            .setPositiveButton(R.string.dialog_ok) { _, _ -> dismiss() }
            .setOnKeyListener(DialogKeyListener())
            .create()
    }
}
