/*
 * Shows a fixed notice title and message with a single OK button, then runs an optional callback
 * whenever the dialog is dismissed.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import resources.StringRes

/**
 * 通知表示Dialog
 */
class NoticeDialogFragment : DialogFragment() {

    /**
     * ダイアログが閉じられたときに呼ばれるコールバック
     */
    private var dismissCallback: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        // OK has no listener; the button's own dismissal reaches onDismiss, which runs the
        // callback.
        return AlertDialog.Builder(activity)
                .setTitle(StringRes.notice_title)
                .setMessage(StringRes.notice_message)
                .setCancelable(false)
                .setPositiveButton(StringRes.ok, null)
                .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The fragment's own dismiss handling in super runs before the callback.
        super.onDismiss(dialog)
        Log.d("a", "a")
        dismissCallback?.invoke()
    }

    /**
     * ダイアログが閉じられたときに呼ばれるコールバックを受け取る
     */
    fun setDismissCallback(callBackMethod: () -> Unit): NoticeDialogFragment {
        // Returns this so the setter chains with construction, e.g.
        // NoticeDialogFragment().setDismissCallback { ... }.
        this.dismissCallback = callBackMethod
        return this
    }
}
