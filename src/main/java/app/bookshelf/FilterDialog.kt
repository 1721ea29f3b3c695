/*
 * Shows an alert dialog where the user picks a genre and read, purchase, title-type and schedule
 * filters, all loaded from and saved back to FilterPreferences. On creation each control is set
 * from the stored values; OK writes every choice back, then notifies either the target fragment
 * through FilterChangeListener or else the optional lambda, and closes. Radio groups become enum
 * values by the position of their checked child, so layout order and enum order must agree. The
 * factories create and show the dialog under the tag "filter", with or without a lambda.
 */
package app.bookshelf

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import resources.ArrayIds
import resources.IdRes
import resources.LayoutRes

@SuppressLint("RestrictedApi")
class FilterDialog : DialogFragment() {
    // フィルター変更リスナー
    private var filterListener: ((FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit)? =
        null

    // チェックされているラジオボタンのインデックスを取得する関数
    private fun checkedIndex(group: RadioGroup): Int {
        // With nothing checked the id is -1, so findViewById gives null and indexOfChild returns
        // -1.
        val radioButton = group.findViewById<RadioButton>(group.checkedRadioButtonId)
        // The position counts every child of the group, so any extra view placed before a button
        // shifts the result.
        return group.indexOfChild(radioButton)
    }

    /**
     * The sort key and order key are read from the arguments and parsed once; the dialog's
     * controls never change them, and they are only what the lambda receives on OK.
     */
    @SuppressLint("ResourceType")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // arg_sort_keyが設定されていない場合は"purchased"
        val sortOrder = arguments?.getString("arg_sort_key") ?: "purchased"
        val sort = FilterPreferences.parseSortOrder(sortOrder)
        // arg_order_keyが設定されていない場合は"desc"
        val sortDirection = arguments?.getString("arg_order_key") ?: "desc"
        val order = FilterPreferences.parseSortDirection(sortDirection)


        // The inflater and builder need the activity, so a detached fragment fails here with
        // IllegalArgumentException.
        val activity = activity ?: throw IllegalArgumentException("Activity cannot be Null")

        val view =
            LayoutInflater.from(activity)
                .inflate(LayoutRes.filterDialog, null)
        val builder = AlertDialog.Builder(activity).apply {
            if (view != null) {
                // genreKey and the label array are read as parallel arrays: the spinner shows
                // labels, and the same position picks the stored key.
                val genreKey = view.resources.getStringArray(ArrayIds.book_genre_id)
                val spinner = view.findViewById<Spinner>(IdRes.genreSpinner)
                val values = requireContext().resources.getStringArray(ArrayIds.book_genre_label)
                val adapter =
                    ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_item,
                        values
                    )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner.adapter = adapter
                // The stored sort index doubles as the genre spinner position, so it has to lie
                // within the label array.
                val selected = FilterPreferences.getSortIndex()
                spinner.setSelection(selected)

                val readStatus = FilterPreferences.getReadStatus(view.context)
                val readRoot = view.findViewById<RadioButton>(IdRes.readStatusAll)
                val unReadRoot = view.findViewById<RadioButton>(IdRes.readStatusUnread)
                val readedRoot = view.findViewById<RadioButton>(IdRes.readStatusRead)
                // Each when covers every case of its enum, so one button per group starts checked,
                // which checkedIndex relies on when OK is pressed.
                when (readStatus) {
                    FilterPreferences.ReadStatus.ALL -> {
                        readRoot.isChecked = true
                    }

                    FilterPreferences.ReadStatus.UNREAD -> {
                        unReadRoot.isChecked = true
                    }

                    FilterPreferences.ReadStatus.READ -> {
                        readedRoot.isChecked = true
                    }
                }

                val buyStatus = FilterPreferences.getPurchaseStatus(view.context)
                val allRoot = view.findViewById<RadioButton>(IdRes.purchaseStatusAll)
                val notBuyRoot = view.findViewById<RadioButton>(IdRes.purchaseStatusNotPurchased)
                val buyRoot = view.findViewById<RadioButton>(IdRes.purchaseStatusPurchased)
                when (buyStatus) {
                    FilterPreferences.PurchaseStatus.ALL -> {
                        allRoot.isChecked = true
                    }

                    FilterPreferences.PurchaseStatus.NOT_PURCHASED -> {
                        notBuyRoot.isChecked = true
                    }

                    FilterPreferences.PurchaseStatus.PURCHASED -> {
                        buyRoot.isChecked = true
                    }
                }

                val title = FilterPreferences.getTitleType(view.context)
                val allTitleRoot = view.findViewById<RadioButton>(IdRes.titleTypeAll)
                val pageTitle = view.findViewById<RadioButton>(IdRes.titleTypePage)
                val comaTitle = view.findViewById<RadioButton>(IdRes.titleTypeComa)
                when (title) {
                    FilterPreferences.TitleType.ALL -> {
                        allTitleRoot.isChecked = true
                    }

                    FilterPreferences.TitleType.PAGE -> {
                        pageTitle.isChecked = true
                    }

                    FilterPreferences.TitleType.COMA -> {
                        comaTitle.isChecked = true
                    }
                }

                val schedule = FilterPreferences.getScheduleFilter(view.context)
                val allSchedule = view.findViewById<RadioButton>(IdRes.scheduleAll)
                val scheduleWork = view.findViewById<RadioButton>(IdRes.scheduleScheduled)
                when(schedule) {
                    FilterPreferences.ScheduleFilter.ALL -> {
                        allSchedule.isChecked = true
                    }
                    FilterPreferences.ScheduleFilter.SCHEDULED -> {
                        scheduleWork.isChecked = true
                    }
                }

                val okButton = view.findViewById<Button>(IdRes.okButton)
                okButton.setOnClickListener {
                    // The position is saved first and then read back to pick the genre key;
                    // choosing the third label saves 2 and stores genreKey[2] as the genre filter.
                    FilterPreferences.setSortIndex(spinner.selectedItemPosition)

                    val seletedGenre = genreKey[FilterPreferences.getSortIndex()]

                    FilterPreferences.setGenreFilter(view.context, seletedGenre)

                    val readTypeRoot = view.findViewById<RadioGroup>(IdRes.readStatusGroup)
                    // The checked position is used as the enum ordinal: if the second button of
                    // the read group is checked, index 1 selects ReadStatus.values()[1]. The same
                    // rule holds for the purchase, title-type and schedule groups below.
                    val readSelectNumber = checkedIndex(readTypeRoot)
                    FilterPreferences.setReadStatus(
                        view.context,
                        FilterPreferences.ReadStatus.values()[readSelectNumber]
                    )

                    val buyTypeRoot = view.findViewById<RadioGroup>(IdRes.purchaseStatusGroup)
                    val buySelectNumber = checkedIndex(buyTypeRoot)
                    FilterPreferences.setPurchaseStatus(
                        view.context,
                        FilterPreferences.PurchaseStatus.values()[buySelectNumber]
                    )

                    val titleTypeRoot = view.findViewById<RadioGroup>(IdRes.titleTypeGroup)
                    val titleSelectNumber = checkedIndex(titleTypeRoot)
                    FilterPreferences.setTitleType(
                        view.context,
                        FilterPreferences.TitleType.values()[titleSelectNumber]
                    )
                    val scheduleRoot = view.findViewById<RadioGroup>(IdRes.scheduleGroup)
                    val scheduleNumber = checkedIndex(scheduleRoot)
                    FilterPreferences.setScheduleFilter(
                        view.context,
                        FilterPreferences.ScheduleFilter.values()[scheduleNumber]
                    )
                    // A target fragment implementing FilterChangeListener takes precedence and
                    // gets no sort values; the lambda runs only otherwise, receiving the sort and
                    // order parsed at creation.
                    val fragment = targetFragment
                    if (fragment is FilterChangeListener) {
                        fragment.onFilterChanged()
                    } else {
                        filterListener?.invoke(sort, order)
                    }
                    dismiss()
                }

                val cancelButton = view.findViewById<Button>(IdRes.cancelButton)
                // Cancel closes without writing anything to FilterPreferences.
                cancelButton.setOnClickListener {
                    dismiss()
                }
            }
        }

