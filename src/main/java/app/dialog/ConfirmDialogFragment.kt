/*
 * Shows a yes/no confirmation dialog from a fixed layout and forwards the outcome to optional
 * callbacks set through chained setters. A positive click runs the positive callback, while a
 * negative click or a cancel of the dialog runs the negative one. With no callback set, each event
 * does nothing beyond closing the dialog.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.config.DialogKeyListener
import resources.LayoutRes
import resources.StringRes

/**
 * 確認Dialog
 */
class ConfirmDialogFragment : DialogFragment() {

    /* ダイアログのイベントに応じるコールバック */
    private var positiveCallback: (() -> Unit)? = null
    /**
     * Both callbacks are held only in fields, not in the arguments, so they must be set before the
     * dialog is shown and are not restored if the system recreates the fragment.
     */
    private var negativeCallback: (() -> Unit)? = null

    /**
     * キャンセルされたときはNegativeのコールバックを呼ぶ
     * @see android.content.DialogInterface.OnCancelListener
     */
    override fun onCancel(dialog: DialogInterface) {
        // The fragment's own cancel handling in super runs before the negative callback.
        super.onCancel(dialog)
        negativeCallback?.invoke()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        @SuppressLint("InflateParams")
        val dialogView = activity.layoutInflater.inflate(LayoutRes.dialog_confirm, null)
        // Both buttons dismiss the dialog by themselves after their handler runs; a dismiss does
        // not reach onCancel, so each outcome fires one callback.
        return AlertDialog.Builder(activity)
                .setPositiveButton(StringRes.confirm_positive, this::onPositiveClick)
                .setNegativeButton(StringRes.confirm_negative, this::onNegativeClick)
                .setOnKeyListener(DialogKeyListener())
                .setView(dialogView)
                .create()
    }

    private fun onPositiveClick(dialog: DialogInterface?, which: Int) {
        positiveCallback?.invoke()
    }

    private fun onNegativeClick(dialog: DialogInterface?, which: Int) {
        negativeCallback?.invoke()
    }

    /**
     * 確認ダイアログのPositiveボタンが押されたときに呼ばれるコールバックを受け取る
     */
    fun setPositiveCallback(callBackMethod: () -> Unit): ConfirmDialogFragment {
        // Returns this so setters chain, e.g. ConfirmDialogFragment().setPositiveCallback { ...
        // }.setNegativeCallback { ... }.
        this.positiveCallback = callBackMethod
        return this
    }

    /**
     * 確認ダイアログのNegativeボタンが押されたときに呼ばれるコールバックを受け取る
     */
    fun setNegativeCallback(callBackMethod: () -> Unit): ConfirmDialogFragment {
        this.negativeCallback = callBackMethod
        return this
    }
}
