/*
 * Shows a confirmation with a fixed message. The positive button runs the action registered
 * through setConfirmAction, if there is one, and then dismisses; the negative button only closes.
 * The action is held only in a field, so it has to be set on the instance before the dialog is
 * shown.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import resources.StringRes

class ConfirmActionDialog : DialogFragment() {

    companion object {
        val TAG = ConfirmActionDialog::class.java.simpleName

        fun newInstance(): ConfirmActionDialog {
            return ConfirmActionDialog()
        }
    }

    private var confirmAction: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalArgumentException("Activity cannot be Null")
        return AlertDialog.Builder(activity)
                .setMessage(StringRes.k)
                .setPositiveButton(StringRes.r,
                        { _, _ ->
                            confirmAction?.invoke()
                            dismiss()
                        })
                .setNegativeButton(StringRes.A, null)
                .create()
    }

    /**
     * Returns this so the call can be chained onto newInstance(); calling it again replaces the
     * earlier action.
     */
    fun setConfirmAction(l: () -> Unit): ConfirmActionDialog {
        confirmAction = l
        return this
    }
}
