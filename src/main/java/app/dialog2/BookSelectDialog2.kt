/*
 * Builds a non-cancelable dialog that lists books with check boxes, starting from a comma-joined
 * string of previously selected book IDs stored in the fragment arguments. onCreateDialog inflates
 * the layout, wires three buttons and a paging RecyclerView, then asks the presenter to load the
 * previously selected books into selectedItems. That load then triggers showLoadingView, which
 * starts the first page load. Loaded pages arrive through onBooksUpdated, which switches between
 * the empty text and the two action buttons. One action button asks for confirmation and then
 * calls requestMoveBooks, the other calls requestCopyBooks directly; both store the presenter's
 * lastPos in currentPage and report the remaining IDs.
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
import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import app.bookshelf.FilterPreferences
import app.bookshelf2.ChoiceDialog
import jp.qualalia.spica.nextviewer.api.response.Book
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

class BookSelectDialog2 : BaseBookshelfFragment<List<String>, Book>() {

    companion object {
        val TAG = BookSelectDialog2::class.java.simpleName

        /**
         * The IDs are stored as one comma-joined string under "key_prev_select_book_ids", so
         * ["a","b"] is stored as "a,b"; onCreateDialog reads it back unsplit and passes it to
         * presenter.loadItemBooks.
         */
        fun newInstance(bookIDs: List<String>): BookSelectDialog2 {
            val fragment = BookSelectDialog2()
            val args = Bundle()
            args.putString("key_prev_select_book_ids", bookIDs.joinToString(","))

            fragment.arguments = args
            return fragment
        }
    }

    private var emptyText: TextView? = null
    private var confirmButton: Button? = null
    private var addAllButton: Button? = null

    /**
     * onResult is set only through setResultCallback, and this class invokes it only when
     * requestMoveBooks gets a negative lastPos.
     */
    private var onResult: ((List<String>) -> Unit)? = null
    private var onSingleSelected: ((String) -> Unit)? = null
    /**
     * These IDs are appended after the checked IDs when the move button is pressed, with no
     * further de-duplication.
     */
    private var extraBookIds: MutableList<String> = mutableListOf()

    /**
     * Holds the most recent lastPos reported by the presenter; it starts at 0 and is passed as the
     * position of the next copy or move request.
     */
    private var currentPage: Int = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog needs an attached activity; building it while detached throws
        // IllegalArgumentException.
        val activity = activity ?: throw IllegalArgumentException("Activity cannot be Null")
        val booksStr = arguments?.getString("key_prev_select_book_ids", null)

        // footerView is the inherited field that holds the whole dialog body, and every
        // findViewById below searches inside it.
        footerView = LayoutInflater.from(activity).inflate(LayoutRes.r, null)
        val builder = AlertDialog.Builder(activity)

        footerView?.let { layout ->
            FilterPreferences.resetFilters(layout.context)
            adapter = ChoiceDialog(this, mutableListOf())

            loadingView = layout.findViewById(IdRes.V1)
            floatingLayout = layout.findViewById(IdRes.z)
            emptyText = layout.findViewById(IdRes.z1)

            // This button clears the filters, passes an empty string to onSingleSelected if one is
            // set, and closes without sending a selection.
            layout.findViewById<Button>(IdRes.h0).setOnClickListener {
                FilterPreferences.resetFilters(layout.context)
                onSingleSelected?.let { it("") }
                dismiss()
            }
            layout.findViewById<Button>(IdRes.R0).also { button ->
                button.setOnClickListener {
                    FilterPreferences.resetFilters(button.context)
                    // Keeps only the checked rows, drops rows whose bookId is null and removes
                    // duplicates: checked IDs a, a, null, b give [a, b].
                    val bookIds = adapter.getBooks()
                            .filter { it.isChecked }
                            .mapNotNull { it.book.bookId }.distinct().toMutableList()
                    if (extraBookIds.isNotEmpty()) {
                        bookIds.addAll(extraBookIds)
                    }
                    // The move request runs only after the user accepts the second prompt;
                    // choosing its negative button leaves this dialog open with the selection
                    // intact.
                    showConfirmDialog2 {
                        requestMoveBooks(currentPage,
                                bookIds)
                    }
                }
                addAllButton = button
            }
            layout.findViewById<Button>(IdRes.T2).also { button ->
                button.setOnClickListener {
                    FilterPreferences.resetFilters(button.context)
                    val bookIds = adapter.getBooks().filter { bw ->
                        bw.isChecked
                    }.mapNotNull { b ->
                        b.book.bookId
                    }.distinct()

                    // When nothing is checked, the dialog closes at once and reports an empty list
                    // without calling the presenter.
                    if (bookIds.isEmpty()) {
                        dismiss()
                        itemClickListener?.invoke(bookIds)
                    } else {
                        requestCopyBooks(currentPage, bookIds)
                    }
                }
                confirmButton = button
            }

            // On scroll, the next 30 books are requested starting at the index of the last loaded
            // row (size - 1), using the current sort and the already selected items.
            setUpRecyclerView(layout.findViewById(IdRes.S2)) {
                presenter?.loadSortedPage(adapter.getBooks().size - 1,
                        30,
                        sortType,
                        sortOrder, selectedItems, onBooksLoaded)
            }
        }

        // Books returned for the stored ID string are added to selectedItems, and showLoadingView
        // then reloads from position 0 so the list reflects them.
        presenter?.loadItemBooks(booksStr, true) {
            if (it.isNotEmpty()) {
                selectedItems.addAll(it)
                selectedItems.distinctBy { b ->
                    b.book.bookId
                }
            }
            showLoadingView()
        }

        builder.setView(footerView)
                .create()

        // With isCancelable false, back presses and outside touches do not close the dialog; it
        // closes only through the dismiss calls in the handlers.
        isCancelable = false
        val alertDialog = builder.create()

        return alertDialog
    }

    /**
     * Hides the empty text and both action buttons while reloading from index 0 with a page size
     * of 30; onBooksUpdated shows them again once books arrive.
     */
    override fun showLoadingView() {
        super.showLoadingView()

        emptyText?.visibility = View.INVISIBLE
        confirmButton?.visibility = View.GONE
        addAllButton?.visibility = View.GONE

        presenter?.reloadSortedPage(0,
                30, sortType, sortOrder, selectedItems, onBooksLoaded)
    }

    override fun onBooksUpdated(books: List<Book>) {
        super.onBooksUpdated(books)

        // Visibility depends on the adapter's whole list rather than the incoming page, so an
        // empty page after earlier rows still leaves the buttons visible.
        if (adapter.getBooks().isEmpty()) {
            emptyText?.visibility = View.VISIBLE
            confirmButton?.visibility = View.GONE
            addAllButton?.visibility = View.GONE
        } else {
            emptyText?.visibility = View.INVISIBLE
            confirmButton?.visibility = View.VISIBLE
            addAllButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    fun setResultCallback(l: (List<String>) -> Unit): BookSelectDialog2 {
        onResult = l
        return this
    }

    override fun onResume() {
        super.onResume()
        // Every resume logs a screen view of type BookshelfDustboxOpenScreen.
        ScreenViewLogger().logScreenView(ScreenViewType.BookshelfDustboxOpenScreen)
    }

    private fun requestCopyBooks(position: Int, bookIds: List<String>) {
        // Shows the loading view and asks the presenter to add the IDs to bookshelf "0" at the
        // given position; the success callback hides the loading view and stores r.lastPos.
        loadingView?.visibility = View.VISIBLE
        presenter?.addBooksToBookshelf("0", position, bookIds,
                { r ->
                    loadingView?.visibility = View.GONE
                    currentPage = r.lastPos
                    // If lastPos is 0 or more, a confirmation opens, and accepting it reports the
                    // IDs not in r.calledBoolIDs: [a,b,c] with [b] reports [a,c]. A negative
                    // lastPos closes the dialog and reports an empty list.
                    if (currentPage > -1) {
                        showConfirmDialog {
                            val list = bookIds.toMutableList().apply {
                                removeAll(r.calledBoolIDs)
                            }
                            dismiss()
                            itemClickListener?.invoke(list)
                        }
                    } else {
                        dismiss()
                        itemClickListener?.invoke(listOf())
                    }
                }, { _ ->
            loadingView?.visibility = View.GONE
            // On failure, the loading view is hidden and an error dialog is shown, while this
            // dialog stays open with its selection.
            showErrorDialog()
        })
    }

    private fun requestMoveBooks(position: Int, bookIds: List<String>) {
        loadingView?.visibility = View.VISIBLE
        // Works the same way as requestCopyBooks but goes through addBooksInRange, and a negative
        // lastPos reports an empty list to onResult instead of itemClickListener.
        presenter?.addBooksInRange(bookIds, position, { r ->
            loadingView?.visibility = View.GONE
            currentPage = r.lastPos
            if (currentPage > -1) {
                showConfirmDialog {
                    val list = bookIds.toMutableList().apply {
                        removeAll(r.calledBoolIDs)
                    }
                    dismiss()
                    itemClickListener?.invoke(list)
                }
            } else {
                dismiss()
                onResult?.invoke(listOf())
            }
        }, { _ ->
            loadingView?.visibility = View.GONE
            showErrorDialog()
        })
    }

    private fun showConfirmDialog2(completion: () -> Unit) {
        // Does nothing if the fragment is detached; completion runs only from the positive button,
        // and the prompt cannot be cancelled, so the user has to choose.
        val activity = activity ?: return
        AlertDialog.Builder(activity)
                .setMessage(StringRes.m)
                .setPositiveButton(StringRes.r) { _, _ -> completion() }
                .setNegativeButton(StringRes.A, null)
                .setCancelable(false)
                .create().show()
    }
}
