/*
 * Shows a prompt about the next content, built from a StoryResponse carried in the fragment's
 * arguments, with a member button in the custom view and a negative button in the button bar.
 * Every outcome goes to the host activity through NextMemberFreeDialogListener, so that activity
 * must implement it or the casts in the handlers throw. show() is the entry point: it stores the
 * response under ARG_STORY_RESPONSE, and onCreateDialog reads it back from there.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import app.config.DialogKeyListener

import app.story2.StoryViewBinder

import jp.qualalia.spica.nextviewer.api.response.StoryResponse

import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class NextMemberFreeDialog : DialogFragment() {
    /**
     * Callbacks the host activity must implement. onMembershipRequested comes from the member
     * button; onDialogDismissed comes from the negative button or a cancel.
     */
    interface NextMemberFreeDialogListener {
        fun onMembershipRequested()
        fun onDialogDismissed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val storyResponse =
            arguments!!.getSerializable(ARG_STORY_RESPONSE) as StoryResponse
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(LayoutRes.dialogNextMemberFree, null)

        val nextContInfo = storyResponse.nextContInfo
        // A missing nextContInfo or a null title shows as empty text instead of failing.
        val bookTitle: String = nextContInfo?.bookTitle ?: ""
        view.findViewById<TextView>(IdRes.nextBookTitle).setText(bookTitle)
        // This button is part of the inflated view, not the AlertDialog's button bar, so it does
        // not close the dialog by itself; the handler dismisses first.
        view.findViewById<View>(IdRes.memberButton).setOnClickListener { v: View? ->
            onMemberButtonClick(this, v)
        }
        StoryViewBinder.bindCampaign(view, IdRes.nextMemberFreeCampaign, storyResponse, 0)

        return AlertDialog.Builder(activity!!)
            .setOnKeyListener(DialogKeyListener())
            .setView(view)
            .setNegativeButton(
                StringRes.nextMemberFreeNegative
            ) { dialogInterface: DialogInterface?, i: Int ->
                onNegativeClick(this,  dialogInterface, i)
            }
            .create()
    }

    /**
     * The back key or a touch outside cancels the dialog, and this reports it the same way as the
     * negative button.
     */
    override fun onCancel(dialog: DialogInterface) {
        val activity = activity as NextMemberFreeDialogListener
        activity.onDialogDismissed()
    }

    companion object {
        private const val ARG_STORY_RESPONSE = "storyResponse"

        fun show(manager: FragmentManager, response: StoryResponse) {
            val dialog = NextMemberFreeDialog()
            val args = Bundle()
            args.putSerializable(ARG_STORY_RESPONSE, response)
            dialog.arguments = args
            dialog.show(manager, "tag_endNextFreeDialog")
        }

        private fun onMemberButtonClick(dialog: NextMemberFreeDialog, view: View?) {
            // dismiss() does not trigger onCancel, so the host gets only onMembershipRequested
            // here and not onDialogDismissed as well.
            dialog.dismiss()
            val activity = dialog.activity as NextMemberFreeDialogListener
            activity.onMembershipRequested()
        }

        private fun onNegativeClick(dialog: NextMemberFreeDialog, dialogInterface: DialogInterface?, i: Int) {
            val activity = dialog.activity as NextMemberFreeDialogListener
            activity.onDialogDismissed()
        }
    }
}
