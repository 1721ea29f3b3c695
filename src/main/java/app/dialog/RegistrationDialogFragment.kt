/*
 * Shows a dialog urging the user to sign up, with a campaign banner built from the StoryResponse
 * passed to show. The register button and every cancel path report to the host activity, which
 * must implement RegistrationDialogListener; otherwise the cast throws. When
 * AppResources.isDistributedOnGooglePlay is true, the description and the register button text are
 * swapped for alternative strings.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.config.AppResources
import app.config.DialogKeyListener
import app.story2.StoryViewBinder
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * 会員登録を促すDialog
 */
class RegistrationDialogFragment : DialogFragment() {

    interface RegistrationDialogListener {

        /**
         * 会員登録ダイアログの「キャンセル」ボタンが押された時、またはダイアログがキャンセルされた時に通知されます。
         */
        fun onRegistrationCancelled()

        /**
         * 会員登録ダイアログの「会員登録」ボタンが押された時に通知されます。
         */
        fun onRegistrationSelected()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        // Arguments are set only by show, so a fragment created any other way fails here.
        val response = args.getSerializable(KEY_STORY_RESPONSE) as StoryResponse
        val activity = activity!!
        @SuppressLint("InflateParams")
        val dialogView = activity.layoutInflater.inflate(LayoutRes.dialog_registration, null).apply {
            // This register button is a view inside the layout, separate from the dialog's own
            // negative button.
            findViewById<View>(IdRes.registration_button).setOnClickListener {
                onRegisterClick(it)
            }
            // Only the text changes, so the click handler set above works the same in both cases.
            if (AppResources.isDistributedOnGooglePlay) {
                // 機能の説明変更
                findViewById<TextView>(IdRes.registration_description).setText(StringRes.registration_description_google_play)

                // ボタンの文言変更
                findViewById<Button>(IdRes.registration_button).setText(StringRes.registration_button_google_play)
            }
            StoryViewBinder.bindCampaign(this, IdRes.registration_campaign, response, 0)
        }

        return AlertDialog.Builder(activity)
                .setOnKeyListener(DialogKeyListener()) // システムデフォルトの処理を上書き
                .setView(dialogView)
                .setNegativeButton(StringRes.cancel) { dialog, which ->
                    onRegisterCancelClick(dialog, which)
                }
                .create()
    }

    /**
     * ダイアログ上の「会員登録」ボタンがクリックされた
     */
    private fun onRegisterClick(view: View) {
        // dismiss() does not trigger onCancel, so only onRegistrationSelected reaches the
        // activity.
        dismiss()
        (activity as RegistrationDialogListener).onRegistrationSelected()
    }

    /**
     * ダイアログ上の「キャンセル」ボタンがクリックされた
     */
    private fun onRegisterCancelClick(view: DialogInterface, which: Int) {
        (activity as RegistrationDialogListener).onRegistrationCancelled()
    }

    /**
     * dismiss()ではonCancel()は呼ばれない
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as RegistrationDialogListener).onRegistrationCancelled()
    }

    companion object RegisterDialogLauncher {
        private const val KEY_STORY_RESPONSE = "storyResponse"

        fun show(
                manager: FragmentManager,
                response: StoryResponse,
                hideTop: Boolean = false
        ) {
            val dlg = RegistrationDialogFragment()
            val args = Bundle()
            args.putSerializable(KEY_STORY_RESPONSE, response)
            args.putBoolean("hideTop", hideTop)
            dlg.arguments = args
            dlg.show(manager, "tag_registerDialog")
        }
    }
}
