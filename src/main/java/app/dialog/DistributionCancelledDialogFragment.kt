/*
 * Shows a one-button notice when view info reports a cancelled distribution, and tells the host
 * activity once the user confirms or backs out. showIfDistributionCancelled decides from the
 * response code and passes the content name to onCreateDialog through the arguments.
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

class DistributionCancelledDialogFragment : DialogFragment() {

    interface DistributionCancelledDialogListener {
        fun onDistributionCancelled()
    }

    companion object {
        fun showIfDistributionCancelled(fm: FragmentManager, info: ApiResult<ViewInfoResponse>, waName: String?): Boolean {
            val code = info.getResCode()
            // Only this code shows the dialog. The return value tells the caller whether the
            // notice took over.
            if (code == "BP005") {
                val dialog = DistributionCancelledDialogFragment()
                val args = Bundle()
                // A null name falls back to a fixed phrase, so the message format always gets an
                // argument.
                args.putString("waName", waName ?: "このコンテンツ")
                dialog.arguments = args
                dialog.show(fm, "tag_distributionCancelledDialog")
                return true
            }
            return false
        }

        private fun handleConfirm(dialog: DistributionCancelledDialogFragment, di: DialogInterface, which: Int) {
            (dialog.activity as DistributionCancelledDialogListener).onDistributionCancelled()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity!!)
            .setOnKeyListener(DialogKeyListener())
            .setMessage(resources.getString(StringRes.distributionCancelledMessage, arguments!!.getString("waName")))
            .setPositiveButton(StringRes.distributionCancelledOk) { di, which -> handleConfirm(this, di, which) }
            .create()
    }

    /**
     * Cancelling with back or an outside touch reports the same event as the button. The activity
     * must implement the listener, or the cast throws.
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as DistributionCancelledDialogListener).onDistributionCancelled()
    }
}
