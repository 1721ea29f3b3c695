/*
 * A cancelable one-button confirmation dialog, set up through chained calls. setMessage() stores
 * the text in the arguments bundle, while the callback setters keep lambdas in fields. Callers
 * chain these calls before showing the fragment. onCreateDialog() reads the message back and wires
 * the positive button and cancel so each dismisses and then runs its callback, if one is set.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.request.ResString

class ConfirmDialogFragment : DialogFragment() {

  private var positiveCallback: (() -> Unit)? = null
  private var cancelCallback: (() -> Unit)? = null

  private val messageKey = "message"

  private fun onPositiveClick(dialog: DialogInterface, which: Int) {
    dismiss()
    // The dialog is dismissed first, so the callback runs after the dialog has been closed.
    positiveCallback?.invoke()
  }

  private fun onCancelClick(dialog: DialogInterface) {
    dismiss()
    cancelCallback?.invoke()
  }

  /**
   * Replaces the whole arguments bundle, so any arguments set earlier are discarded.
   */
  fun setMessage(message: String) : ConfirmDialogFragment {
    val bundle = Bundle()
    bundle.putString(messageKey, message)
    arguments = bundle
    return this
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val message = arguments?.getString(messageKey)
    val dialog = AlertDialog.Builder(context)
        .setMessage(message)
        .setCancelable(true)
        .setPositiveButton(ResString.positiveButtonLabel, this::onPositiveClick)
        .setOnCancelListener(this::onCancelClick)
        .show()

    return dialog
  }

  override fun onCancel(dialog: DialogInterface) {
    cancelCallback?.invoke()
  }

  fun setPositiveCallback(callBackMethod : () -> Unit) : ConfirmDialogFragment {
    this.positiveCallback = callBackMethod
    return this
  }

  fun setCancelCallback(callBackMethod : () -> Unit) : ConfirmDialogFragment {
    this.cancelCallback = callBackMethod
    return this
  }


}
