/*
 * Shows the next-chapter purchase prompt in the viewer and reports the user's choice back to the
 * hosting activity. The companion show packs a StoryResponse and a ViewerState into the arguments
 * bundle. onCreateDialog reads them back and binds the discount layout through StoryViewBinder.
 * The hosting activity must implement PurchasedDialogListener, because the button and cancel
 * handlers cast it directly. onResume records a screen view each time the dialog returns to the
 * foreground.
 */
package norvelio.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.analytics.CustomEventLogger
import app.analytics.CustomEventType
import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import app.config.DialogKeyListener
import app.deeplink.ViewerState
import app.story2.StoryViewBinder
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import resources.LayoutRes
import resources.StringRes

/**
 * 次話購入のダイアログ
 */
class PurchasedDialogFragment : DialogFragment() {

    /**
     * Contract the hosting activity must fulfil: onPurchaseCompleted receives the story's xId, and
     * onPurchaseDismissed covers both the negative button and cancellation.
     */
    interface PurchasedDialogListener {
        fun onPurchaseCompleted(xid: String)
        fun onPurchaseDismissed()
    }

    companion object {
        fun show(
            manager: FragmentManager,
            response: StoryResponse,
            param: ViewerState
        ) {
            val purchaseDialogFragment = PurchasedDialogFragment()
            val args = Bundle().apply {
                // These keys must match the ones read in onCreateDialog, and keeping the data in
                // arguments lets the dialog be rebuilt after the fragment is recreated.
                putSerializable("storyResponse", response)
                putSerializable("param", param)
            }
            purchaseDialogFragment.arguments = args
            purchaseDialogFragment.show(manager, "tag_purchasedDialog")
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val storyResponse = arguments!!.getSerializable("storyResponse") as StoryResponse
        val param = arguments!!.getSerializable("param") as ViewerState

        val activity = getActivity()!!
        val layout = activity.layoutInflater.inflate(LayoutRes.dialog_purchased, null)

        StoryViewBinder.bindDiscount(context!!, layout, storyResponse, param)

        return AlertDialog.Builder(activity)
            .setNegativeButton(StringRes.purchased_dialog_negative) { _, _ ->
                (getActivity() as PurchasedDialogListener).onPurchaseDismissed()
            }
            .setOnKeyListener(DialogKeyListener())
            .setView(layout)
            .setPositiveButton(StringRes.purchased_dialog_positive) { _, _ ->
                storyResponse.xId?.let { (getActivity() as PurchasedDialogListener).onPurchaseCompleted(it) }
                // If xId is null the listener is not notified, but this click event is still
                // logged.
                CustomEventLogger().logEvent(
                    CustomEventType.ClickReadNextChapter(
                        param.title.toIntOrNull(),
                        param.imageUrl.toIntOrNull()
                    )
                )
            }
            .create()
    }

    override fun onResume() {
        super.onResume()
        ScreenViewLogger().logScreenView(
            ScreenViewType.ViewerNextChapterScreen
        )
    }

    /**
     * A back press ends up here, while button clicks dismiss rather than cancel, so the listener
     * gets one dismissal call per close.
     */
    override fun onCancel(dialog: DialogInterface) {
        (getActivity() as PurchasedDialogListener).onPurchaseDismissed()
    }
}
