/*
 * Shows a bottom sheet of eight sort radio buttons, one for each pair of sort order and direction,
 * and reports the tapped pair. setupDialog inflates the sheet, reads the launch arguments to check
 * the current pair, and wires each button to a handler that funnels into applyFilter. applyFilter
 * may save the pair to FilterPreferences, then notifies either a target fragment implementing
 * FilterChangeListener or the lambda from setListener, and closes the sheet. fromBookshelf is only
 * set in setupDialog, so applyFilter relies on setupDialog having run first.
 */
package app.bookshelf

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import resources.IdRes
import resources.LayoutRes

class SortFilterDialog : BottomSheetDialogFragment() {
    interface FilterChangeListener {
        /**
         * Takes no arguments, so the receiver learns nothing about the chosen pair from the call
         * itself.
         */
        fun onFilterChanged2()
    }

    /**
     * Set from the arg_from_bookshelf argument in setupDialog; when true, applyFilter saves the
     * choice before notifying anyone.
     */
    private var fromBookshelf: Boolean = false

    /**
     * The target fragment takes priority: onFilterChanged2 returns Unit, so the safe call yields
     * null only when targetFragment is not a FilterChangeListener, and only then does the lambda
     * run. If neither exists, nothing is notified, though a bookshelf call still saves the pair.
     */
    private fun applyFilter(
            sortOrder: FilterPreferences.SortOrder,
            sortDirection: FilterPreferences.SortDirection
    ) {
        if (fromBookshelf) {
            FilterPreferences.setSortOrder(requireContext(), sortOrder)
            FilterPreferences.setSortDirection(requireContext(), sortDirection)
        }

        (targetFragment as? FilterChangeListener)?.onFilterChanged2()
                ?: run { listener?.invoke(sortOrder, sortDirection) }

        // Closing right after notifying means one tap both applies the choice and dismisses the
        // sheet.
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        val params = dialog?.window?.attributes
        // Setting WRAP_CONTENT after super.onStart sizes the dialog window to its content.
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.attributes = params
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        val contentView = View.inflate(context, LayoutRes.sort_filter_dialog, null)
        dialog.setContentView(contentView)

        // After setContentView the view's parent is the sheet container inside a
        // CoordinatorLayout; the cast throws if that changes, and the type check skips the
        // callback when the behavior is not a BottomSheetBehavior.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Dragging the sheet fully down hides it; dismissing here also removes the
                    // fragment instead of leaving a hidden sheet behind.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // nop
                }
            })
        }

        // 呼び出し元判定
        fromBookshelf = arguments?.getBoolean("arg_from_bookshelf") ?: false

        // ソート順を反映
        val sortOrder =
                FilterPreferences.parseSortOrder(arguments?.getString("arg_sort_key") ?: "purchased")
        // Missing arguments fall back to the strings purchased and desc, whatever pair the parse
        // methods make of them.
        val sortDirection =
                FilterPreferences.parseSortDirection(arguments?.getString("arg_order_key") ?: "desc")
        // Exactly one button is checked, chosen by order and then direction; for example TITLE
        // with ASC checks bookshelf_sort_title_asc.
        when (sortOrder) {
            FilterPreferences.SortOrder.PURCHASED -> when (sortDirection) {
                FilterPreferences.SortDirection.DESC -> {
                    val radio = contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_purchased_desc)
                    radio.isChecked = true
                }
                FilterPreferences.SortDirection.ASC -> {
                    val radio = contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_purchased_asc)
                    radio.isChecked = true
                }
            }
            FilterPreferences.SortOrder.NEW_ARRIVAL -> when (sortDirection) {
                FilterPreferences.SortDirection.DESC -> {
                    val radio = contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_new_purchased_desc)
                    radio.isChecked = true
                }
                FilterPreferences.SortDirection.ASC -> {
                    val radio = contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_new_purchased_asc)
                    radio.isChecked = true
                }
            }
            FilterPreferences.SortOrder.TITLE -> when (sortDirection) {
                FilterPreferences.SortDirection.DESC -> {
                    val radio = contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_title_desc)
                    radio.isChecked = true
                }
                FilterPreferences.SortDirection.ASC -> {
                    val radio = contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_title_asc)
                    radio.isChecked = true
                }
            }
            FilterPreferences.SortOrder.ARTIST -> when (sortDirection) {
                FilterPreferences.SortDirection.DESC -> {
                    val radio = contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_artist_desc)
                    radio.isChecked = true
                }
                FilterPreferences.SortDirection.ASC -> {
                    val radio = contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_artist_asc)
                    radio.isChecked = true
                }
            }
        }

        // クリックイベント
        contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_purchased_desc)
                .setOnClickListener(this::onPurchasedDescClick)
        // These are click listeners, not check-change listeners, so setting isChecked above
        // triggers no applyFilter, while tapping the already checked button still reapplies its
        // pair.
        contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_purchased_asc)
                .setOnClickListener(this::onPurchasedAscClick)
        contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_new_purchased_desc)
                .setOnClickListener(this::onNewArrivalDescClick)
        contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_new_purchased_asc)
                .setOnClickListener(this::onNewArrivalAscClick)
        contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_title_desc)
                .setOnClickListener(this::onTitleDescClick)
        contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_title_asc)
                .setOnClickListener(this::onTitleAscClick)
        contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_artist_desc)
                .setOnClickListener(this::onArtistDescClick)
        contentView.findViewById<RadioButton>(IdRes.bookshelf_sort_artist_asc)
                .setOnClickListener(this::onArtistAscClick)
    }

    /**
     * Each handler ignores the clicked view and passes a fixed pair; the new_purchased ids are
     * wired to NEW_ARRIVAL.
     */
    private fun onPurchasedDescClick(view: View) {
        applyFilter(
                FilterPreferences.SortOrder.PURCHASED,
                FilterPreferences.SortDirection.DESC
        )
    }

    private fun onPurchasedAscClick(view: View) {
        applyFilter(FilterPreferences.SortOrder.PURCHASED, FilterPreferences.SortDirection.ASC)
    }

    private fun onNewArrivalDescClick(view: View) {
        applyFilter(
                FilterPreferences.SortOrder.NEW_ARRIVAL,
                FilterPreferences.SortDirection.DESC
        )
    }

    private fun onNewArrivalAscClick(view: View) {
        applyFilter(FilterPreferences.SortOrder.NEW_ARRIVAL, FilterPreferences.SortDirection.ASC)
    }

    private fun onTitleDescClick(view: View) {
        applyFilter(FilterPreferences.SortOrder.TITLE, FilterPreferences.SortDirection.DESC)
    }

    private fun onTitleAscClick(view: View) {
        applyFilter(FilterPreferences.SortOrder.TITLE, FilterPreferences.SortDirection.ASC)
    }

    private fun onArtistDescClick(view: View) {
        applyFilter(FilterPreferences.SortOrder.ARTIST, FilterPreferences.SortDirection.DESC)
    }

    private fun onArtistAscClick(view: View) {
        applyFilter(FilterPreferences.SortOrder.ARTIST, FilterPreferences.SortDirection.ASC)
    }

    /**
     * Held only by this instance, so it is lost when the fragment is recreated, which onCreate
     * checks for.
     */
    private var listener: ((FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated sheet has no lambda to report to, so it is closed rather than taking a choice.
        if (savedInstanceState != null && listener == null && targetFragment !is FilterChangeListener &&
                arguments?.getBoolean("arg_from_bookshelf") != true) {
            dismiss()
        }
    }
    /**
     * Returns this so showWithListener can chain it onto the constructor.
     */
    fun setListener(l: (FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit): SortFilterDialog {
        listener = l
        return this
    }

    companion object {
        /**
         * No arguments and no lambda are set, so a tap saves nothing and reaches only a target
         * fragment, if one is set.
         */
        fun show(fragmentManager: FragmentManager): SortFilterDialog {
            val dialog = SortFilterDialog()
            dialog.show(fragmentManager, "filter")
            return dialog
        }

        fun showWithListener(
                fragmentManager: FragmentManager,
                l: (FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit
        ): SortFilterDialog {
            // The lambda is attached before show, so it is in place before any tap can reach
            // applyFilter.
            val dialog = SortFilterDialog().setListener(l)
            dialog.show(fragmentManager, "filter")
            return dialog
        }
    }
}
