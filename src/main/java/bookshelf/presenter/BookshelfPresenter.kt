/*
 * Drives the bookshelf screen by subscribing to BookshelfManager operations, moving their results
 * onto the main thread, writing them into the fragment's books and bookshelves lists, and then
 * notifying the two adapters. Adding, reordering, editing and deleting all books each reload the
 * shelf list on success, and loadBookshelves passes the resulting ids to the fragment through
 * ResultCallback. Books arrive in pages: loadBookshelfBooks replaces the list, while loadNextPage
 * appends a padding placeholder that loadBooks later swaps for the next batch. Private helpers
 * switch which of the list, empty, network-error and error layouts is visible, and dispose cancels
 * every pending subscription.
 */
package bookshelf.presenter

import app.bookshelf2.BookListAdapter
import app.bookshelf2.BookshelfListAdapter
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.bookshelf.ActivityEvents
import app.bookshelf.BookshelfFragment
import app.bookshelf.FilterPreferences
import app.bookshelf.ResultCallback
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.Bookshelf
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import org.reactivestreams.Publisher
import resources.IdRes
import app.bookshelf3.BookshelfManager
import app.story2.BookshelfSupport
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Every view lookup goes through bookshelfFragment.view, so the view helpers quietly do nothing
 * once the fragment's view is gone.
 */
