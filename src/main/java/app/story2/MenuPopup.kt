/*
 * Shows dropdown popup menus under an anchor view, inflated from fixed layouts, and reports the
 * tapped row to the caller by position. Each row's click handler calls clickListener with its
 * index and then dismisses the popup, so the callback runs while the popup is still showing.
 * isEnabled greys out rows, and showMenu can also hide rows through isMigrated.
 */
package app.story2

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import resources.IdRes
import resources.LayoutRes

object MenuPopup {

    /**
     * Indexes 0 to 4 follow row order, not visibility, so when isMigrated is set the reachable
     * indexes are 0, 2 and 4.
     */
    fun showMenu(context: Context?, anchorView: View?, isMigrated: Boolean, isEnabled: Boolean, clickListener: (Int) -> Unit) {
        if (context == null) throw IllegalArgumentException("Context cannot be Null")
        
        // Inflating with no parent means the root's own layout params are not applied, and the
        // popup's size comes from the WRAP_CONTENT values below.
        val popupView = LayoutInflater.from(context).inflate(LayoutRes.menuPopup, null)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        
        popupView.findViewById<View>(IdRes.menuFirstItem).apply {
            this.isEnabled = isEnabled
            setOnClickListener { clickListener(0); popupWindow.dismiss() }
        }
        // The second and fourth items are both hidden when isMigrated is set.
        popupView.findViewById<View>(IdRes.menuSecondItem).apply {
            visibility = if (isMigrated) View.GONE else View.VISIBLE
            this.isEnabled = isEnabled
            setOnClickListener { clickListener(1); popupWindow.dismiss() }
        }
        popupView.findViewById<View>(IdRes.menuThirdItem).apply {
            this.isEnabled = isEnabled
            setOnClickListener { clickListener(2); popupWindow.dismiss() }
        }
        popupView.findViewById<View>(IdRes.menuFourthItem).apply {
            visibility = if (isMigrated) View.GONE else View.VISIBLE
            this.isEnabled = isEnabled
            setOnClickListener { clickListener(3); popupWindow.dismiss() }
        }
        // The fifth row ignores isEnabled and stays clickable.
        popupView.findViewById<View>(IdRes.menuFifthItem).apply {
            setOnClickListener { clickListener(4); popupWindow.dismiss() }
        }

        popupWindow.apply {
            // Focusable plus outside-touchable lets a tap outside the popup, or the back key,
            // dismiss it, and older Android versions need the background drawable for that outside
            // dismissal to work.
            isFocusable = true
            isTouchable = true
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            elevation = 50f
        }
        popupWindow.showAsDropDown(anchorView)
    }

    /**
     * Follows the same pattern as showMenu with three rows that report 0 to 2, all governed by
     * isEnabled and none of them hidden.
     */
    fun showSimpleMenu(context: Context?, anchorView: View?, isEnabled: Boolean, clickListener: (Int) -> Unit) {
        if (context == null) throw IllegalArgumentException("Context cannot be Null")
        
        val popupView = LayoutInflater.from(context).inflate(LayoutRes.simpleMenuPopup, null)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        
        popupView.findViewById<View>(IdRes.simpleMenuFirstItem).apply {
            this.isEnabled = isEnabled
            setOnClickListener { clickListener(0); popupWindow.dismiss() }
        }
        popupView.findViewById<View>(IdRes.simpleMenuSecondItem).apply {
            this.isEnabled = isEnabled
            setOnClickListener { clickListener(1); popupWindow.dismiss() }
        }
        popupView.findViewById<View>(IdRes.simpleMenuThirdItem).apply {
            this.isEnabled = isEnabled
            setOnClickListener { clickListener(2); popupWindow.dismiss() }
        }

        popupWindow.apply {
            isFocusable = true
            isTouchable = true
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.WHITE))
            elevation = 50f
        }
        popupWindow.showAsDropDown(anchorView)
    }
}
