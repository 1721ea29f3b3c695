/*
 * Shows a cancelable alert with a message and a single positive button. It runs an optional
 * callback on that button and another on cancellation. Callers chain withMessage and the setters
 * on one instance before showing it. Only the message is stored in the arguments.
 */
package app.alert

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.request.ResString

class OkDialogFragment : DialogFragment() {

    private var positiveCallback: (() -> Unit)? = null

    private val messageKey = "message"

    /**
     * Closes the fragment before running the positive callback.
     */
    private fun onPositiveClick(
        dialog: DialogInterface, which: Int
    ) {
        dismiss()
        positiveCallback?.invoke()
    }

    private fun onCancelClick(dialog: DialogInterface) {
        dismiss()
        cancelCallback?.invoke()
    }

    /**
     * Overwrites any earlier arguments and returns this for chaining.
     */
    fun withMessage(message: String): OkDialogFragment {
        arguments = Bundle().apply { putString(messageKey, message) }
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val getString = arguments?.getString(messageKey)

        return AlertDialog.Builder(context).setMessage(getString).setCancelable(true)
            .setPositiveButton(ResString.positiveButtonText) { dialog, which -> onPositiveClick(dialog, which) }
            .setOnCancelListener { onCancelClick(it) }.show()
    }

    private var cancelCallback: (() -> Unit)? = null

    fun setOnCancelCallback(callBackMethod: () -> Unit): OkDialogFragment {
        cancelCallback = callBackMethod
        return this
    }

    fun setOnPositiveCallback(callBackMethod: () -> Unit): OkDialogFragment {
        positiveCallback = callBackMethod
        return this
    }

    /**
     * Reached when the user backs out or touches outside the dialog, and runs the same callback as
     * the dialog's own cancel listener.
     */
    override fun onCancel(dialog: DialogInterface) {
        cancelCallback?.invoke()
    }
}
