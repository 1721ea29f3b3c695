/*
 * Shows the purchase confirmation for a story, with discount, campaign and coupon views drawn from
 * a StoryResponse held in the arguments. The user's choice goes to the hosting activity through
 * StoryConsumeDialogListener. show packs the response, book, story, analytics user parameters and
 * mode into the arguments, and onCreateDialog reads them back each time the dialog is built. The
 * selected coupon index is the only mutable state: coupon buttons set it through onCouponSelected,
 * and it survives recreation through the saved instance state. The activity is looked up on every
 * click, so without a listener the buttons do nothing.
 */
package story

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.analytics.AnalyticsUserParams
import app.analytics.EcommerceEvents
import app.analytics.EcommerceEvents.EcommerceEventName
import app.config.DialogKeyListener
import app.deeplink.DeepLinkParams
import app.deeplink.ViewerState
import app.dialog.CouponDialogFragment
import app.story2.StoryViewBinder
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import jp.qualalia.spica.nextviewer.data.local.story.Story
import resources.IdRes
import resources.LayoutRes

class StoryConsumeDialog: DialogFragment(), CouponDialogFragment.CouponDialogListener {
    /**
     * Implemented by the hosting activity. canConsume gates the confirm button, and couponIndex is
     * -1 when no coupon is chosen.
     */
    interface StoryConsumeDialogListener {
        fun canConsume(response: StoryResponse, couponIndex: Int): Boolean
        fun onConsumeCoupon(coupon: String?, checkId: String?)
        fun onCancelled()
    }

    companion object {
        fun show(activity: FragmentActivity,
                 response: StoryResponse,
                 book: Book,
                 story: Story,
                 mode: String) {
            val gaUserParam = AnalyticsUserParams.getUserParam(activity)
            val dialog = StoryConsumeDialog()
            val args = Bundle().apply {
                putSerializable("storyResponse", response)
                putSerializable("book", book)
                putSerializable("story", story)
                putSerializable("gaUserParam", gaUserParam)
                putString("mode", mode)
            }
            dialog.arguments = args
            dialog.show(activity.supportFragmentManager, "tag_storyConsumeDialog")

            // Logging analytics
            EcommerceEvents().logBookEvent(EcommerceEventName.VIEW_ITEM, book, response, gaUserParam, mode)
            EcommerceEvents().logBookEvent(EcommerceEventName.BEGIN_CHECKOUT, book, response, gaUserParam, mode)
        }
    }
    /**
     * Index into the response's coupons, or -1 for none. It is reset on fresh creation and
     * restored from saved state otherwise.
     */
    private var couponIndex = -1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (savedInstanceState == null) {
            couponIndex = -1
        } else {
            couponIndex = savedInstanceState.getInt("couponIndex")
        }

        val dialog = Dialog(context!!)
        val response = arguments!!.getSerializable("storyResponse") as StoryResponse
        val book = arguments!!.getSerializable("book") as Book
        val story = arguments!!.getSerializable("story") as Story
        val gaUserParam = arguments!!.getSerializable("gaUserParam") as DeepLinkParams?
        val mode = arguments!!.getString("mode")

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = activity!!.layoutInflater
        val dialogView = inflater.inflate(LayoutRes.storyConsumeDialog, null)
        dialog.setContentView(dialogView)

        // Only deviceToken is set here, taken from the mode argument, for the discount binding
        // below.
        val viewerState = ViewerState().apply { deviceToken = mode }

        // Discount
        StoryViewBinder.bindDiscount(dialog.context, dialogView, response, viewerState)

        // Campaign
        StoryViewBinder.bindCampaign(dialogView, IdRes.campaignViewId, response, 2)

        // Coupon
        StoryViewBinder.bindCouponButtons(childFragmentManager, dialogView, response)

        // Buttons
        with(dialogView.findViewById<View>(IdRes.confirmButton)) {
            setOnClickListener {
                val listener = activity as? StoryConsumeDialogListener
                // Consumption goes ahead only when the activity implements the listener and
                // approves. With couponIndex 2, the coupon id at index 2 is sent; with -1, null is
                // sent. Either way the response's dlCheckId goes along with it.
                if (listener != null && listener.canConsume(response, couponIndex)) {
                    val listener = activity as? StoryConsumeDialogListener
                    listener?.onConsumeCoupon(if (couponIndex >= 0) response.coupon.getId(couponIndex) else null, response.dlCheckId)

                    // Logging analytics
                    EcommerceEvents().startPendingBundle(book, response, gaUserParam, mode, couponIndex)
                }
            }
        }
        with(dialogView.findViewById<View>(IdRes.cancelButton)) {
            setOnClickListener {
                val listener = activity as? StoryConsumeDialogListener
                listener?.onCancelled()
            }
        }

        val window = dialog.window
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        dialog.setOnKeyListener(DialogKeyListener())
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("couponIndex", couponIndex)
    }

    /**
     * A back press or outside-touch cancellation reports the same onCancelled as the cancel
     * button.
     */
    override fun onCancel(dialog: DialogInterface) {
        val listener = activity as? StoryConsumeDialogListener
        listener?.onCancelled()
    }

    /**
     * Exposes the current selection through the CouponDialogListener contract; -1 means none.
     */
    override fun getSelectedIndex(): Int {
        return couponIndex
    }

    /**
     * Stores the index so that a later confirm or state save sees it. The coupon views are redrawn
     * only while a dialog exists, using the response reread from the arguments.
     */
    override fun onCouponSelected(index: Int) {
        val response = arguments!!.getSerializable("storyResponse") as StoryResponse
        couponIndex = index

        dialog?.let {
            StoryViewBinder.bindCouponState(context!!, it, index, response)
        }
    }
}
