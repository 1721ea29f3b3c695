/*
 * Reacts to viewer events to drive the overlay on the reading screen: a banner in the HUD, the
 * finish button in the action bar, and once-a-day notices. The viewer calls these listener
 * methods. updateOverlay reads the ViewerState from the host intent and picks the banner from
 * connectivity and that state. A banner tap leads to ConfirmBookshelfDialog,
 * ConfirmRegistrationDialog or LoginActivity, and the finish button returns a review flag to the
 * caller. Daily checks compare a stored timestamp's calendar day with today, and the current time
 * is written to AppPrefs only when a notice is due.
 */
package app.viewer.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.config.AppPrefs
import app.config.getColorCompat
import app.deeplink.ViewerState
import app.request.ExtraEventListener
import app.story2.ConnectivityHelper
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.loginandresistration.LoginActivity
import jp.qualalia.spica.nextviewer.main.MainActivity
import resources.ColorRes
import resources.IdRes
import resources.LayoutRes
import resources.NotificationDrawableRes
import resources.StringRes

internal class ViewerOverlayController : ExtraEventListener, Serializable {

    override fun onPageStart(activity: Activity, disableScreenCapture: Boolean) {

    }

    override fun onPageEnd(activity: Activity, showGuriGuri: Boolean) {

    }

    /**
     * Stores the current time in milliseconds only when showGuriGuri is set and isDailyNoticeDue
     * finds that the stored timestamp is not from today.
     */
    override fun onPageChanged(activity: Activity, showGuriGuri: Boolean) {
        val now = Calendar.getInstance()
        now.time = Date()
        if (showGuriGuri) {
            // ぐりぐり表示
            if (isDailyNoticeDue(activity, now)) {
                // 前回の出現日時を記録する
                AppPrefs.setGuriGuriStatusActivated(activity, now.time.time)
            }
        }
    }

    override fun onHideOverlay(activity: Activity) {
        overlayHidden = true
    }

    override fun onTitleChange(activity: Activity, hideActionBar: Boolean, title: String) {

    }

    /**
     * Sends the reader's userId as the download xid. The host must be a Viewer whose userParameter
     * is a ViewerState.
     */
    override fun showDownloadDialog(activity: Activity) {
        DownloadRequestDialog.show(
            (activity as Viewer).supportFragmentManager,
            (activity.userParameter as ViewerState).userId
        )
    }

    override fun logOrientation(activity: Activity, isLaunch: Boolean) {
        val reading = AppPrefs.getReadingDirection(activity)
        val direction =
            if (reading == 1) "horizontal" else "vertical"
        if (isLaunch) {
            direction + "OnLaunch"
        }
    }

    override fun onClose(activity: Activity) {

    }

    /**
     * Writes the current time only when showTip is set and isDailyTipDue finds no record from
     * today. Because isDailyTipDue reads the value written here, later calls on the same calendar
     * day skip the write.
     */
    override fun updateTipState(activity: Activity, showTip: Boolean) {
        val now = Calendar.getInstance()
        now.time = Date()
        if (showTip) {
            // コツ表示
            if (isDailyTipDue(activity, now)) {
                AppPrefs.setPreventPeepingStatusActivated(
                    activity,
                    now.time.time
                )
            }
        }
    }

