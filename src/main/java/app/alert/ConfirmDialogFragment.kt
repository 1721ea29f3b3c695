/*
 * Shows a cancelable alert with a message and positive and negative buttons, and runs an optional
 * callback for each button and for cancellation. Callers chain withMessage and the setOn…Callback
 * setters on one instance before showing it. Only the message goes into the fragment arguments.
 * The callbacks live in plain fields that the caller must set.
 */
package app.alert

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.request.ResString

class ConfirmDialogFragment : DialogFragment() {

    private var positiveCallback: (() -> Unit)? = null
    private var negativeCallback: (() -> Unit)? = null

    private val messageKey = "message"

    /**
     * Dismisses first, then runs the callback, so the callback runs after the dialog has been
     * asked to close.
     */
    private fun onPositiveClick(
        dialog: DialogInterface, which: Int
    ) {
        dismiss()
        positiveCallback?.invoke()
    }

    private fun onNegativeClick(
        dialog: DialogInterface, which: Int
    ) {
        dismiss()
        negativeCallback?.invoke()
    }

    private fun onCancelClick(dialog: DialogInterface) {
        dismiss()
        cancelCallback?.invoke()
    }

    /**
     * Replaces the whole arguments Bundle and returns the same instance so the callback setters
     * can be chained after it.
     */
    fun withMessage(message: String): ConfirmDialogFragment {
        arguments = Bundle().apply { putString(messageKey, message) }
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // This is null when withMessage was never called, and the alert then shows no message.
        val getString = arguments?.getString(messageKey)

        return AlertDialog.Builder(context).setMessage(getString).setCancelable(true)
            .setPositiveButton(ResString.positiveButtonText) { dialog, which -> onPositiveClick(dialog, which) }
            .setNegativeButton(ResString.negativeButtonText) { dialog, which -> onNegativeClick(dialog, which) }
            .setOnCancelListener { onCancelClick(dialog = it) }.show()
    }

    private var cancelCallback: (() -> Unit)? = null

    fun setOnCancelCallback(callBackMethod: () -> Unit): ConfirmDialogFragment {
        cancelCallback = callBackMethod
        return this
    }

    fun setOnNegativeCallback(callBackMethod: () -> Unit): ConfirmDialogFragment {
        negativeCallback = callBackMethod
        return this
    }

    fun setOnPositiveCallback(callBackMethod: () -> Unit): ConfirmDialogFragment {
        positiveCallback = callBackMethod
        return this
    }

    /**
     * The fragment's own cancel hook also runs cancelCallback, for back presses or outside touches
     * allowed by setCancelable(true).
     */
    override fun onCancel(dialog: DialogInterface) {
        cancelCallback?.invoke()
    }
}
