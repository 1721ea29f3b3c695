/*
 * Tells the user they lack points and shows coupon and campaign details. These are bound from a
 * StoryResponse, a ViewerState and a coupon index that show() packs into the arguments.
 * onCreateDialog reads all three back, then checks the "keyCanGoSite" preference to choose both
 * the message and the set of buttons. When the site is allowed the user gets a charge button and a
 * negative button; otherwise only the negative button. Each result reaches the host activity
 * through PointShortageDialogListener, which the activity must implement or the casts throw.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import app.config.AppPrefs
import app.config.DialogKeyListener

import app.deeplink.ViewerState

import app.story2.StoryViewBinder

import jp.qualalia.spica.nextviewer.api.response.StoryResponse

import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class PointShortageDialog : DialogFragment() {
    /**
     * onChargePoints comes only from the charge button. onShortageDismissed comes from either
     * negative button or from a cancel.
     */
    interface PointShortageDialogListener {
        fun onChargePoints()
        fun onShortageDismissed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val storyResponse =
            arguments!!.getSerializable(ARG_STORY_RESPONSE) as StoryResponse
        // getInt would give 0 for a missing key, but show() always sets this one.
        val couponIndex = arguments!!.getInt(ARG_COUPON_INDEX)
        val state = arguments!!.getSerializable(ARG_STATE) as ViewerState
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(LayoutRes.dialogPointShortage, null)
        // The coupon details depend on the viewer state and on which coupon couponIndex selects.
        StoryViewBinder.bindCoupon(
            context!!,
            view,
            storyResponse,
            state,
            couponIndex
        )
        StoryViewBinder.bindCampaign(view, IdRes.pointShortageCampaign, storyResponse, 1)
        val bContent: TextView = view.findViewById(IdRes.pointShortageMessage)
        val cfg = AppPrefs
        // The preference defaults to false. On a device where it was never set, the no-site
        // message is shown, and the check below also builds the dialog without a charge button.
        bContent.text = if (cfg.getBoolean(
                requireContext(),
                "keyCanGoSite",
                false
            )
        ) getString(StringRes.pointShortageMessageSite) else getString(StringRes.pointShortageMessageNoSite)
        // The charge button is only offered when the site may be opened
        val builder = if (cfg.getBoolean(
                requireContext(),
                "keyCanGoSite",
                false
            )
        ) {
            // Site branch: the negative button reports a dismissal and the positive button asks
            // the host to charge points.
            AlertDialog.Builder(activity)
                .setNegativeButton(
                    StringRes.pointShortageNegative
                ) { dialogInterface: DialogInterface?, i: Int ->
                    onCancelClick(
                        this,
                        dialogInterface,
                        i
                    )
                }
                .setOnKeyListener(DialogKeyListener())
                .setView(view)
                .setPositiveButton(
                    StringRes.pointShortageCharge
                ) { dialogInterface: DialogInterface?, i: Int ->
                    onChargeClick(
                        this,
                        dialogInterface,
                        i
                    )
                }
        } else {
            // Same view and key listener, but the only button reports a dismissal.
            AlertDialog.Builder(activity)
                .setNegativeButton(
                    StringRes.pointShortageNegative
                ) { dialogInterface: DialogInterface?, i: Int ->
                    onDismissClick(
                        this,
                        dialogInterface,
                        i
                    )
                }
                .setOnKeyListener(DialogKeyListener())
                .setView(view)
        }
        return builder.create()
    }

    /**
     * The back key or an outside touch counts as a dismissal in both branches.
     */
    override fun onCancel(dialog: DialogInterface) {
        val activity = activity as PointShortageDialogListener
        activity.onShortageDismissed()
    }

    companion object {
        private const val ARG_STORY_RESPONSE = "storyResponse"
        private const val ARG_COUPON_INDEX = "couponIndex"
        private const val ARG_STATE = "param"

        /**
         * The values travel in the Bundle so onCreateDialog can read them again after the fragment
         * is recreated. Both StoryResponse and ViewerState go through putSerializable.
         */
        fun show(
            manager: FragmentManager,
            response: StoryResponse,
            param: ViewerState,
            couponIndex: Int
        ) {
            val dialog = PointShortageDialog()
            val args = Bundle()
            args.putSerializable(ARG_STORY_RESPONSE, response)
            args.putInt(ARG_COUPON_INDEX, couponIndex)
            args.putSerializable(ARG_STATE, param)
            dialog.arguments = args
            dialog.show(manager, "tag_pointShortageDialog")
        }

        private fun onCancelClick(dialog: PointShortageDialog, dialogInterface: DialogInterface?, i: Int) {
            val activity = dialog.activity as PointShortageDialogListener
            activity.onShortageDismissed()
        }

        /**
         * There is no explicit dismiss here, unlike the member button in NextMemberFreeDialog,
         * because an AlertDialog closes itself when one of its own buttons is pressed.
         */
        private fun onChargeClick(dialog: PointShortageDialog, dialogInterface: DialogInterface?, i: Int) {
            val activity = dialog.activity as PointShortageDialogListener
            activity.onChargePoints()
        }

        private fun onDismissClick(dialog: PointShortageDialog, dialogInterface: DialogInterface?, i: Int) {
            val activity = dialog.activity as PointShortageDialogListener
            activity.onShortageDismissed()
        }
    }
}
