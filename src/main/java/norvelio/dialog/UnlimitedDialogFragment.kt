/*
 * Offers unlimited reading for a story in an AlertDialog whose custom view is filled by
 * StoryViewBinder.bindDiscount from the response and viewer state passed through the arguments.
 * The positive button passes the response's xId to the host activity. The negative button, and
 * cancelling by back press or outside touch, both report a dismissal. The host activity must
 * implement UnlimitedDialogListener, because every callback casts activity to that type.
 */
package norvelio.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.config.DialogKeyListener
import app.deeplink.ViewerState
import app.story2.StoryViewBinder
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import resources.LayoutRes
import resources.StringRes

class UnlimitedDialogFragment : DialogFragment() {

    companion object {
        fun show(manager: FragmentManager,
                 response: StoryResponse,
                 param: ViewerState) {
            val dialog = UnlimitedDialogFragment()
            dialog.arguments = Bundle().apply {
                putSerializable("storyResponse", response)
                putSerializable("param", param)
            }
            dialog.show(manager, "tag_unlimitedDialog")
        }
    }

    interface UnlimitedDialogListener {
        fun onUnlimitedConfirmed(xId: String)
        fun onUnlimitedDismissed()
    }

    override fun onCancel(dialog: DialogInterface) {
        (activity as UnlimitedDialogListener).onUnlimitedDismissed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both values are set by show(). Because they are stored as Serializable arguments, they
        // survive fragment recreation.
        val response = arguments!!.getSerializable("storyResponse") as StoryResponse
        val param = arguments!!.getSerializable("param") as ViewerState

        val activity = activity!!
        val inflater  = activity.layoutInflater
        @SuppressLint("InflateParams") val view = inflater.inflate(LayoutRes.dialog_unlimited, null /* parent */)

        val context = context!!
        StoryViewBinder.bindDiscount(context, view, response, param)

        // Each button dismisses the AlertDialog automatically without calling onCancel, so
        // onUnlimitedDismissed fires once per negative click.
        return AlertDialog.Builder(activity)
                .setNegativeButton(StringRes.negative_button, this::onCancelClick)
                .setPositiveButton(StringRes.unlimited_positive_button) { dialog, _ -> onConfirmClick(response, dialog) }
                .setOnKeyListener(DialogKeyListener())
                .setView(view)
                .create()
    }


    private fun onCancelClick(dialog: DialogInterface, which: Int) {
        (activity as UnlimitedDialogListener).onUnlimitedDismissed()
    }

    /**
     * If xId is null, the dialog closes and neither listener method is called.
     */
    private fun onConfirmClick(response: StoryResponse, dialog: DialogInterface) {
        response.xId?.let { xId ->
            (activity as UnlimitedDialogListener).onUnlimitedConfirmed(xId)
        }
    }
}
