/*
 * Confirmation dialog that reports the user's choice and an optional payload to the host activity.
 * newInstance stores title, message, button label and payload in arguments, and onCreateDialog
 * rebuilds the AlertDialog from them. The payload comes back through onQuitConfirmed from OK, or
 * through onQuitCanceled from Cancel or from cancelling the dialog.
 */
package app.dialog3

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import app.request.ResString
import java.io.Serializable

class QuitConfirmDialogFragment : BaseDialogFragment() {

    interface QuitConfirmDialogListener {
        fun onQuitConfirmed(param: Any?)
        fun onQuitCanceled(param: Any?)
    }

    companion object {
        fun newInstance(title: String?, message: String, okLabel: String?, param: Any?): QuitConfirmDialogFragment {
            val fragment = QuitConfirmDialogFragment()

            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("okLabel", okLabel)
            // Only a Serializable payload is kept; anything else is dropped and listeners receive
            // null.
            if (param is Serializable) {
                args.putSerializable("param", param)
            }
            fragment.setArguments(args)
            return fragment
        }
    }

    private var listener: QuitConfirmDialogListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement the listener; otherwise attaching throws
        // ClassCastException.
        if (context is QuitConfirmDialogListener) {
            listener = context
        } else {
            throw ClassCastException("Activity doesn't implement QuitConfirmDialogListener.")
        }
    }

    /**
     * Runs when the dialog is cancelled rather than dismissed, for example by back press since it
     * is cancelable, and reports a cancel with the stored payload.
     */
    override fun onCancel(dialog: DialogInterface) {
        val args = getArguments()!!
        val param = args.getSerializable("param")

        listener!!.onQuitCanceled(param)

        super.onCancel(dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = getArguments()!!

        val title = args.getString("title")
        val message = args.getString("message")
        var okLabel = args.getString("okLabel")
        // A null label, whether passed or absent, falls back to the ok string resource.
        if (okLabel == null) {
            okLabel = getResources().getString(ResString.ok)
        }
        val param = args.getSerializable("param")

        return AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, { di, i -> onPositiveClick(param, di, i) })
                .setNegativeButton(ResString.cancel, { di, i -> onNegativeClick(param, di, i) })
                .setCancelable(true)
                .create()
    }

    private fun onPositiveClick(param: Any?, di: DialogInterface, i: Int) {
        // The dialog is dismissed before the listener runs.
        dismiss()
        listener!!.onQuitConfirmed(param)
    }

    private fun onNegativeClick(param: Any?, di: DialogInterface, i: Int) {
        dismiss()
        listener!!.onQuitCanceled(param)
    }
}