    override fun updateOverlay(activity: Activity, hideActionBar: Boolean) {
        val state = activity.intent.getSerializableExtra("param_user_parameter") as ViewerState
        val hud =
            activity.findViewById<RelativeLayout>(IdRes.hudLayout)
        // The banner is added to the HUD only once. The first call inflates it and attaches its
        // click handler, and later calls find it by id and reuse it, so the listener is never
        // attached twice.
        var registrationContainer = hud.findViewById<View>(IdRes.registrationContainer)
        if (registrationContainer == null) {
            registrationContainer =
                activity.layoutInflater.inflate(LayoutRes.registrationBanner, hud, false)!!.apply {
                    setOnClickListener { onRegisterButtonClick(activity, it) }
                }
            hud.addView(registrationContainer)
        }
        // Online, the bookshelf banner shows for a title not opened from the bookshelf. Offline, a non-empty gaUserInfo
        // gives the registration banner and an empty one gives login.
        val drawable: Int
        val text: Int
        if (ConnectivityHelper.isConnected(activity)) {
            if (!state.isEnded) {
                drawable = NotificationDrawableRes.bookshelfIcon
                text = StringRes.overlayBookshelf
            } else {
                drawable = 0
                text = 0
            }
        } else if (state.gaUserInfo != "") {
            drawable = NotificationDrawableRes.registrationIcon
            text = StringRes.overlayRegistration
        } else {
            drawable = NotificationDrawableRes.registrationIcon
            text = StringRes.overlayLogin
        }

        // A zero drawable means no banner, and the container is set to GONE. Otherwise the icon
        // and text are filled in, and the banner fades to full opacity when the action bar is
        // hidden and to transparent when it is shown.
        if (drawable != 0) {
            val icon = activity.getDrawable(drawable)
            registrationContainer.findViewById<ImageView>(IdRes.registrationIcon).apply {
                setImageDrawable(icon)
            }
            registrationContainer.findViewById<TextView>(IdRes.registrationText).apply {
                this.text = activity.resources.getString(text)
            }
            registrationContainer.animate().alpha(if (hideActionBar) 1.0f else 0.0f)
        } else {
            registrationContainer.visibility = View.GONE
        }

        // The host must be an AppCompatActivity with a support action bar, and finView is null
        // when it has no custom view. The icon, tint and listener are applied only while the
        // button is still GONE, so they are set once.
        val actionBar = (activity as AppCompatActivity).supportActionBar!!
        val finView = actionBar.customView?.let { it.findViewById<View>(IdRes.finishButton) as ImageView }
        finView?.apply {
            if (visibility == View.GONE) {
                visibility = View.VISIBLE
                val src = activity.getDrawable(NotificationDrawableRes.finishIcon)
                val color = activity.resources.getColorCompat(ColorRes.finishIconTint)
                src?.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_ATOP
                )
                setImageDrawable(src)
                setOnClickListener { onReviewButtonClick(activity, it) }
            }
        }
    }

    /**
     * Returns false only when a stored timestamp of zero or more falls on today's year, month and
     * day, and true for a negative stored value or any other day. now is reset to the current time
     * before the comparison. Example: stored yesterday 23:59 and now today 00:01 gives different
     * days, so the result is true.
     */
    private fun isDailyNoticeDue(activity: Activity, now: Calendar): Boolean {
        val lastActivation = AppPrefs.getPreventPeepingStatus(activity)
        if (lastActivation >= 0) {
            val last = Calendar.getInstance()
            now.time = Date()
            last.time = Date(lastActivation)

            if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR) &&
                now.get(Calendar.MONTH) == last.get(Calendar.MONTH) &&
                now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Uses the same day comparison as isDailyNoticeDue, against the value updateTipState writes.
     * Example: a write at 09:00 makes an 18:00 call return false, and the next day's call returns
     * true.
     */
    private fun isDailyTipDue(activity: Activity, now: Calendar): Boolean {
        val lastActivation = AppPrefs.getPreventPeepingStatusActivated(activity)
        if (lastActivation >= 0) {
            val last = Calendar.getInstance()
            now.time = Date()
            last.time = Date(lastActivation)

            if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR) &&
                now.get(Calendar.MONTH) == last.get(Calendar.MONTH) &&
                now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Set to true by onHideOverlay, and no method shown here resets it.
     */
    private var overlayHidden = false

    companion object {

        /**
         * When online, opens the bookshelf confirmation. When offline, a non-empty gaUserInfo
         * opens the registration confirmation, and an empty one starts LoginActivity and finishes
         * the viewer. In every branch the action bar is then hidden through the Viewer host.
         */
        private fun onRegisterButtonClick(activity: Activity, view: View) {
            if (ConnectivityHelper.isConnected(activity)) {
                ConfirmBookshelfDialog().show(
                    (activity as AppCompatActivity).supportFragmentManager,
                    "tag_ee_ConfirmBookshelfDialog"
                )
            } else {
                val userParameter = activity.intent.getSerializableExtra("param_user_parameter") as ViewerState
                if (userParameter.gaUserInfo != "") {
                    ConfirmRegistrationDialog().show(
                        (activity as AppCompatActivity).supportFragmentManager,
                        "tag_ee_ConfirmRegistrationDialog"
                    )
                } else {
                    activity.apply {
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                }
            }
            (activity as Viewer).hideActionBar(true)
        }

        /**
         * The close count rises and is saved only when the title has ended and the review has not
         * been shown. Otherwise the flag is computed from zero and the stored count is left as it
         * is. Example: a stored count of 2 on an ended title gives 3, so param_review_flg is true,
         * while a title that has not ended gives false.
         */
        private fun onReviewButtonClick(activity: Activity, view: View) {
            val userParameter = activity.intent.getSerializableExtra(
                "param_user_parameter"
            ) as ViewerState
            var cnt: Int = AppPrefs.getViewerCloseCount(activity)
            if (userParameter.isEnded && !AppPrefs.isReviewShown(activity))
            {
                cnt++
                AppPrefs.setViewerCloseCount(activity, cnt)
            } else {
                cnt = 0
            }
            val reviewFlg = cnt >= 3

            Intent().apply {
                putExtra("param_review_flg", reviewFlg)

                activity.setResult(MainActivity.resultOkCode, this)
                activity.finish()
            }
        }
    }
}
