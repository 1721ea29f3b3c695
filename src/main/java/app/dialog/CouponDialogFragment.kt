/*
 * Lets the user pick one coupon of a story, or none, from a radio-style list and reports the
 * choice. show() stores the story in the fragment arguments, and onCreateDialog turns its coupons
 * into rows after a leading "don't use" row. A tap is shifted back to a coupon index before it
 * reaches the listener. The listener is the first fragment of the host activity that implements
 * CouponDialogListener.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.qualalia.spica.nextviewer.api.response.StoryResponse
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class CouponDialogFragment : DialogFragment() {

    interface CouponDialogListener {
        fun getSelectedIndex(): Int
        fun onCouponSelected(tsukipay_id: Int)
    }

    private class CouponAdapter(
        private val items: List<Map<String, String>>,
        private val selectedIndex: Int,
        context: Context?,
        layout: Int,
        from: Array<String>,
        to: IntArray
    ) : SimpleAdapter(context, items, layout, from, to) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position, convertView, parent)
            val radio = view.findViewById<RadioButton>(IdRes.couponRadio)
            // Row 0 is the "don't use" entry, so coupon indexes are shifted by one
            radio.isChecked = (position == selectedIndex + 1)
            val subtitle = view.findViewById<TextView>(android.R.id.text2)
            val period = subtitle.text
            // Rows with an empty period, such as the leading row, hide the subtitle instead of
            // leaving a blank line.
            subtitle.visibility = if (period.isNotEmpty()) View.VISIBLE else View.GONE
            return view
        }
    }

    companion object {

        fun show(fm: FragmentManager, story: StoryResponse) {
            val dialog = CouponDialogFragment()
            val bundle = Bundle()
            // The story goes in the arguments, not a field, so it survives the fragment being
            // recreated. The key must match the one read in onCreateDialog.
            bundle.putSerializable("storyResponse", story)
            dialog.arguments = bundle
            dialog.show(fm, "tag_couponDialog")
        }

        private fun handleCouponSelected(dialog: CouponDialogFragment, di: DialogInterface, which: Int) {
            val listener = dialog.findListener() ?: return
            // Position 0 is the "don't use" row, so it is reported as -1, and position 3 is
            // reported as coupon 2. If no listener is found, the tap is dropped.
            listener.onCouponSelected(which - 1)
        }
    }

    private fun findListener(): CouponDialogListener? {
        // Only top-level fragments of the activity are searched, and the first match wins. The !!
        // throws if the fragment is not attached.
        val fm = activity!!.supportFragmentManager
        for (child in fm.fragments) {
            if (child is CouponDialogListener) return child
        }
        return null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        val story = args.getSerializable("storyResponse") as StoryResponse
        val listener = findListener()
        // Without a listener, -1 is used, which the adapter maps to row 0, so "don't use" shows as
        // chosen.
        val selectedIndex = listener?.getSelectedIndex() ?: -1

        val coupon = story.coupon

        val items = mutableListOf<Map<String, String>>().apply {
            add(mapOf("name" to "使用しない", "period" to ""))
        }
        for (i in 0 until coupon.count()) {
            items.add(mapOf(
                "name" to coupon.getListLabel(i),
                "period" to coupon.getPeriodMessage(i)
            ))
        }

        val adapter = CouponAdapter(
            items,
            selectedIndex,
            context,
            LayoutRes.couponItemLayout,
            arrayOf("name", "period"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        return AlertDialog.Builder(context)
            .setTitle(StringRes.couponTitle)
            .setAdapter(adapter) { di, which -> handleCouponSelected(this, di, which) }
            .setCancelable(true)
            .create()
    }
}
