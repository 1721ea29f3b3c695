package app.story2

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.deeplink.ViewerState
import app.dialog.CouponDialogFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import resources.IdRes
import resources.StringRes

/**
 * Fills the episode, point, discount, campaign and coupon views of the purchase dialogs from a
 * v3/story response. Each binder touches only the views the dialog's layout holds.
 */
object StoryViewBinder {

    /** The episode's title and price, the user's points, and the discount while it runs. */
    fun bindDiscount(ctx: Context, view: View, response: StoryResponse, state: ViewerState) {
        val content = response.content
        if (!content.exists()) return
        for (id in intArrayOf(IdRes.story_title_text, IdRes.purchased_story_title)) {
            view.findViewById<TextView?>(id)?.text = content.waTitle
        }
        view.findViewById<TextView?>(IdRes.story_point_text)?.text = ctx.getString(StringRes.story_point, content.point)
        if (response.user.isLoggedIn) {
            view.findViewById<TextView?>(IdRes.point_text)?.text = ctx.getString(StringRes.story_point, response.user.point)
        }
        val area = view.findViewById<View?>(IdRes.discount_area) ?: return
        val now = Date()
        val discount = response.discount
        if (discount.exists() && !now.before(discount.startDateTime) && now.before(discount.endDateTime)) {
            area.visibility = View.VISIBLE
            view.findViewById<TextView>(IdRes.discount_unit_point_text).text = ctx.getString(StringRes.story_point, content.unitPoint)
            view.findViewById<TextView>(IdRes.discount_period_text).text =
                SimpleDateFormat("M月d日 HH:mmまで割引中", Locale.JAPAN).format(discount.endDateTime)
        } else {
            area.visibility = View.GONE
        }
    }

    /** The campaign message for this target, or nothing when the campaign is for another one. */
    fun bindCampaign(view: View, campaignViewId: Int, response: StoryResponse, target: Int) {
        val campaignView = view.findViewById<TextView>(campaignViewId)
        if (response.campaign.exists(target)) {
            campaignView.text = response.campaign.message
            campaignView.visibility = View.VISIBLE
        } else {
            campaignView.visibility = View.GONE
        }
    }

    /** The coupon button, shown when the user has coupons: it opens the coupon list. */
    fun bindCouponButtons(fm: FragmentManager, view: View, response: StoryResponse) {
        val button = view.findViewById<View>(IdRes.coupon_button)
        if (!response.coupon.exists()) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        view.findViewById<TextView>(IdRes.coupon_text).setText(StringRes.coupon_not_used)
        button.setOnClickListener { CouponDialogFragment.show(fm, response) }
    }

    /** The chosen coupon (-1: none) and the points the episode costs with it. */
    fun bindCouponState(ctx: Context, dialog: Dialog, index: Int, response: StoryResponse) {
        dialog.findViewById<TextView?>(IdRes.coupon_text)?.text =
            if (index >= 0) response.coupon.getListLabel(index) else ctx.getString(StringRes.coupon_not_used)
        dialog.findViewById<TextView?>(IdRes.story_point_text)?.text =
            ctx.getString(StringRes.story_point, response.coupon.getConsumedPoint(index, response.content.point))
    }

    /** The coupon the shortage was found with, the points it needs and the points the user has. */
    fun bindCoupon(ctx: Context, view: View, response: StoryResponse, state: ViewerState, index: Int) {
        val couponView = view.findViewById<TextView>(IdRes.coupon_text)
        if (index >= 0) {
            couponView.text = response.coupon.getListLabel(index)
            couponView.visibility = View.VISIBLE
        } else {
            couponView.visibility = View.GONE
        }
        view.findViewById<TextView>(IdRes.story_point_text).text =
            ctx.getString(StringRes.story_point, response.coupon.getConsumedPoint(index, response.content.point))
        view.findViewById<TextView>(IdRes.point_text).text = ctx.getString(StringRes.story_point, response.user.point)
    }
}
