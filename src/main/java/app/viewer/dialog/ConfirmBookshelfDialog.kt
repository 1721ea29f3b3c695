/*
 * Asks the reader whether to go to the bookshelf, using a cancelable AlertDialog hosted in the
 * current activity. Only the positive button acts: it hands a result back to the activity that
 * started the host and then closes the host. The negative button and cancel do nothing.
 */
package app.viewer.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import jp.qualalia.spica.nextviewer.main.MainActivity
import resources.StringRes

internal class ConfirmBookshelfDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity!!)
            .setMessage(StringRes.confirmBookshelfMessage)
            .setPositiveButton(StringRes.confirmBookshelfPositive) { di, i -> onConfirmClick(di, i) }
            .setNegativeButton(StringRes.confirmBookshelfNegative) { di, i -> onCancelClick(di, i) }
            .setCancelable(true)
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {

    }

    private fun onCancelClick(di: DialogInterface, i: Int) {

    }

    /**
     * Sets result code 101 with the back-to-free-books flag before finishing, so the flag reaches
     * the starting activity's result callback.
     */
    private fun onConfirmClick(di: DialogInterface, i: Int) {
        Intent().apply {
            putExtra(MainActivity.extraBackToFreeBooks, true)
            activity!!.setResult(101, this)
            activity!!.finish()
        }
    }
}
