/*
 * Offers a story's free content in an AlertDialog whose custom view is filled by
 * StoryViewBinder.bindDiscount from the story response and the viewer state. The companion show()
 * stores the response, the membership flag and the state in the arguments. Both onCreateDialog and
 * onCancel read these values back from the arguments. The positive button confirms with the
 * response's xId. The negative button, and cancelling by back press or outside touch, report a
 * cancel with the response and the membership flag. All outcomes go to the host activity, which
 * must implement FreeContentDialogListener.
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

class FreeContentDialogFragment : DialogFragment() {

    companion object {
        fun show(manager: FragmentManager,
                 response: StoryResponse,
                 isMember: Boolean,
                 param: ViewerState) {
            val dialog = FreeContentDialogFragment()
            dialog.arguments = Bundle().apply {
                putSerializable("storyResponse", response)
                putBoolean("isMember", isMember)
                putSerializable("param", param)
            }
            dialog.show(manager, "tag_freeContentDialog")
        }
    }

    interface FreeContentDialogListener {
        fun onFreeContentConfirmed(xId: String)
        fun onFreeContentCancelled(response: StoryResponse, isMember: Boolean)
    }

    override fun onCancel(dialog: DialogInterface) {
        // The values are read from arguments rather than fields, so they are still available after
        // the fragment is recreated.
        val response = arguments!!.getSerializable("storyResponse") as StoryResponse
        val isMember = arguments!!.getBoolean("isMember")
        (activity as FreeContentDialogListener).onFreeContentCancelled(response, isMember)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val response = arguments!!.getSerializable("storyResponse") as StoryResponse
        val param = arguments!!.getSerializable("param") as ViewerState
        val isMember = arguments!!.getBoolean("isMember")

        val activity = activity!!
        val inflater = activity.layoutInflater
        @SuppressLint("InflateParams") val view = inflater.inflate(LayoutRes.dialog_free_content, null /* parent */)

        val context = context!!
        StoryViewBinder.bindDiscount(context, view, response, param)

        // AlertDialog dismisses itself after either button, and that dismissal does not call
        // onCancel, so each button reports exactly one outcome.
        return AlertDialog.Builder(activity)
                .setNegativeButton(StringRes.negative_button) { dialog, _ -> onNegativeButtonClick(response, isMember, dialog) }
                .setPositiveButton(StringRes.free_content_positive_button) { dialog, _ -> onPositiveButtonClick(response, dialog) }
                .setOnKeyListener(DialogKeyListener())
                .setView(view)
                .create()
    }

    /**
     * Sends the same cancel call as onCancel, so the host receives the same cancel for a negative
     * click as for a back press.
     */
    private fun onNegativeButtonClick(response: StoryResponse,
                                      isMember: Boolean,
                                      dialog: DialogInterface) {
        (activity as FreeContentDialogListener).onFreeContentCancelled(response, isMember)
    }

    private fun onPositiveButtonClick(response: StoryResponse, dialog: DialogInterface) {
        // With a null xId the dialog still closes, but the host receives neither a confirm nor a
        // cancel.
        response.xId?.let { xId ->
            (activity as FreeContentDialogListener).onFreeContentConfirmed(xId)
        }
    }
}
