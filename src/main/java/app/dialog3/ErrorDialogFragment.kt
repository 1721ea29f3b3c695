/*
 * Shows a non-cancellable error alert from an AppError and a retry flag kept in its arguments, and
 * reports the chosen ErrorAction to the host. newInstance packs the arguments, and onCreateDialog
 * reads them to pick the message and either a Retry/Quit pair or a single OK button. Each button
 * handler forwards a fixed action to the listener captured in onAttach, then dismisses.
 */
package app.dialog3

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import app.config.AppError
import app.config.DialogKeyListener

class ErrorDialogFragment : BaseDialogFragment() {
    /**
     * Reassigned on every attach, so a new host replaces the old one; null means a button press
     * only dismisses the dialog.
     */
    private var listener: ErrorActionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ErrorActionListener) {
            listener = context
        } else {
            listener = null
        }
    }

    enum class ErrorAction {
        QUIT,
        RETRY
    }

    fun interface ErrorActionListener {
        fun onActionSelected(action: ErrorAction)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        // Throws if the fragment was created without arguments, so instances must come from
        // newInstance.
        val arguments = arguments!!
        val reason = arguments.getSerializable("reason") as AppError
        val isRetryAble = arguments.getBoolean("retryable")
        val errorType = reason.type
        // With a code, the resource is used as a format string with the code as its argument;
        // otherwise it is read as plain text. The result is shown as the dialog message.
        val title: String =
            if (reason.hasCode()) {
                resources.getString(errorType.resourceId, reason.code)
            } else {
                resources.getString(errorType.resourceId)
            }
        val builder =
            AlertDialog.Builder(activity)
                .setMessage(title)
                .setOnKeyListener(DialogKeyListener())
        if (isRetryAble) {
            builder
                .setPositiveButton("再試行") { dialog: DialogInterface, which: Int ->
                    handleRetry(
                        dialog,
                        which
                    )
                }
                .setNegativeButton("終了") { dialog: DialogInterface, which: Int ->
                    handleQuit(dialog, which)
                }
        } else {
            builder.setPositiveButton(
                "OK"
            ) { dialog: DialogInterface, which: Int -> handleOk(dialog, which) }
        }

        // 表示処理
        val dialog = builder.create()
        // Together with the next line, this keeps back presses and outside taps from closing the
        // dialog, so a button is the only way out.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    private fun handleRetry(dialog: DialogInterface, which: Int) {
        val listener = listener
        listener?.onActionSelected(ErrorAction.RETRY)
        dismiss()
    }

    private fun handleQuit(dialog: DialogInterface, which: Int) {
        val listener = listener
        listener?.onActionSelected(ErrorAction.QUIT)
        dismiss()
    }

    private fun handleOk(dialog: DialogInterface, which: Int) {
        val listener = listener
        // The single OK button reports QUIT, like the Quit button in the retryable layout.
        listener?.onActionSelected(ErrorAction.QUIT)
        dismiss()
    }

    companion object {
        fun newInstance(reason: AppError, retryAble: Boolean = false): ErrorDialogFragment {
            val fragment = ErrorDialogFragment()
            val args = Bundle()
            args.putSerializable("reason", reason)
            args.putSerializable("retryable", retryAble)
            fragment.arguments = args
            return fragment
        }
    }
}
