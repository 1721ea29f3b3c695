/*
 * Shows a confirmation dialog for spending points on a story while offline, built from a plain
 * untitled Dialog with a custom layout. The companion show() puts the Story and a point string
 * into the fragment arguments, and onCreateDialog reads them back to fill three text views. The
 * consume button, the cancel button and cancelling by back press or outside touch each report to
 * the host activity, which must implement ConsumePointOfflineDialogListener. couponIndex is
 * written to the saved state and read back from it when the dialog is recreated.
 */
package norvelio.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.config.DialogKeyListener
import jp.qualalia.spica.nextviewer.data.local.story.Story
import resources.IdRes
import resources.LayoutRes

class ConsumePointOfflineDialog : DialogFragment() {

    companion object {
        /**
         * The values go into arguments rather than constructor parameters so the framework can
         * rebuild the fragment with the same Story and point after recreation, which is also why
         * Story must be Serializable.
         */
        fun show(manager: FragmentManager, story: Story, point: String) {
            val dialog = ConsumePointOfflineDialog()
            dialog.arguments = Bundle().apply {
                putSerializable("story", story)
                putString("point", point)
            }
            dialog.show(manager, "tag_purchasedDialog")
        }

    }

    /**
     * Implemented by the host activity. Every callback in this class casts activity to this type,
     * so a host that doesn't implement it throws ClassCastException at the first click or cancel.
     */
    interface ConsumePointOfflineDialogListener {
        fun onConsumeConfirmed()
        fun onConsumeCancelled()
    }

    private var couponIndex: Int = -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no saved state the index falls back to -1. getInt itself returns 0 if the key is
        // missing from a non-null bundle.
        couponIndex = savedInstanceState?.getInt("couponIndex") ?: -1

        val dialog = Dialog(context!!)

        // Arguments are set only by show(). Creating the fragment any other way leaves them null,
        // and this line then throws.
        val story = arguments!!.getSerializable("story") as Story
        val point = arguments!!.getString("point")

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        @SuppressLint("InflateParams")
        val view = activity!!.layoutInflater.inflate(LayoutRes.dialog_consume_point_offline, null)
        dialog.setContentView(view)

        view.findViewById<TextView>(IdRes.story_title_text).text = story.waTitle
        // Both values get a pt suffix. For example, a story point of 300 shows as 300pt and a
        // point argument of "1200" shows as 1200pt.
        view.findViewById<TextView>(IdRes.story_point_text).text = "${story.point}pt"
        view.findViewById<TextView>(IdRes.point_text).text = "${point}pt"

        // The extra section of the layout stays hidden in this dialog.
        view.findViewById<RelativeLayout>(IdRes.extra_layout).visibility = View.GONE
        view.findViewById<View>(IdRes.consume_button).setOnClickListener(this::onConsumeClick)
        view.findViewById<View>(IdRes.cancel_button).setOnClickListener(this::onConsumeCancelClick)

        // Width is set after setContentView so the dialog spans the screen width instead of
        // wrapping its content.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        dialog.setOnKeyListener(DialogKeyListener())
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("couponIndex", couponIndex)
    }

    /**
     * Runs on back press or outside touch. It does not run for the buttons below, which don't
     * dismiss the dialog themselves.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (activity as ConsumePointOfflineDialogListener).onConsumeCancelled()
    }

    /**
     * Only notifies the host. This handler does not dismiss the dialog.
     */
    private fun onConsumeClick(v: View) {
        (activity as ConsumePointOfflineDialogListener).onConsumeConfirmed()
    }

    private fun onConsumeCancelClick(v: View) {
        (activity as ConsumePointOfflineDialogListener).onConsumeCancelled()
    }

}
