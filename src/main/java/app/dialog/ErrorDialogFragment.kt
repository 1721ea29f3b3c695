/*
 * Shows a fixed error message with an alert icon and a single OK button, then runs an optional
 * callback whenever the dialog is dismissed.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import resources.StringRes

/**
 * エラー表示Dialog
 */
class ErrorDialogFragment : DialogFragment() {

    /**
     * ダイアログが閉じられたときに呼ばれるコールバック
     */
    private var dismissCallback: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        // OK has no listener of its own; AlertDialog buttons dismiss by themselves, which reaches
        // onDismiss and so the callback.
        return AlertDialog.Builder(activity)
                .setMessage(StringRes.error_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(StringRes.ok, null)
                .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The callback runs after the fragment's own dismiss handling in super.
        dismissCallback?.invoke()
    }

    /**
     * ダイアログが閉じられたときに呼ばれるコールバックを受け取る
     */
    fun setDismissCallback(callBackMethod: () -> Unit): ErrorDialogFragment {
        // Returns this so the setter chains with construction, e.g.
        // ErrorDialogFragment().setDismissCallback { ... }.
        this.dismissCallback = callBackMethod
        return this
    }
}
