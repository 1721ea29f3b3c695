/*
 * Asks the reader to confirm registration and, on confirmation, starts the registration API call.
 * The positive button reads the ViewerState passed to the host activity and hands its gaUserInfo,
 * plus the app id from ConnectivityHelper, to RegistrationDialog.show. Dismiss and cancel do
 * nothing.
 */
package app.viewer.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.deeplink.ViewerState
import resources.StringRes
import app.story2.ConnectivityHelper

internal class ConfirmRegistrationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity!!)
            .setTitle(StringRes.confirmRegistrationTitle)
            .setMessage(StringRes.confirmRegistrationMessage)
            .setPositiveButton(StringRes.confirmRegistrationPositive) { di, i -> onRegisterClick(di, i) }
            .setNegativeButton(StringRes.confirmRegistrationNegative) { di, i -> onDismissClick(di, i) }
            .setCancelable(true)
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {

    }

    private fun onDismissClick(di: DialogInterface, i: Int) {

    }

    private fun onRegisterClick(di: DialogInterface, i: Int) {
        // The host activity's intent must carry a ViewerState under this key, or the cast throws.
        val userParameter = activity!!.intent.getSerializableExtra("param_user_parameter") as ViewerState
        RegistrationDialog.show(
            activity!!.supportFragmentManager,
            userParameter.gaUserInfo,
            ConnectivityHelper.getAppId(activity!!)
        )
    }
}