class BookshelfPresenter(
    private val bookshelfFragment: BookshelfFragment,
    private val bookshelfAdapter: BookListAdapter,
    private val userBookshelvesAdapter: BookshelfListAdapter,
    private val getBookshelfUseCase: BookshelfManager
) {
    private val logTag = "bookshelfPresenter"

    /**
     * Collects the subscriptions from edits, shelf loads, paging and the summary call, so dispose
     * can cancel them together. The two fields below are kept apart so that a new
     * loadBookshelfBooks call can cancel just the earlier book requests.
     */
    private val disposables = CompositeDisposable()
    private var bookshelfDisposable: Disposable? = null
    private var userBookshelvesDisposable: Disposable? = null

    /**
     * Sends the name through addUserBookshelf and, on success, reloads the shelf list with the
     * returned bookshelf's id as the preferred selection. On failure, the message E900 sends the
     * host activity back through onBackPressed2, and any other message, possibly null, goes to the
     * callback.
     */
    fun renameBookshelf(bookshelfName: String, callback: ((String?) -> Unit)?) {
        val disposable = getBookshelfUseCase.addUserBookshelf(bookshelfName)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bookshelf ->
                // On Bookshelf rename success
                loadBookshelves(bookshelf.bookshelfId)
            }, { error ->
                Log.e(logTag, Log.getStackTraceString(error))
                if (error.message == "E900") {
                    (bookshelfFragment.activity as? ActivityEvents)?.onBackPressed2()
                } else {
                    callback?.invoke(error.message)
                }
                hideRefreshing()
            })

        addDisposable(disposable)
    }

    /**
     * Deletes every book through deleteAllBooks, then reloads the shelf list without a preferred
     * selection. Errors follow the same E900 rule as renameBookshelf.
     */
    fun clearAllBookshelves(callback: ((String?) -> Unit)?) {
        val disposable = getBookshelfUseCase.deleteAllBooks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // On Books remove success
                loadBookshelves()
            }, { error ->
                Log.e(logTag, Log.getStackTraceString(error))
                if (error.message == "E900") {
                    (bookshelfFragment.activity as? ActivityEvents)?.onBackPressed2()
                } else {
                    callback?.invoke(error.message)
                }
            })

        addDisposable(disposable)
    }

    /**
     * Persists the given order through saveBookshelves. The emitted list is not used; the shelf
     * list is fetched again so the screen shows what the manager returns.
     */
    fun reorderBookshelves(bookshelves: List<Bookshelf>, callback: ((String?) -> Unit)?) {
        val disposable = getBookshelfUseCase.saveBookshelves(bookshelves)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ reorderedBookshelves ->
                // On Bookshelves reorder success
                loadBookshelves()
            }, { error ->
                Log.e(logTag, Log.getStackTraceString(error))
                if (error.message == "E900") {
                    (bookshelfFragment.activity as? ActivityEvents)?.onBackPressed2()
                } else {
                    callback?.invoke(error.message)
                }
                hideRefreshing()
            })

        addDisposable(disposable)
    }

    /**
     * Saves the edited bookshelf, then reloads the whole shelf list rather than patching the
     * single entry.
     */
    fun updateBookshelf(bookshelf: Bookshelf, callback: ((String?) -> Unit)?) {
        val disposable = getBookshelfUseCase.editUserBookshelf(bookshelf)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updatedBookshelf ->
                // On Bookshelf update success
                loadBookshelves()
            }, { error ->
                Log.e(logTag, Log.getStackTraceString(error))
                if (error.message == "E900") {
                    (bookshelfFragment.activity as? ActivityEvents)?.onBackPressed2()
                } else {
                    callback?.invoke(error.message)
                }
                hideRefreshing()
            })

        addDisposable(disposable)
    }

    /**
     * Replaces the visible books with one fresh page. The list is emptied and the adapter notified
     * before the request, so stale books never show while loading. Both earlier book requests are
     * cancelled, so a late response cannot overwrite this one. Sort order and direction are read
     * from FilterPreferences at call time.
     */
    fun loadBookshelfBooks(page: Int, size: Int, getBookshelfID: String, usersBookshelfIDs: List<String>) {
        bookshelfFragment.books.clear()
        bookshelfAdapter.notifyDataSetChanged()

        showProgress()
        cancelBookshelfRequest()
        cancelUserBookshelvesRequest()
        bookshelfDisposable =
            getBookshelfUseCase.retrieveBookshelfBooks(
                page,
                size,
                getBookshelfID,
                FilterPreferences.getSortOrder(bookshelfFragment.requireContext()),
                FilterPreferences.getSortDirection(bookshelfFragment.requireContext()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (books, total) ->
                    // On successful load
                    showLoadingState()
                    hideRefreshing()
                    // Duplicates by bookId are dropped, keeping the first occurrence, and the
                    // fragment's list is replaced with a new MutableList rather than edited in
                    // place.
                    bookshelfFragment.books.clear()
                    bookshelfFragment.books.addAll(books)
                    bookshelfFragment.books = bookshelfFragment.books.distinctBy { it.bookId }.toMutableList()
                    // An empty result shows the network-error layout when isDisableWiFi reports
                    // true, otherwise the empty layout. The adapter needs no notify here because
                    // the list was already cleared and notified before the request.
                    if (bookshelfFragment.books.isEmpty()) {
                        if (BookshelfSupport.isDisableWiFi(bookshelfFragment.requireContext())) {
                            showNetworkErrorState()
                        } else {
                            showEmptyState()
                        }
                    } else {
                        bookshelfAdapter.notifyDataSetChanged()
                        // If the reported total exceeds the books held, loadMoreSubject is
                        // signalled. For example, a total of 75 with 30 books loaded emits once,
                        // while a total of 30 with 30 loaded does not.
                        if (total > bookshelfFragment.books.size) {
                            bookshelfFragment.loadMoreSubject.onNext(Unit)
                        }

                        // Only reached with a non-empty page; the shelf ids are de-duplicated
                        // before the other shelves are requested.
                        loadUserBookshelves(getBookshelfID, page, size, usersBookshelfIDs.distinct())
                    }
                }, { error ->
                    // On error
                    Log.e(logTag, Log.getStackTraceString(error))
                    // Any failure shows the error layout and empties the books; E900 also
                    // navigates back.
                    if (error.message == "E900") {
                        (bookshelfFragment.activity as? ActivityEvents)?.onBackPressed2()
                    }
                    hideRefreshing()
                    showContentState()
                    bookshelfFragment.books.clear()
                    bookshelfAdapter.notifyDataSetChanged()
                })
    }

    // Requests the same page of every other bookshelf; the results and errors are ignored.
    private fun loadUserBookshelves(getBookshelfID: String, page: Int, size: Int, usersBookshelfIDs: List<String>) {
        // Requests are made only when isDisableWiFi is true or more than one shelf id is known.
        if (BookshelfSupport.isDisableWiFi(bookshelfFragment.requireContext())
            || usersBookshelfIDs.size > 1) {
            cancelUserBookshelvesRequest()

            userBookshelvesDisposable = Single.just(usersBookshelfIDs)
                .flatMap {
                    // The current shelf is removed, so with ids [a, b, c] and current b, pages are
                    // requested for a and c.
                    val mergeWith = selectDescendantBookshelvesIDs(usersBookshelfIDs, getBookshelfID)
                    // zip waits for every request, then reduces the array of results to the
                    // current shelf id through selectBookshelfId.
                    Single.zip(mergeWith.map { bookshelfId ->
                        getBookshelfUseCase.retrieveBookshelfBooks(page, size, bookshelfId,
                            FilterPreferences.getSortOrder(bookshelfFragment.requireContext()),
                            FilterPreferences.getSortDirection(bookshelfFragment.requireContext()))
                    }) { results -> selectBookshelfId(getBookshelfID, results) }
                }
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { })
        }
    }

    /**
     * Works on a copy, so the caller's list is left untouched; remove drops only the first match.
     */
    private fun selectDescendantBookshelvesIDs(usersBookshelfIDs: List<String>, getBookshelfID: String)
            = usersBookshelfIDs.toMutableList().also { it.remove(getBookshelfID) }

    /**
     * Ignores the zipped results and returns the id it was given.
     */
    private fun selectBookshelfId(getBookshelfID: String, it: Array<Any>): String {
        return getBookshelfID
    }

    /**
     * Fetches the shelves, reorders them with moveEdgeBookshelves before switching to the main
     * thread, replaces the fragment's bookshelves and notifies userBookshelvesAdapter.
     */
    fun loadBookshelves(selectBookshelfId: String? = null) {
        val disposable = getBookshelfUseCase.getUserBookshelves()
            .map(::moveEdgeBookshelves)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bookshelves ->
                // On successful load
                bookshelfFragment.bookshelves.clear()
                bookshelfFragment.bookshelves.addAll(bookshelves)
                userBookshelvesAdapter.notifyDataSetChanged()
                if (bookshelfFragment.bookshelves.isEmpty()) {
                    if (BookshelfSupport.isDisableWiFi(bookshelfFragment.requireContext())) {
                        showNetworkErrorState()
                    } else {
                        showEmptyState()
                    }
                } else {
                    // Shelves without an id are dropped. selectBookshelfId, which is null unless a
                    // caller passed one, is forwarded with the ids only when the fragment
                    // implements ResultCallback.
                    val bookshelfIds = bookshelves.map { bookshelf -> bookshelf.bookshelfId }.filterNotNull()
                    bookshelfFragment.let {
                        if (it is ResultCallback) {
                            it.onResult(selectBookshelfId, bookshelfIds)
                        }
                    }
                }
            }, { error ->
                // On error
                Log.e(logTag, Log.getStackTraceString(error))
                // Failure shows the error layout and empties the shelf list, whatever the message.
                if (error.message == "E900") {
                    (bookshelfFragment.activity as? ActivityEvents)?.onBackPressed2()
                }
                hideRefreshing()
                showContentState()
                bookshelfFragment.bookshelves.clear()
                userBookshelvesAdapter.notifyDataSetChanged()
            })

        addDisposable(disposable)
    }

    /**
     * Lists with two or more shelves get the last shelf prepended and the first appended, so [A,
     * B, C] becomes [C, A, B, C, A] and [A, B] becomes [B, A, B, A]. Empty or single-shelf lists
     * come back unchanged. The edge values are read before the copy is modified, so the appended
     * item is the original first shelf.
     */
    private fun moveEdgeBookshelves(bookshelves: List<Bookshelf>): List<Bookshelf> {
        if (bookshelves.size > 1) {
            val firstBookshelf = bookshelves.first()
            val lastBookshelf = bookshelves.last()
            return bookshelves.toMutableList().apply {
                add(0, lastBookshelf)
                add(this.size, firstBookshelf)
            }
        }

        return bookshelves
    }

    fun addDisposable(event: Disposable) {
        disposables.add(event)
    }

    /**
     * Resets hasMore, which loadNextPage sets to true, then stops all four swipe spinners and
     * hides the progress bar. Each lookup is null-safe, so with no view this only resets the flag.
     */
    fun hideRefreshing() {
        bookshelfFragment.hasMore = false
        bookshelfFragment.view?.findViewById<SwipeRefreshLayout>(IdRes.bookshelfRefreshLayout)?.isRefreshing = false
        bookshelfFragment.view?.findViewById<SwipeRefreshLayout>(IdRes.networkErrorRefreshLayout)?.isRefreshing = false
        bookshelfFragment.view?.findViewById<SwipeRefreshLayout>(IdRes.errorRefreshLayout)?.isRefreshing = false
        bookshelfFragment.view?.findViewById<SwipeRefreshLayout>(IdRes.emptyRefreshLayout)?.isRefreshing = false
        bookshelfFragment.view?.findViewById<ProgressBar>(IdRes.bookshelfProgressBar)?.visibility = View.GONE
    }

    /**
     * Starts StoriesActivity for a result, passing the tapped book and, when the host activity
     * supplies a layout id, that id too. The host activity must implement ActivityEvents. The
     * thumbnail view is shared under the transition name bookThumbnail.
     */
    fun openStories(holder: BookListAdapter.BaseViewHolder) {
        val intent = Intent(bookshelfFragment.context, StoriesActivity::class.java).apply {
            putExtra("stories_key_book", holder.book)
            (bookshelfFragment.activity as ActivityEvents).getLayoutId()?.let {
                putExtra("stories_key_point", it)
            }
        }
        bookshelfFragment.startActivityForResult(intent, MainActivity.requestCodeBookshelf,
            ActivityOptionsCompat.makeSceneTransitionAnimation(bookshelfFragment.requireActivity(),
                holder.bookShelfBookThumbnail, "bookThumbnail").toBundle())
    }

    fun loadNextPage() {
        // Skipped while any spinner or the progress bar is showing, so paging never overlaps a
        // full load.
        if (isBookshelfRefreshing()) return

        val rootView = bookshelfFragment.view ?: return
        val refresh = rootView.findViewById<SwipeRefreshLayout>(IdRes.bookshelfRefreshLayout)
        val recyclerView = rootView.findViewById<RecyclerView>(IdRes.bookshelfRecyclerView)
        if (!refresh.isRefreshing) {
            // The padding placeholder is added in a posted runnable, so it is inserted after the
            // current layout pass; loadBooks removes it when the next page arrives.
            bookshelfFragment.hasMore = true
            recyclerView.post {
                addPaddingBook(recyclerView)
            }

            // The current book count is passed as the page argument with a size of 30, so with 60
            // books held the request is page 60, size 30. When called on the main thread, the
            // posted padding book is not yet in the list and so is not counted.
            loadBooks(
                bookshelfFragment.books.size,
                30,
                bookshelfFragment.selectedBookshelfId)
        }
    }

    /**
     * Returns true if any of the four swipe layouts is refreshing or the progress bar is visible;
     * without a view it reports false.
     */
    private fun isBookshelfRefreshing(): Boolean {
        val rootView = bookshelfFragment.view ?: return false
        val refresh = rootView.findViewById<SwipeRefreshLayout>(IdRes.bookshelfRefreshLayout).isRefreshing
                || rootView.findViewById<SwipeRefreshLayout>(IdRes.networkErrorRefreshLayout).isRefreshing
                || rootView.findViewById<SwipeRefreshLayout>(IdRes.errorRefreshLayout).isRefreshing
                || rootView.findViewById<SwipeRefreshLayout>(IdRes.emptyRefreshLayout).isRefreshing
                || rootView.findViewById<ProgressBar>(IdRes.bookshelfProgressBar).visibility == View.VISIBLE
        return refresh
    }

    /**
     * Hides the error, network-error and empty layouts. The progress bar is shown only when the
     * main swipe layout is not already spinning, so two indicators never show together.
     */
    private fun showProgress() {
        val rootView = bookshelfFragment.view ?: return
        rootView.findViewById<SwipeRefreshLayout>(IdRes.errorRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.networkErrorRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.emptyRefreshLayout).visibility = View.GONE
        if (!rootView.findViewById<SwipeRefreshLayout>(IdRes.bookshelfRefreshLayout).isRefreshing) {
            rootView.findViewById<ProgressBar>(IdRes.bookshelfProgressBar).visibility = View.VISIBLE
        }
    }

    /**
     * Empties the books through the RecyclerView's own adapter and reloads only the shelf list;
     * without a view nothing happens.
     */
    fun refresh() {
        val rootView = bookshelfFragment.view ?: return
        val recyclerView = rootView.findViewById<RecyclerView>(IdRes.bookshelfRecyclerView)
        bookshelfFragment.books.clear()
        recyclerView.adapter?.notifyDataSetChanged()

        loadBookshelves()
    }

    /**
     * Shows the book list layout and filter bar and hides the other three layouts. The filter
     * button is switched on even when the view is gone.
     */
    private fun showLoadingState() {
        bookshelfFragment.setFilterButtonVisible(true)
        val rootView = bookshelfFragment.view ?: return
        rootView.findViewById<SwipeRefreshLayout>(IdRes.bookshelfRefreshLayout).visibility = View.VISIBLE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.networkErrorRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.errorRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.emptyRefreshLayout).visibility = View.GONE
        rootView.findViewById<View>(IdRes.filterLayout).visibility = View.VISIBLE
    }

    /**
     * Shows the error layout and hides the list, the filter bar and the other layouts. The filter
     * button is switched off even without a view.
     */
    private fun showContentState() {
        bookshelfFragment.setFilterButtonVisible(false)
        val rootView = bookshelfFragment.view ?: return
        rootView.findViewById<SwipeRefreshLayout>(IdRes.errorRefreshLayout).visibility = View.VISIBLE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.bookshelfRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.networkErrorRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.emptyRefreshLayout).visibility = View.GONE
        rootView.findViewById<View>(IdRes.filterLayout).visibility = View.GONE
    }

    /**
     * Unlike the other state helpers, this leaves the filter button and filter bar as they are.
     */
    private fun showNetworkErrorState() {
        val rootView = bookshelfFragment.view ?: return
        rootView.findViewById<SwipeRefreshLayout>(IdRes.networkErrorRefreshLayout).visibility = View.VISIBLE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.errorRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.bookshelfRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.emptyRefreshLayout).visibility = View.GONE
    }

    /**
     * Shows the empty layout and keeps the filter bar visible while the filter button is switched
     * off.
     */
    private fun showEmptyState() {
        bookshelfFragment.setFilterButtonVisible(false)
        val rootView = bookshelfFragment.view ?: return
        rootView.findViewById<SwipeRefreshLayout>(IdRes.emptyRefreshLayout).visibility = View.VISIBLE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.networkErrorRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.errorRefreshLayout).visibility = View.GONE
        rootView.findViewById<SwipeRefreshLayout>(IdRes.bookshelfRefreshLayout).visibility = View.GONE
        rootView.findViewById<View>(IdRes.filterLayout).visibility = View.VISIBLE
    }

    /**
     * Appends one page to the existing books, with I/O failures retried through retryWithDelay. A
     * response that arrives while any refresh indicator is showing is discarded, so a full reload
     * started in the meantime wins.
     */
    private fun loadBooks(page: Int, size: Int, bookshelfId: String) {
        val disposable = getBookshelfUseCase.retrieveBookshelfBooks(page, size, bookshelfId,
            FilterPreferences.getSortOrder(bookshelfFragment.requireContext()),
            FilterPreferences.getSortDirection(bookshelfFragment.requireContext()))
            .retryWhen(::retryWithDelay)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (books, total) ->
                // On successful load
                if (isBookshelfRefreshing()) return@subscribe
                showLoadingState()
                hideRefreshing()
                // Removes the trailing padding placeholder added by loadNextPage before the new
                // page is appended.
                bookshelfFragment.books.lastOrNull()?.let {
                    if (it.isPadding) {
                        val index = bookshelfFragment.books.size - 1
                        if (index >= 0) {
                            bookshelfFragment.books.removeAt(index)
                        }
                    }
                }
                bookshelfFragment.books.addAll(books)
                // Keeps the first copy of each bookId so that overlapping pages do not duplicate
                // books.
                bookshelfFragment.books = bookshelfFragment.books.distinctBy { it.bookId }.toMutableList()
                if (bookshelfFragment.books.isEmpty()) {
                    if (BookshelfSupport.isDisableWiFi(bookshelfFragment.requireContext())) {
                        showNetworkErrorState()
                    } else {
                        showEmptyState()
                    }
                } else {
                    bookshelfAdapter.notifyDataSetChanged()
                    // Follows the same continuation rule as the first page in loadBookshelfBooks.
                    if (total > bookshelfFragment.books.size) {
                        bookshelfFragment.loadMoreSubject.onNext(Unit)
                    }
                }
            }, { error ->
                // On error
                Log.e(logTag, Log.getStackTraceString(error))
                if (error.message == "E900") {
                    (bookshelfFragment.activity as? ActivityEvents)?.onBackPressed2()
                }
                hideRefreshing()
                showContentState()
                bookshelfFragment.books.clear()
                bookshelfAdapter.notifyDataSetChanged()
            })

        addDisposable(disposable)
    }

    // Retries I/O errors with a 500 ms delay; other errors are passed on.
    private fun retryWithDelay(it: Flowable<Throwable>): Publisher<Long> {
        // Each timer emission resubscribes to the upstream request, and an error returned here
        // ends the retries and reaches the error handler. E900 is never retried, even when it
        // arrives as an IOException.
        return it.flatMap { e ->
            if (e.message == "E900" || e !is IOException) Flowable.error<Long>(e)
            else Flowable.timer(500L, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Disposes only while still active; the field is kept, so a repeated call does nothing.
     */
    private fun cancelBookshelfRequest() {
        bookshelfDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    private fun cancelUserBookshelvesRequest() {
        userBookshelvesDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * clear disposes the collected subscriptions but leaves the composite usable for later calls;
     * the two tracked requests are then cancelled.
     */
    fun dispose() {
        disposables.clear()
        cancelBookshelfRequest()
        cancelUserBookshelvesRequest()
    }

    /**
     * Appends a Book flagged isPadding and notifies the adapter of just that last position.
     */
    private fun addPaddingBook(recyclerView: RecyclerView) {
        bookshelfFragment.books.add(Book().apply {
            isPadding = true
        })
        recyclerView.adapter?.notifyItemInserted(bookshelfFragment.books.size - 1)
    }

    /**
     * Subscribes to removeUnreadableBooks without handling its outcome; the subscription is kept
     * only so that dispose can cancel it.
     */
    fun loadBookshelfSummary() {
        addDisposable(getBookshelfUseCase.removeUnreadableBooks())
    }
}
