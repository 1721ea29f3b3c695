/*
 * Shows a shortage notice for a story, displaying the chosen coupon and a campaign from the
 * StoryResponse held in the arguments. The keyCanGoSite preference decides both the message text
 * and whether a go-to-site button appears beside cancel. Every exit, whether by button or
 * cancellation, reports to the hosting activity through StoryShortageDialogListener. The activity
 * is cast without a check, so it must implement that interface.
 */
package story

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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

class StoryShortageDialog: DialogFragment() {
    /**
     * onGoToSite is reachable only when keyCanGoSite is true. onDismiss follows the cancel button
     * and any other cancellation.
     */
    interface StoryShortageDialogListener {
        fun onGoToSite()
        fun onDismiss()
    }

    companion object {
        fun show(
                manager: FragmentManager,
                response: StoryResponse,
                mode: String,
                couponIndex: Int) {
            val dialog = StoryShortageDialog()
            val args = Bundle().apply {
                putSerializable("storyResponse", response)
                putInt("couponIndex", couponIndex)
                putString("mode", mode)
            }
            dialog.arguments = args
            dialog.show(manager, "tag_storyConsumeDialog")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val response = arguments!!.getSerializable("storyResponse") as StoryResponse
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(LayoutRes.storyShortageDialog, null)

        // ViewerState carries only the mode, as its deviceToken, for the coupon binding.
        val viewerState = ViewerState().apply { deviceToken = arguments!!.getString("mode") }

        // Coupon
        StoryViewBinder.bindCoupon(context!!, view, response, viewerState, arguments!!.getInt("couponIndex"))

        // Campaign
        StoryViewBinder.bindCampaign(view, IdRes.campaignViewId, response, 1)

        // Buttons
        view.findViewById<TextView>(IdRes.messageText).text = if (AppPrefs.getBoolean(requireContext(), "keyCanGoSite", false))
            getString(StringRes.goToSiteMessage)
        else
            getString(StringRes.shortageMessage)

        // The preference is read twice, once for the message and once here. Both reads default to
        // false, so without the key only the shortage message and the cancel button appear.
        val dialog = if (AppPrefs.getBoolean(requireContext(), "keyCanGoSite", false)) {
            AlertDialog.Builder(activity!!)
                    .setNegativeButton(StringRes.cancel) { _, _ ->
                        val listener = activity as StoryShortageDialogListener
                        listener.onDismiss()
                    }
                    .setOnKeyListener(DialogKeyListener())
                    .setView(view)
                    .setPositiveButton(StringRes.goToSite) { _, _ ->
                        val listener = activity as StoryShortageDialogListener
                        listener.onGoToSite()
                    }
                    .create()
        } else
            AlertDialog.Builder(activity!!)
                    .setNegativeButton(StringRes.cancel) { _, _ ->
                        val listener = activity as StoryShortageDialogListener
                        listener.onDismiss()
                    }
                    .setOnKeyListener(DialogKeyListener())
                    .setView(view)
                    .create()
        return dialog
    }

    /**
     * A back press or outside touch also ends in onDismiss, matching the cancel button.
     */
    override fun onCancel(dialog: DialogInterface) {
        val listener = activity as StoryShortageDialogListener
        listener.onDismiss()
    }
}
