/*
 * Shows a dialog listing the books of one bookshelf, where the user checks books to add or
 * unchecks books to remove, then submits the changes through the presenter. On creation it
 * restores earlier check states from comma-joined ID strings in the arguments, then loads a first
 * page of 30 books, and scrolling loads further pages. onSelectionChanged keeps selectedBookIds
 * and unselectedBookIds in step with each check change, and the toolbar button turns them and the
 * adapter's items into add and remove ID lists. The caller gets itemClickListener with the IDs
 * left out of the response's called lists, or two empty lists when a request finishes with -1 or
 * nothing changed.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bookshelf.FilterPreferences
import app.bookshelf2.BookListDialog
import app.bookshelf2.BookshelfAdapter
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.widget.SimpleFloatingLayout
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class BookSelectDialog : BaseBookshelfFragment<Pair<List<String>, List<String>>, Book>() {
    companion object {
        val TAG: String = BookSelectDialog::class.java.simpleName
        /**
         * The arguments are written only when bookshelfID is non-null; with null the bundle stays
         * empty, so onCreateDialog falls back to shelf "0", type 0 and no earlier selections.
         */
        fun newInstance(
            bookshelfID: String?,
            type: Int,
            selectBookIDs: List<String>,
            unSelectBookIDs: List<String>
        ): BookSelectDialog {
            val param = BookSelectDialog()
            val argument = Bundle()
            bookshelfID?.let {
                argument.putString("keyBookshelfID", bookshelfID)
                argument.putInt("keyDialogType", type)
                argument.putString("key_prev_select_book_ids", selectBookIDs.joinToString(","))
                argument.putString("key_prev_un_select_book_ids", unSelectBookIDs.joinToString(","))
            }
            param.arguments = argument
            return param
        }
    }


    /**
     * Start position for the next removeBooks call: it starts at 0 and then holds the lastPos of
     * the last response, where -1 or lower ends the dialog.
     */
    private var selectCount = 0
    /**
     * Start positions for submitUpdate's add and remove parts, set from addLastPos and
     * deleteLastPos the same way.
     */
    private var addCount = 0
    private var removeCount = 0
    private var bookshelfId = "0"
    /**
     * IDs checked or unchecked so far, filled from the restored arguments and then by
     * onSelectionChanged, which moves each changed ID out of the other list.
     */
    private var selectedBookIds: MutableList<String> = arrayListOf()
    private var unselectedBookIds: MutableList<String> = arrayListOf()

    /**
     * 書棚から削除するリクエスト
     */
    private fun removeBooks(pos: Int, ids: List<String>) {

        loadingView?.visibility = View.VISIBLE

        // Sends the IDs with bookshelf ID "-1" from pos; if lastPos is not -1 or lower, the user
        // confirms and gets back the IDs missing from calledBoolIDs, e.g. ids [A, B, C] with
        // calledBoolIDs [A] returns [B, C].
        presenter?.addBooksToBookshelf("-1", pos, ids, {
            loadingView?.visibility = View.GONE
            this@BookSelectDialog.selectCount = it.lastPos
            if (selectCount <= -1) {
                dismiss()
                itemClickListener?.invoke(Pair(listOf(), listOf()))
            } else {
                showConfirmDialog {
                    val remaining = ids.toMutableList().apply {
                        removeAll(it.calledBoolIDs)
                    }
                    dismiss()
                    itemClickListener?.invoke(Pair(remaining, listOf()))
                }
            }
        }, {
            loadingView?.visibility = View.GONE
            showErrorDialog {
                loadingView?.visibility = View.GONE
            }
        })
    }

    /**
     * 書棚の本を追加・削除するリクエスト
     */
    private fun submitUpdate(
        bookshelfId: String,
        addPos: Int,
        addIds: List<String>,
        removePos: Int,
        removeIds: List<String>
    ) {
        loadingView?.visibility = View.VISIBLE
        // Both positions must be -1 to finish at once; otherwise the caller gets what is left of
        // each list after removing the called IDs. On failure the first page is loaded again
        // instead of showing an error.
        presenter?.replaceBookshelfBooks(bookshelfId, addPos, addIds, removePos, removeIds, {
            loadingView?.visibility = View.GONE
            this@BookSelectDialog.addCount = it.addLastPos
            this@BookSelectDialog.removeCount = it.deleteLastPos
            if (addCount == -1 && removeCount == -1) {
                dismiss()
                itemClickListener?.invoke(Pair(listOf(), listOf()))
            } else {
                showConfirmDialog {
                    val remainingAdd = addIds.toMutableList().apply {
                        removeAll(it.addCalledBookIDs)
                    }

                    val remainingRemoves = removeIds.toMutableList().apply {
                        removeAll(it.deleteCalledBookIDs)
                    }
                    dismiss()
                    itemClickListener?.invoke(Pair(remainingAdd, remainingRemoves))
                }
            }
        }, {
            showLoadingView()
        })
    }

    override fun showLoadingView() {
        super.showLoadingView()
        // Always loads from position 0 with page size 30, passing selectedItems along with the
        // sort settings.
        this.presenter?.loadBookshelfPage(
            0, 30, bookshelfId, sortType, sortOrder,
            selectedItems, onBooksLoaded
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Building the dialog needs an activity context, so creation fails at once without one.
        val activity = activity ?: throw IllegalArgumentException("Activity cannot be Null")
        val selectIds = arguments?.getString("key_prev_select_book_ids", null)
        val unSelectIds = arguments?.getString("key_prev_un_select_book_ids", null)
        footerView = LayoutInflater.from(activity).inflate(LayoutRes.dialog_book_list, null)
        val builder = AlertDialog.Builder(activity)
        bookshelfId = arguments?.getString("keyBookshelfID") ?: "0"

        footerView?.let { view ->
            FilterPreferences.resetFilters(view.context)

            adapter = BookListDialog(this, ArrayList())
            loadingView = view.findViewById(IdRes.v_loading)
            floatingLayout = view.findViewById<SimpleFloatingLayout>(IdRes.dialog_book_list_floating_action_bar)

            // Type 0 is the modify mode, which submits both adds and removes; any other value is
            // the cancel mode, which sends the checked IDs to removeBooks.
            val type = arguments?.getInt("keyDialogType") ?: 0

            val title = if (type == 0) StringRes.modifyTitle else StringRes.cancelTitle
            val positiveBtn = if (type == 0) StringRes.modifyBooks else StringRes.cancelBooks
            view.findViewById<TextView>(IdRes.tv_toolbar_title)?.setText(title)
            view.findViewById<TextView>(IdRes.tv_toolbar_right)?.setText(positiveBtn)

            // Resets filters and hands the reload to retryListener before closing.
            view.findViewById<Button>(IdRes.btn_dialog_book_list_reload).setOnClickListener {
                FilterPreferences.resetFilters(view.context)
                retryListener?.invoke()
                dismiss()
            }

            view.findViewById<Button>(IdRes.tv_toolbar_right).setOnClickListener {


                FilterPreferences.resetFilters(view.context)

                loadingView?.let {
                    // A visible loading view means a request is running, so taps are ignored until
                    // it ends and the same change is not sent twice.
                    if (it.visibility == View.VISIBLE) return@setOnClickListener
                }
                // Books to add are checked items not found in getBooks(), plus IDs carried over
                // from earlier selections that are not unchecked now. distinct() drops repeats.
                val selectItems = adapter.getBooks().filter { it.isChecked }
                    .filter { item -> books.none { it.bookId == item.book?.bookId } }
                    .mapNotNull { it.book?.bookId }
                    .toMutableList()
                // Example: books holds X, the adapter has X and Y checked and Z unchecked, and
                // selectedBookIds is [W, Z]; the filter gives [Y], and [W, Z] minus [Z] adds W, so
                // addIds is [Y, W].
                if (selectedBookIds.isNotEmpty()) {
                    selectItems.addAll(selectedBookIds - adapter.getBooks().filter { !it.isChecked }.mapNotNull { it.book?.bookId })
                }
                val addIds = selectItems.distinct()


                // Books to remove are unchecked items that are found in getBooks(), plus
                // carried-over IDs that are not checked now.
                val unSelectItems = adapter.getBooks().filter { !it.isChecked }
                    .filter { item -> books.any { it.bookId == item.book?.bookId } }
                    .mapNotNull { it.book?.bookId }
                    .toMutableList()

                if (unselectedBookIds.isNotEmpty()) {
                    unSelectItems.addAll(unselectedBookIds - adapter.getBooks().filter { it.isChecked }.mapNotNull { it.book?.bookId })
                }
                val removeIds = unSelectItems.distinct()
                // Nothing changed, so no request is made and the caller gets two empty lists.
                if (addIds.isEmpty() && removeIds.isEmpty()) {
                    itemClickListener?.invoke(Pair(listOf(), listOf()))
                    dismiss()
                    return@setOnClickListener
                }

                if (type == 0) {
                    // addCount and removeCount are 0 unless an earlier response in this instance
                    // has set them.
                    submitUpdate(bookshelfId, addCount, addIds, removeCount, removeIds)
                } else {
                    removeBooks(selectCount, addIds)
                }
            }



            setUpRecyclerView(view.findViewById<RecyclerView>(IdRes.rv_book_list_dialog)) {
                // The next page starts at the last adapter index, so with 30 items shown the
                // request begins at 29.
                presenter?.loadOwnedBookshelfPage(
                    adapter.getBooks().size - 1, 30,
                    bookshelfId, books, sortType, sortOrder,
                    selectedItems, onBooksLoaded
                )
            }
        }
        // Cleared so restored items come only from the current arguments; the first page is loaded
        // from the diff callback, so selectedItems is filled before that request starts.
        selectedItems.clear()
        presenter?.diffBookshelfBooks(selectIds, unSelectIds) { select, unSelect ->
            if (select.isNotEmpty()) {
                selectedItems.addAll(select)
                selectedBookIds.addAll(select.mapNotNull { it.book?.bookId })
            }
            if (unSelect.isNotEmpty()) {
                selectedItems.addAll(unSelect)
                unselectedBookIds.addAll(unSelect.mapNotNull { it.book?.bookId })
            }
            showLoadingView()
        }

        builder.setView(footerView).create()
        // Back presses and outside taps do not close the dialog; the toolbar button, the reload
        // button or a request result close it.
        isCancelable = false
        return builder.create()
    }

    /**
     * Example: with selectedBookIds [A] and unselectedBookIds [B], unchecking A and checking B
     * leaves selectedBookIds [B] and unselectedBookIds [A].
     */
    override fun onSelectionChanged(
        selectItem: List<BookshelfAdapter.BookItem>,
        unSelectItem: List<BookshelfAdapter.BookItem>
    ) {
        super.onSelectionChanged(selectItem, unSelectItem)
        // Each ID moves to the list of its latest state; repeats within a list are removed only
        // when the changes are submitted.
        val checkedIds = selectItem.mapNotNull { it.book?.bookId }
        val uncheckedIds = unSelectItem.mapNotNull { it.book?.bookId }
        selectedBookIds.removeAll(uncheckedIds)
        unselectedBookIds.removeAll(checkedIds)
        selectedBookIds.addAll(checkedIds)
        unselectedBookIds.addAll(uncheckedIds)
    }
}
