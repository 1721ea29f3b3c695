/*
 * Maps three view-info response codes to a warning message and shows it either as a confirm/cancel
 * choice or as a plain notice, then reports the outcome to the host activity. showIfHarmful picks
 * the message and the mode and passes them through the arguments. onCreateDialog rebuilds the
 * buttons from them, so they survive recreation.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import api.ApiResult
import app.book.ViewInfoResponse
import app.config.DialogKeyListener
import resources.StringRes

class HarmfulMessageDialogFragment : DialogFragment() {

    interface HarmfulMessageDialogListener {
        fun onHarmfulConfirmed()
        fun onHarmfulDismissed()
        fun onHarmfulCancelled()
    }

    companion object {
        fun showIfHarmful(fm: FragmentManager, info: ApiResult<ViewInfoResponse>): Boolean {
            var messageId = 0
            var confirm = false
            // Any other code leaves messageId at 0, which no string resource uses, so no dialog is
            // shown and false is returned. Only ND006 asks for confirmation.
            when (info.getResCode()) {
                "ND004" -> { messageId = StringRes.harmfulNd004Message; confirm = false }
                "ND005" -> { messageId = StringRes.harmfulNd005Message; confirm = false }
                "ND006" -> { messageId = StringRes.harmfulNd006Message; confirm = true }
            }
            if (messageId != 0) {
                val dialog = HarmfulMessageDialogFragment()
                val args = Bundle()
                args.putInt("messageId", messageId)
                args.putBoolean("confirm", confirm)
                dialog.arguments = args
                dialog.show(fm, "tag_harmfulMessageDialog")
                return true
            }
            return false
        }

        private fun handleConfirm(dialog: HarmfulMessageDialogFragment, di: DialogInterface, which: Int) {
            (dialog.activity as HarmfulMessageDialogListener).onHarmfulConfirmed()
        }

        private fun handleCancel(dialog: HarmfulMessageDialogFragment, di: DialogInterface, which: Int) {
            (dialog.activity as HarmfulMessageDialogListener).onHarmfulCancelled()
        }

        private fun handleDismiss(dialog: HarmfulMessageDialogFragment, di: DialogInterface, which: Int) {
            (dialog.activity as HarmfulMessageDialogListener).onHarmfulDismissed()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
            .setOnKeyListener(DialogKeyListener())
            .setMessage(arguments!!.getInt("messageId"))
        // In confirm mode, as for ND006, the buttons report onHarmfulConfirmed or
        // onHarmfulCancelled. Otherwise the single button reports onHarmfulDismissed.
        val confirm = arguments!!.getBoolean("confirm", false)
        if (confirm) {
            builder.setPositiveButton(StringRes.harmfulConfirm) { di, which -> handleConfirm(this, di, which) }
                .setNegativeButton(StringRes.harmfulCancel) { di, which -> handleCancel(this, di, which) }
        } else {
            builder.setPositiveButton(StringRes.harmfulOk) { di, which -> handleDismiss(this, di, which) }
        }
        return builder.create()
    }

    /**
     * Back or an outside touch counts as cancel, the same as the negative button, even in notice
     * mode where no cancel button exists. The activity must implement the listener, or the cast
     * throws.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as HarmfulMessageDialogListener).onHarmfulCancelled()
    }
}
