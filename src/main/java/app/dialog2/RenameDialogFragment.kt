/*
 * Asks for a file name in an alert built from a layout, prefilled with a previous name passed
 * through the arguments. Confirming runs a validation click handler attached after the dialog is
 * shown. A blank name sets an error on the input layout, and a non-blank one goes to
 * itemClickListener before the dialog closes. Cancel runs retryListener. Back presses cannot close
 * the dialog.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * A simple [BaseDialogFragment] subclass.
 */
class RenameDialogFragment : BaseDialogFragment<String>() {

    /**
     * Runs retryListener before dismissing, so the callback fires while the fragment is still
     * attached.
     */
    private fun onNegativeClick(di: DialogInterface, i: Int) {
        retryListener?.invoke()
        dismiss()
    }

    // The positive button gets its own listener so the dialog stays open while the input is invalid.
    private fun onShowSetup(
        view: View,
        alertDialog: AlertDialog,
        di: DialogInterface
    ) {
        val button = (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)
        button?.setOnClickListener { onConfirmClick(view, alertDialog, it) }
    }

    private fun onConfirmClick(
        view: View,
        alertDialog: AlertDialog,
        it: View?
    ) {
        // Trimming turns input such as "  " into "", which then fails the isBlank check, and "
        // report " is passed on as "report".
        val fileName = view.findViewById<EditText>(IdRes.nameEditText).text
            .toString().trim()

        val textInputLayout = view.findViewById<TextInputLayout>(IdRes.nameInputLayout)

        // Clears an error from an earlier attempt before checking again.
        textInputLayout.error = ""

        if (fileName.isBlank()) {

            textInputLayout.error = getString(StringRes.emptyNameError)

        } else {

            itemClickListener?.invoke(fileName)

            alertDialog.dismiss()
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = activity ?: throw IllegalArgumentException("Activity cannot be Null")

        val layoutInflater = activity.let { LayoutInflater.from(it) }

        val view = layoutInflater.inflate(LayoutRes.renameDialog, null)

        val alertDialogBuilder = AlertDialog.Builder(activity)

        // A missing key gives "", which selects the new-name button text below.
        val prevName = arguments?.getString("keyPrevName") ?: ""

        view.findViewById<EditText>(IdRes.nameEditText).setText(prevName)

        // For example, newInstance() yields "" and confirmNewButtonText, while
        // newInstance("a.txt") yields confirmRenameButtonText.
        val confirmButtonRes = if (prevName.isBlank()) StringRes.confirmNewButtonText else StringRes.confirmRenameButtonText

        alertDialogBuilder.setView(view)
            .setPositiveButton(confirmButtonRes, null)
            .setNegativeButton(StringRes.negativeButtonText) { di, i -> onNegativeClick(di, i) }
            .create()

        // With this off, only the two buttons close the dialog.
        isCancelable = false

        val alertDialog = alertDialogBuilder.create()

        alertDialog.setOnShowListener { di -> onShowSetup(view, alertDialog, di) }

        return alertDialog
    }

    companion object Factory {
        val tag: String = RenameDialogFragment::class.java.simpleName

        /**
         * The default "" means no previous name, so the dialog is used for naming something new.
         */
        fun newInstance(prevName: String = ""): RenameDialogFragment {

            val renameDialogFragment = RenameDialogFragment()

            val bundle = Bundle()

            bundle.putString("keyPrevName", prevName)

            renameDialogFragment.arguments = bundle

            return renameDialogFragment
        }
    }
}