        builder.setView(view).create()
        val alart = builder.create()
        return alart
    }

    // リスナーを設定するメソッド
    fun setFilterListener(listener: (FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit): FilterDialog {
        // Returns this dialog so the call can be chained before show, as showWithListener does.
        this.filterListener = listener
        return this
    }

    // ターゲットフラグメントが実装していると、フィルター変更時に呼ばれる
    interface FilterChangeListener {
        /**
         * Called after every filter value has been saved, so the implementer can read fresh values
         * from FilterPreferences.
         */
        fun onFilterChanged()
    }

    // インスタンスを作る場所
    companion object Factory {

        /**
         * Sets no arguments, so unless the caller sets them afterwards the sort key and order key
         * fall back to "purchased" and "desc".
         */
        fun show(
            fragmentManager: FragmentManager,
        ): FilterDialog {

            val filterDialog = FilterDialog()

            filterDialog.show(fragmentManager, "filter")

            return filterDialog
        }

        fun showWithListener(
            fragmentManager: FragmentManager,
            listener: (FilterPreferences.SortOrder, FilterPreferences.SortDirection) -> Unit
        ) :FilterDialog {

            val filterDialog = FilterDialog()

            // The lambda is set before show, so it is present when OK is pressed.
            return filterDialog.setFilterListener(listener).apply { show(fragmentManager, "filter") }
        }
    }
}
