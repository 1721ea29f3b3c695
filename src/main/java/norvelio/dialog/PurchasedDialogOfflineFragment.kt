/*
 * Offline variant of the next-chapter purchase prompt, working from a locally stored Story instead
 * of a server response. show stores the Story in the arguments, and onCreateDialog restores it and
 * fills only the title of the shared dialog_purchased layout. The hosting activity must implement
 * PurchasedDialogOfflineListener. The positive button hands the same Story back, and both the
 * negative button and cancellation call onOfflineDismissed. A screen view is logged on each
 * resume.
 */
package norvelio.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import app.config.DialogKeyListener
import jp.qualalia.spica.nextviewer.data.local.story.Story
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * 次話購入のダイアログ
 * オフライン時に表示する用
 */
class PurchasedDialogOfflineFragment : DialogFragment() {

    interface PurchasedDialogOfflineListener {
        fun onOfflineStoryPurchased(story: Story)
        fun onOfflineDismissed()
    }

    companion object {
        fun show(manager: FragmentManager, story: Story) {
            val purchaseDialogFragment = PurchasedDialogOfflineFragment()
            val args = Bundle().apply {
                // The Story is serialized into arguments so onCreateDialog can restore it after
                // recreation, and the key must match the one read there.
                putSerializable("story", story)
            }
            purchaseDialogFragment.arguments = args
            purchaseDialogFragment.show(manager, "tag_purchasedDialog")
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val story = arguments!!.getSerializable("story") as Story

        val activity = getActivity()!!
        val layout = activity.layoutInflater.inflate(LayoutRes.dialog_purchased, null)

        // Only the title is bound here, so the other views in the shared layout show whatever the
        // layout itself defines.
        layout.findViewById<TextView>(IdRes.purchased_story_title).text = story.waTitle

        return AlertDialog.Builder(activity)
            .setNegativeButton(StringRes.purchased_dialog_negative) { _, _ ->
                (getActivity() as PurchasedDialogOfflineListener).onOfflineDismissed()
            }
            .setOnKeyListener(DialogKeyListener())
            .setView(layout)
            .setPositiveButton(StringRes.purchased_dialog_positive) { _, _ ->
                (getActivity() as PurchasedDialogOfflineListener).onOfflineStoryPurchased(story)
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
     * A back press lands here, which gives the activity the same dismissal call as the negative
     * button.
     */
    override fun onCancel(dialog: DialogInterface) {
        (getActivity() as PurchasedDialogOfflineListener).onOfflineDismissed()
    }
}
