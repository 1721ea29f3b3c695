/*
 * Shows a generic end dialog whose layout and dismiss button are chosen by the caller through
 * resource ids stored in the arguments. onCreateDialog sets that layout on a plain untitled Dialog
 * and wires the given button to dismiss the dialog and confirm. Cancelling by back press or
 * outside touch reports a cancel instead. Both outcomes go to the host activity, which must
 * implement EndNormalDialogListener.
 */
package norvelio.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.config.DialogKeyListener

class EndNormalDialog : DialogFragment() {

    companion object {
        fun show(manager: FragmentManager, layoutId: Int, btnId: Int) {
            val dialog = EndNormalDialog()
            dialog.arguments = Bundle().apply {
                putInt("layoutId", layoutId)
                putInt("actionId", btnId)
            }
            dialog.show(manager, "tag_endNormalDialog")
        }
    }

    interface EndNormalDialogListener {
        fun onEndNormalConfirmed()
        fun onEndNormalCancelled()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(context!!)

        val layoutId = arguments!!.getInt("layoutId")
        // btnId must name a view inside layoutId. getInt returns 0 for a missing key, and if no
        // matching view is found, findViewById returns null and the click-listener call below
        // throws.
        val btnId = arguments!!.getInt("actionId")

        dialog.setOnKeyListener(DialogKeyListener())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutId)
        // Width is set after setContentView so the dialog spans the screen width.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<View>(btnId).setOnClickListener { onDismissClick(dialog, it) }
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        (activity as EndNormalDialogListener).onEndNormalCancelled()
    }

    private fun onDismissClick(dialog: Dialog, view: View) {
        // Dismissing explicitly does not trigger onCancel, so a button click fires only the
        // confirm callback.
        dialog.dismiss()
        (activity as EndNormalDialogListener).onEndNormalConfirmed()
    }
}
