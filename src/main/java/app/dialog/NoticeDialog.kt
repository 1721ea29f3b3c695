/*
 * Shows a message taken from the fragment arguments, with a single OK button that finishes the
 * host activity. show() marks the dialog non-cancelable, so the back key and outside touches do
 * not close it, and OK is the only way out.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class NoticeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setMessage(arguments!!.getString(ARG_MESSAGE))
            .setPositiveButton(
                "OK"
            ) { dialogInterface: DialogInterface?, i: Int ->
                onOkClick(this,  dialogInterface, i)
            }
            .create()
    }

    companion object {
        private const val ARG_MESSAGE = "message"

        fun show(manager: FragmentManager, message: String) {
            val dialog = NoticeDialog()
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            dialog.arguments = args
            dialog.isCancelable = false
            dialog.show(manager, "tag_noticeDialog")
        }

        private fun onOkClick( dialog: NoticeDialog, dialogInterface: DialogInterface?, i: Int) {
            // This ends the whole host screen instead of only closing the dialog, and the dialog
            // goes away with the activity.
            dialog.activity!!.finish()
        }
    }
}
