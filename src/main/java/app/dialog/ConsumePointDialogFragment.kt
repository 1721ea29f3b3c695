/*
 * Shows a full-width dialog asking the user to spend a coupon on a story. It fills discount,
 * campaign and coupon-button views from the StoryResponse and ViewerState that show stored in the
 * arguments. Coupon buttons report a pick through onCouponSelected; the index is kept in
 * couponIndex, saved in onSaveInstanceState and restored in onCreateDialog. The consume button
 * asks the host activity, which must implement ConsumePointDialogListener, whether the chosen
 * coupon can be spent before reporting it and starting the analytics bundle. Cancelling, by button
 * or by the system, calls onConsumeCancelled2 on the same activity.
 */
package app.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.analytics.EcommerceEvents
import app.config.DialogKeyListener
import app.deeplink.ViewerState
import app.story2.StoryViewBinder
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import resources.IdRes
import resources.LayoutRes

/**
 * クーポン消費を促すDialog
 */
class ConsumePointDialogFragment : DialogFragment(), CouponDialogFragment.CouponDialogListener {

    interface ConsumePointDialogListener {

        /**
         * クーポンが消費された
         */
        fun onCouponConsumed(response: StoryResponse, couponIndex: Int)

        /**
         * クーポンを消費できるか
         */
        fun canConsumeCoupon(response: StoryResponse, couponIndex: Int): Boolean

        /**
         * このDialogがキャンセルされた
         */
        fun onConsumeCancelled2()
    }

    /**
     * 選択しているクーポンのインデックス。未選択の場合は-1
     */
    private var couponIndex = -1

    private fun onConsumeClick(
            dialog: Dialog,
            response: StoryResponse,
            state: ViewerState,
            v: View
    ) {
        // The dialog closes before the check, so when canConsumeCoupon returns false it is still
        // dismissed and nothing further is reported.
        dialog.dismiss()
        (activity as ConsumePointDialogListener).run {
            // Inside run, return leaves onConsumeClick itself, which skips both onCouponConsumed
            // and the analytics call.
            if (!canConsumeCoupon(response, couponIndex)) {
                // 消費できないときは何もしない
                return
            }
            onCouponConsumed(response, couponIndex)
            // The analytics bundle starts only after the activity has been told of the
            // consumption.
            EcommerceEvents().startPendingBundle(
                    state,
                    response, couponIndex)
        }
    }

    private fun onConsumeCancelClick(dialog: Dialog, v: View) {
        // dismiss() does not trigger onCancel, so the cancellation is reported here and is not
        // reported twice.
        dialog.dismiss()
        (activity as ConsumePointDialogListener).onConsumeCancelled2()
    }

    override fun onCouponSelected(couponIndex: Int) {
        // The response is read again from the arguments because this callback has no access to
        // onCreateDialog's locals.
        val response = arguments!!.getSerializable(KEY_STORY_RESPONSE) as StoryResponse
        this.couponIndex = couponIndex

        // dialog is null before onCreateDialog runs; in that case only the index is stored and no
        // view is refreshed.
        dialog?.apply {
            StoryViewBinder.bindCouponState(
                    this@ConsumePointDialogFragment.context!!, this, couponIndex, response)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A fresh dialog starts unselected, while a recreated one gets back the saved index, e.g.
        // 2 stays 2 across a rotation.
        couponIndex = if (savedInstanceState == null) {
            -1
        } else {
            savedInstanceState.getInt(KEY_COUPON_INDEX)
        }

        val dialog = Dialog(context!!)

        val args = arguments!!
        val response = args.getSerializable(KEY_STORY_RESPONSE) as StoryResponse
        val state = args.getSerializable(KEY_PARAM) as ViewerState

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        @SuppressLint("InflateParams")
        val dialogView = activity!!.layoutInflater.inflate(LayoutRes.dialog_consume_point, null).apply {
            dialog.setContentView(this)

            /* 文言の追加・変更 */
            StoryViewBinder.bindDiscount(dialog.context, this, response, state)
            StoryViewBinder.bindCampaign(this, IdRes.consume_point_campaign,
                    response, 2)

            StoryViewBinder.bindCouponButtons(
                    childFragmentManager,
                    this, response)

            /* 「消費する」「消費しない」をタップしたときのイベントを設定する */
            findViewById<View>(IdRes.consume_point_consume).setOnClickListener { v ->
                onConsumeClick(dialog, response, state, v)
            }
            findViewById<View>(IdRes.consume_point_cancel).setOnClickListener { v ->
                onConsumeCancelClick(dialog, v)
            }
        }

        /* ダイアログのwidth/height指定 */
        dialog.window?.apply {
            // Stretches the dialog to the screen width while the height follows the content.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT)
        }

        /* システムデフォルトの処理を上書き */
        dialog.setOnKeyListener(DialogKeyListener())

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_COUPON_INDEX, couponIndex)
    }

    /**
     * Lets the coupon buttons read the current selection, which is -1 when none is picked.
     */
    override fun getSelectedIndex(): Int {
        return couponIndex
    }

    /**
     * dismiss()ではonCancel()は呼ばれない
     */
    override fun onCancel(dialog: DialogInterface) {
        (activity as ConsumePointDialogListener).onConsumeCancelled2()
    }

    companion object ConsumePointDialogLauncher {
        private const val KEY_STORY_RESPONSE = "storyResponse"
        private const val KEY_PARAM = "param"
        private const val KEY_COUPON_INDEX = "couponIndex"

        fun show(
                manager: FragmentManager,
                response: StoryResponse,
                param: ViewerState
        ) {
            val dlg = ConsumePointDialogFragment()
            val args = Bundle()
            args.putSerializable(KEY_STORY_RESPONSE, response)
            args.putSerializable(KEY_PARAM, param)
            dlg.arguments = args
            dlg.show(manager, "tag_consumePointDialog")

            // Both events, view item and then begin checkout, are logged on every call to show,
            // whatever the user later does in the dialog.
            EcommerceEvents().logQualaliaEvent(
                    EcommerceEvents.EcommerceEventName.VIEW_ITEM,
                    param,
                    response)
            EcommerceEvents().logQualaliaEvent(
                    EcommerceEvents.EcommerceEventName.BEGIN_CHECKOUT,
                    param,
                    response)
        }
    }
}
