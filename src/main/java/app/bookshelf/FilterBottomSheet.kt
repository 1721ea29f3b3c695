/*
 * Shows a bottom sheet whose buttons open either SortFilterDialog or FilterDialog. The companion
 * factories put the from-bookshelf flag, sort key and order key into the arguments, optionally
 * attach a sort-change lambda, and show the sheet under the tag "filter". A tap opens the chosen
 * dialog in the parent fragment's child manager, hands on this sheet's arguments, target fragment
 * and lambda, and then closes the sheet.
 */
package app.bookshelf

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.story2.BookshelfSupport
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import resources.IdRes
import resources.LayoutRes

class FilterBottomSheet : BottomSheetDialogFragment() {
    /**
     * Kept only in this instance, not in the arguments or saved state; when set, it goes to the
     * dialog a button opens through showWithListener instead of the plain show.
     */
    private var filterListener: ((FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit)? = null
    private lateinit var bookShelfFilterButton: Button
    private lateinit var bookShelfSelectorButton:Button
    private lateinit var offlineBookshelfselectorButton:Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated sheet has no lambda to hand on, so it is closed rather than opening a dialog.
        if (savedInstanceState != null && filterListener == null && targetFragment == null) {
            dismiss()
        }
    }
    /**
     * Builds the sheet content by hand on the given dialog; the factory's whole bundle is shared
     * with the next dialog, so FilterDialog receives the same arg_sort_key and arg_order_key.
     */
    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView: View = View.inflate(context, LayoutRes.filterBottomSheet, null)
        dialog.setContentView(contentView)
        val arg: Bundle? = arguments
        val fragment: Fragment? = targetFragment

        // 本棚のフィルタ
        bookShelfFilterButton = contentView.findViewById<Button>(IdRes.bookshelfFilterButton).apply {
            setOnClickListener {
                val frag: Fragment? = parentFragment
                // Without a parent fragment no dialog is opened, but the sheet is still dismissed
                // below.
                if (frag != null) {
                    val f = filterListener?.let {
                        SortFilterDialog.showWithListener(frag.childFragmentManager, it)
                    } ?: SortFilterDialog.show(frag.childFragmentManager)
                    f.arguments = arg
                    f.setTargetFragment(fragment, 0)
                }
                dismiss()
            }
        }

        bookShelfSelectorButton = contentView.findViewById(IdRes.bookshelfselectorButton)
        offlineBookshelfselectorButton = contentView.findViewById(IdRes.offlineBookshelfselectorButton)
        // BookshelfSupportの判定によって表示するボタンを切り替える
        if (BookshelfSupport.isAvailable(requireContext())) {
            offlineBookshelfselectorButton.visibility = View.GONE
            bookShelfSelectorButton.setOnClickListener {
                val frag: Fragment? = parentFragment
                if (frag != null) {
                    val f = filterListener?.let {
                        FilterDialog.showWithListener(frag.childFragmentManager, it)
                    } ?: FilterDialog.show(frag.childFragmentManager)
                    f.arguments = arg
                    // The sheet's own target fragment becomes the dialog's target, so FilterDialog
                    // calls it back on OK if it implements FilterChangeListener.
                    f.setTargetFragment(fragment, 0)
                }
                dismiss()
            }
        } else {
            // INVISIBLE keeps the selector's space in the layout; the offline button is shown
            // disabled, and this branch attaches no click handler.
            bookShelfSelectorButton.visibility = View.INVISIBLE
            offlineBookshelfselectorButton.visibility = View.VISIBLE
            offlineBookshelfselectorButton.isEnabled = false
        }
    }

    /**
     * Returns the sheet itself so the call can be chained, as showWithListener does.
     */
    fun setFilterListener(listener: (FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit): FilterBottomSheet {
        filterListener = listener
        return this
    }

    // インスタンスを作る場所
    companion object Factory {

        fun show(
            fragmentManager: FragmentManager,
            fromBookshelf: Boolean,
            defSortKey: String,
            defOrderKey: String,
        ): FilterBottomSheet {

            val filterDialog = FilterBottomSheet()

            val bundle = Bundle()
            bundle.putBoolean("arg_from_bookshelf", fromBookshelf)
            bundle.putString("arg_sort_key", defSortKey)
            bundle.putString("arg_order_key", defOrderKey)
            filterDialog.arguments = bundle
            filterDialog.show(fragmentManager, "filter")

            return filterDialog
        }

        fun showWithListener(
            fragmentManager: FragmentManager,
            fromBookshelf: Boolean,
            defSortKey: String,
            defOrderKey: String,
            listener: (FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit
        ) :FilterBottomSheet {

            val filterDialog = FilterBottomSheet()

            val bundle = Bundle()
            bundle.putBoolean("arg_from_bookshelf", fromBookshelf)
            bundle.putString("arg_sort_key", defSortKey)
            bundle.putString("arg_order_key", defOrderKey)
            filterDialog.arguments = bundle
            // The lambda is stored before show, so it is in place when a button is tapped.
            return filterDialog.setFilterListener(listener).apply { show(fragmentManager, "filter") }
        }
    }
}
