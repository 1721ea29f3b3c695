/*
 * A cancelable confirmation dialog with a positive and a negative button, each tied to its own
 * optional callback. Callers chain setMessage() and the setters before showing it. The message
 * travels in the arguments bundle, while the callbacks live in fields. onCreateDialog() builds the
 * AlertDialog from the stored message. Each button handler dismisses the fragment and then invokes
 * its callback, so a missing callback just closes the dialog.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.request.ResString

class ThreeButtonDialogFragment : DialogFragment() {

  private var positiveCallback: (() -> Unit)? = null
  private var negativeCallback: (() -> Unit)? = null
  private var cancelCallback: (() -> Unit)? = null

  private val messageKey = "message"

  private fun onPositiveClick(dialog: DialogInterface, which: Int) {
    dismiss()
    positiveCallback?.invoke()
  }

  /**
   * Mirrors onPositiveClick: it dismisses first, then runs the negative callback if one was set.
   */
  private fun onNegativeClick(dialog: DialogInterface, which: Int) {
    dismiss()
    negativeCallback?.invoke()
  }

  private fun onCancelClick(dialog: DialogInterface) {
    dismiss()
    cancelCallback?.invoke()
  }

  /**
   * Replaces the arguments bundle wholesale, which drops anything set earlier.
   */
  fun setMessage(message: String) : ThreeButtonDialogFragment {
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
        .setNegativeButton(ResString.negativeButtonLabel, this::onNegativeClick)
        .setOnCancelListener(this::onCancelClick)
        .show()
    return dialog
  }

  override fun onCancel(dialog: DialogInterface) {
    cancelCallback?.invoke()
  }

  fun setPositiveCallback(callBackMethod : () -> Unit) : ThreeButtonDialogFragment {
    this.positiveCallback = callBackMethod
    return this
  }

  fun setNegativeCallback(callBackMethod : () -> Unit) : ThreeButtonDialogFragment {
    this.negativeCallback = callBackMethod
    return this
  }

  fun setCancelCallback(callBackMethod : () -> Unit) : ThreeButtonDialogFragment {
    this.cancelCallback = callBackMethod
    return this
  }

}
