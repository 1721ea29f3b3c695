/*
 * Wraps BookshelfManager calls in RxJava streams and hands their results to callbacks on the
 * Android main thread. The batch methods split ID lists into groups of 30 and send at most five
 * groups per call, one request after another. Each returns a resume index that the caller passes
 * back as the next start position, where ERROR_POS means nothing is left. The page loaders wrap
 * fetched books as adapter items and keep the checked state of matching earlier items; each stores
 * its subscription in bookDisposable or bookshelfDisposable and disposes the earlier one first.
 * Other subscriptions collect in a CompositeDisposable cleared by disposeAll, and errors whose
 * message is E900 send the view back when it implements ActivityEvents.
 */
package bookshelf.presenter

import app.bookshelf.ActivityEvents
import app.bookshelf.FilterPreferences
import app.bookshelf3.BookshelfManager
import app.dialog2.BaseDialogFragment
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.Bookshelf
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The dialog is used only as the target of the E900 back navigation; every network call goes
 * through the BookshelfManager.
 */
class BookshelfBooksPresenter(
    dialogFragment: BaseDialogFragment<*>,
    getBookshelfUseCase: BookshelfManager
) {
    /**
     * Subscription of the latest loadBookshelfPage or reloadSortedPage request; each of those
     * calls disposes the old one before assigning, and disposeAll disposes it too.
     */
    private var bookshelfDisposable: Disposable? = null
    /**
     * Subscription of the latest loadSortedPage or loadOwnedBookshelfPage request; each of those
     * disposes the previous one before assigning, so an older page never reaches its callback.
     * loadBookshelfPage and reloadSortedPage also dispose it.
     */
    private var bookDisposable: Disposable? = null
    /**
     * Holds the one-shot subscriptions of batch edits, merges and item parsing; clear disposes
     * them but leaves the composite open, so later additions are still tracked.
     */
    private val disposables = CompositeDisposable()
    private val view: BaseDialogFragment<*> = dialogFragment
    private val bookshelfUseCase: BookshelfManager = getBookshelfUseCase

    /**
     * Error path of loadSortedPage. An E900 message triggers back navigation instead of failure;
     * if the view does not implement ActivityEvents, the error ends after being printed.
     */
    private fun onSortedLoadError(e: Throwable, failure: ((Throwable) -> Unit)? = null) {
        e.printStackTrace()
        if (e.message == "E900") {
            (view as? ActivityEvents)?.onBackPressed2()
        } else {
            failure?.invoke(e)
        }
    }

    // Retries I/O errors after a fixed delay of 500 ms; other errors are passed on
    private fun delayBeforeRetry(
            error: Throwable
    ): Publisher<Long> {
        // E900 is checked first, so even an IOException with that message is not retried. There is
        // no retry limit: a lasting I/O failure keeps retrying every 500 ms until the subscription
        // is disposed.
        if (error.message == "E900" || error !is IOException) {
            return Flowable.error(error)
        }
        // The timer's single emission tells retryWhen to resubscribe, which repeats the whole
        // upstream request from the start.
        return Flowable.timer(500L, TimeUnit.MILLISECONDS)
    }

    /**
     * ユーザー本棚取得
     */
    fun loadBookshelves(
            success: (bookshelves: List<Bookshelf>) -> Unit,
            failure: ((Throwable) -> Unit)? = null
    ) {
        // Delivers the shelves on the main thread; the subscription joins the composite so
        // disposeAll cancels it.
        val disposable = bookshelfUseCase.getUserBookshelves()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bookshelves -> success(bookshelves) }, { e -> onBookshelfListError(e, failure) })
        addDisposable(disposable)
    }

    /**
     * Same E900 routing as the other handlers, passing the Throwable itself to failure.
     */
    private fun onBookshelfListError(e: Throwable, failure: ((Throwable) -> Unit)?) {
        e.printStackTrace()
        if (e.message == "E900") {
            (view as? ActivityEvents)?.onBackPressed2()
        } else {
            failure?.invoke(e)
        }
    }

    /**
     * 本棚追加
     */
    fun addBooksToBookshelf(
            bookshelfIDTo: String,
            startPos: Int,
            bookIDs: List<String>,
            success: (result: RangeResult) -> Unit,
            failure: ((message: String?) -> Unit)?
    ) {
        // Indices from startPos up to bookIDs.size are grouped 30 at a time, and only the first
        // five groups (150 IDs) are sent, as moveBooksToBookshelf calls in order. Example: 200 IDs
        // from 0 send 0..149 and return lastPos 150; calling again with 150 sends 150..199 and
        // returns ERROR_POS. A startPos equal to the size sends nothing and returns ERROR_POS with
        // no IDs; a startPos above the size makes range throw before any request.
        val disposable = Observable.range(startPos, bookIDs.size - startPos)
            .buffer(30)
            .map { tryNums -> toBookIdRange(bookIDs, tryNums) }
            .take(5L)
            .concatMapSingle { rangeResult -> fetchBookshelfBooks(bookshelfIDTo, rangeResult) }
            .toList()
            .map { results -> mergeRangeResults(results) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result -> success(result) }, { e -> onRangeAddError(e, failure) })
        addDisposable(disposable)
    }

    /**
     * Receives the error of the first failing group, which stops the later groups; success is not
     * called for the groups already sent, and only the message string reaches failure.
     */
    private fun onRangeAddError(error: Throwable, failure: ((message: String?) -> Unit)?) {
        error.printStackTrace()
        if (error.message == "E900") {
            (view as? ActivityEvents)?.onBackPressed2()
        } else {
            failure?.invoke(error.message)
        }
    }

    /**
     * lastPos is the last group's resume index, but becomes ERROR_POS when any group reported it
     * (the group holding the list's end was sent) or when no group was sent.
     */
    private fun mergeRangeResults(results: MutableList<RangeResult>): RangeResult {
        val lastPos = results.map { result -> result.lastPos }.let { lastPos ->
            if (lastPos.indexOf(BookshelfBooksPresenter.ERROR_POS) == -1) {
                lastPos.lastOrNull() ?: BookshelfBooksPresenter.ERROR_POS
            } else {
                BookshelfBooksPresenter.ERROR_POS
            }
        }
        // IDs of all groups are concatenated in sending order, so the caller sees exactly which
        // IDs went out.
        val calledBookIDs = results.map { result -> result.calledBoolIDs }.flatten()
        return RangeResult(lastPos, calledBookIDs)
    }

    /**
     * Sends one group and swaps the server reply for the group's own RangeResult, so the merge
     * works from the IDs and resume index rather than the response.
     */
    private fun fetchBookshelfBooks(
            bookshelfIDTo: String,
            rangeResult: RangeResult
    ): SingleSource<RangeResult>? {
        return bookshelfUseCase.moveBooksToBookshelf(bookshelfIDTo, rangeResult.calledBoolIDs)
            .map { results -> rangeResult }
    }

    /**
     * Turns one group of consecutive indices into its IDs and the index where the next call should
     * start. buffer(30) only emits a group of one as the last group, whose next index would equal
     * bookIDs.size, so ERROR_POS is the same outcome. Example: with 45 IDs, group 0..29 gives next
     * index 30, and group 30..44 gives 45, which is not below 45, so ERROR_POS.
     */
    private fun toBookIdRange(bookIDs: List<String>, tryNums: List<Int>): RangeResult {
        val first = if (tryNums.isNotEmpty()) {
            if (tryNums.size <= 1) {
                listOf(bookIDs[tryNums.first()])
            } else {
                bookIDs.subList(tryNums.first(), tryNums.last() + 1)
            }
        } else {
            emptyList<String>()
        }
        val second: Int = if (tryNums.isEmpty()) {
            0
        } else if (tryNums.size <= 1) {
            ERROR_POS
        } else {
            tryNums.last() + 1
        }
        // ERROR_POS here marks that this group reached the end of the list.
        val lastPos = if (second < bookIDs.size) {
            second
        } else {
            ERROR_POS
        }
        return RangeResult(lastPos, first)
    }

    /**
     * 本棚置換
     */
    fun replaceBookshelfBooks(
            bookshelfID: String,
            addStartPos: Int,
            addBooksIDs: List<String>,
            deleteStartPos: Int,
            deleteBookIDs: List<String>,
            success: (ReplaceResult) -> Unit,
            failure: ((message: String?) -> Unit)?
    ) {
        // Add side: the same 30-ID grouping as toBookIdRange, capped at five groups, each paired
        // with its resume index. An empty list or a negative addStartPos, such as ERROR_POS from
        // an earlier result, turns the side into a single empty group marked finished.
        val addObservable: Single<List<Pair<List<String>, Int>>> =
            if (addBooksIDs.isNotEmpty() && addStartPos >= 0) {
                Observable.range(
                    addStartPos,
                    addBooksIDs.size - addStartPos
                ).buffer(30).map { tryNums ->
                    val first = if (tryNums.isNotEmpty()) {
                        if (tryNums.size <= 1) {
                            listOf(addBooksIDs[tryNums.first()])
                        } else {
                            addBooksIDs.subList(tryNums.first(), tryNums.last() + 1)
                        }
                    } else {
                        emptyList<String>()
                    }
                    val second: Int = if (tryNums.isEmpty()) {
                        0
                    } else if (tryNums.size <= 1) {
                        ERROR_POS
                    } else {
                        tryNums.last() + 1
                    }
                    val lastPos = if (second < addBooksIDs.size) {
                        second
                    } else {
                        ERROR_POS
                    }
                    Pair(first, lastPos)
                }.take(5L).toList()
            } else {
                //削除のみの場合
                Single.just(listOf(Pair(emptyList<String>(), ERROR_POS)))
            }
        // Delete side, grouped the same way from deleteStartPos, with the same fallback to a
        // single finished empty group.
        val deleteObservable: Single<List<Pair<List<String>, Int>>> =
            if (deleteBookIDs.isNotEmpty() && deleteStartPos >= 0) {
                Observable.range(
                    deleteStartPos,
                    deleteBookIDs.size - deleteStartPos
                ).buffer(30).map { tryNums ->
                    val first = if (tryNums.isNotEmpty()) {
                        if (tryNums.size <= 1) {
                            listOf(deleteBookIDs[tryNums.first()])
                        } else {
                            deleteBookIDs.subList(tryNums.first(), tryNums.last() + 1)
                        }
                    } else {
                        emptyList<String>()
                    }
                    val second: Int = if (tryNums.isEmpty()) {
                        0
                    } else if (tryNums.size <= 1) {
                        ERROR_POS
                    } else {
                        tryNums.last() + 1
                    }
                    val lastPos = if (second < deleteBookIDs.size) {
                        second
                    } else {
                        ERROR_POS
                    }
                    Pair(first, lastPos)
                }.take(5L).toList()
            } else {
                //追加のみの場合
                Single.just(listOf(Pair(emptyList<String>(), ERROR_POS)))
            }
        // Groups are paired by index; the shorter side is padded with ReplaceResult defaults, an
        // empty ID list and -1, so it counts as finished. Example: 40 adds and no deletes give
        // pairs (add 0..29 resume 30, delete empty -1) and (add 30..39 resume -1, delete default
        // -1). Work runs on Schedulers.io and results arrive on the main thread.
        val disposable =
            Single.zip(addObservable, deleteObservable) { addList, deleteList ->
                val loopTimes = if (addList.size > deleteList.size) addList.size else deleteList.size
                val replaceResults = mutableListOf<ReplaceResult>()
                for (i in 0 until loopTimes) {
                    val replaceBookResult = ReplaceResult()
                    if (i < addList.size) {
                        replaceBookResult.addLastPos = addList[i].second
                        replaceBookResult.addCalledBookIDs = addList[i].first
                    }
                    if (i < deleteList.size) {
                        replaceBookResult.deleteLastPos = deleteList[i].second
                        replaceBookResult.deleteCalledBookIDs = deleteList[i].first
                    }
                    replaceResults.add(replaceBookResult)
                }
                replaceResults
            }
                .flatMapObservable { replaceResults ->
                    Observable.range(0, replaceResults.size)
                        .concatMap { replaceBookResultPos ->
                            val replaceResult = replaceResults[replaceBookResultPos]
                            // One updateBookshelfBooks call per pair, run in order through
                            // concatMap and carrying that pair's add and delete IDs together; the
                            // reply is replaced by the pair's ReplaceResult.
                            bookshelfUseCase
                                .updateBookshelfBooks(
                                    bookshelfID,
                                    replaceResult.addCalledBookIDs,
                                    replaceResult.deleteCalledBookIDs
                                )
                                .flatMapObservable {
                                    Observable.just(replaceResult)
                                }
                        }
                }
                .toList()
                .map { results -> mergeReplaceResults(results) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { replaceBookResult -> success(replaceBookResult) },
                    { e -> onReplaceError(e, failure) }
                )
        addDisposable(disposable)
    }

    /**
     * A failed update stops the remaining pairs, and success is not called for pairs already sent;
     * only the message reaches failure.
     */
    private fun onReplaceError(error: Throwable, failure: ((message: String?) -> Unit)?) {
        error.printStackTrace()
        if (error.message == "E900") {
            (view as? ActivityEvents)?.onBackPressed2()
        } else {
            failure?.invoke(error.message)
        }
    }

    /**
     * Each side is merged by the rule of mergeRangeResults: ERROR_POS if any pair carried it or
     * there were none, else the last pair's resume index. In the 40-add example the add positions
     * 30 and -1 give -1, so the add side is done.
     */
    private fun mergeReplaceResults(results: MutableList<ReplaceResult>): ReplaceResult {
        val addResults = results
            .map { replaceBookResult -> replaceBookResult.addLastPos }
            .let { addResults ->
                if (addResults.indexOf(BookshelfBooksPresenter.ERROR_POS) == -1) {
                    addResults.lastOrNull() ?: BookshelfBooksPresenter.ERROR_POS
                } else {
                    BookshelfBooksPresenter.ERROR_POS
                }
            }
        val deleteResults = results
            .map { replaceBookResult -> replaceBookResult.deleteLastPos }
            .let { deleteResults ->
                if (deleteResults.indexOf(BookshelfBooksPresenter.ERROR_POS) == -1) {
                    deleteResults.lastOrNull() ?: BookshelfBooksPresenter.ERROR_POS
                } else {
                    BookshelfBooksPresenter.ERROR_POS
                }
            }
        // IDs are concatenated in pair order; padded pairs add nothing because their lists are
        // empty.
        val addBookIDs = results.map { replaceBookResult -> replaceBookResult.addCalledBookIDs }
            .flatten()
        val deleteBookIDs =
            results.map { replaceBookResult -> replaceBookResult.deleteCalledBookIDs }
                .flatten()
        return ReplaceResult().also { replaceBookResult ->
            replaceBookResult.addLastPos = addResults
            replaceBookResult.deleteLastPos = deleteResults
            replaceBookResult.addCalledBookIDs = addBookIDs
            replaceBookResult.deleteCalledBookIDs = deleteBookIDs
        }
    }

    /**
     * Same grouping and five-group cap as addBooksToBookshelf, but each group goes to
     * deleteDustBooks through fetchRangeBooks, one after another.
     */
    fun addBooksInRange(
            bookIDs: List<String>,
            startPos: Int,
            success: (result: RangeResult) -> Unit,
            failure: ((message: String?) -> Unit)?
    ) {
        val disposable = Observable.range(startPos, bookIDs.size - startPos)
            .buffer(30)
            .map { tryNums ->
                val first = if (tryNums.isNotEmpty()) {
                    if (tryNums.size <= 1) {
                        listOf(bookIDs[tryNums.first()])
                    } else {
                        bookIDs.subList(tryNums.first(), tryNums.last() + 1)
                    }
                } else {
                    emptyList<String>()
                }
                val second: Int = if (tryNums.isEmpty()) {
                    0
                } else if (tryNums.size <= 1) {
                    ERROR_POS
                } else {
                    tryNums.last() + 1
                }
                val lastPos = if (second < bookIDs.size) {
                    second
                } else {
                    ERROR_POS
                }
                RangeResult(lastPos, first)
            }
            .take(5L)
            .concatMapSingle { rangeResult -> fetchRangeBooks(rangeResult) }
            .toList()
            .map { results -> mergeRangeResultList(results) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result -> success(result) }, { e -> onRangeSearchError(e, failure) })
        addDisposable(disposable)
    }

    /**
     * Same E900 routing as the other handlers, but without printing the stack trace; only the
     * message reaches failure.
     */
    private fun onRangeSearchError(e: Throwable, failure: ((message: String?) -> Unit)?) {
        if (e.message == "E900") {
            (view as? ActivityEvents)?.onBackPressed2()
        } else {
            failure?.invoke(e.message)
        }
    }

    /**
     * Swaps the deleteDustBooks reply for the group's RangeResult so the merge sees the IDs and
     * resume index.
     */
    private fun fetchRangeBooks(rangeResult: RangeResult): SingleSource<RangeResult>? {
        return bookshelfUseCase.deleteDustBooks(rangeResult.calledBoolIDs).map { results -> rangeResult }
    }

    /**
     * Same rule as mergeRangeResults: ERROR_POS if any group reached the end or nothing was sent,
     * else the last resume index, with all IDs concatenated.
     */
    private fun mergeRangeResultList(results: MutableList<RangeResult>): RangeResult {
        val lastPos = results.map { result -> result.lastPos }.let { lastPos ->
            if (lastPos.indexOf(BookshelfBooksPresenter.ERROR_POS) == -1) {
                lastPos.lastOrNull() ?: BookshelfBooksPresenter.ERROR_POS
            } else {
                BookshelfBooksPresenter.ERROR_POS
            }
        }
        val calledBookIDs = results.map { result -> result.calledBoolIDs }.flatten()
        return RangeResult(lastPos, calledBookIDs)
    }

    /**
     * Runs on Schedulers.io and changes prevItems in place: each new item replaces the earlier
     * item with the same bookId at its index, otherwise it is appended. The result is then
     * deduplicated by bookId on the main thread, keeping the first occurrence. Any error yields an
     * empty list through success, since there is no failure callback.
     */
    fun mergeItems(
            prevItems: MutableList<app.bookshelf2.BookshelfAdapter.BookItem>,
            newItems: List<app.bookshelf2.BookshelfAdapter.BookItem>,
            success: (items: List<app.bookshelf2.BookshelfAdapter.BookItem>) -> Unit
    ) {
        val disposable = Observable.just(newItems)
            .map {
                // Index lookup uses this snapshot taken before any append, so a bookId that
                // appears twice in newItems is appended twice and left for the dedupe below.
                val currentBookIDs = prevItems.map { item -> item.book.bookId }
                newItems.forEach { item ->
                    val oldItem = prevItems.find { oldItem ->
                        oldItem.book.bookId == item.book.bookId
                    }
                    if (oldItem != null) {
                        val index = currentBookIDs.indexOf(oldItem.book.bookId)
                        if (index != -1) {
                            // Replacing at the snapshot index lines up with prevItems because
                            // appends only add after the snapshot's range.
                            prevItems[index] = item
                        } else {
                            prevItems.add(item)
                        }
                    } else {
                        prevItems.add(item)
                    }
                }
                prevItems
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                val distinct = mutableSetOf<String?>()
                val deduped = mutableListOf<app.bookshelf2.BookshelfAdapter.BookItem>()

                list.forEach {
                    // Keeps an item only when its bookId was not seen before; a null bookId is
                    // also kept once, since the set accepts null.
                    if (distinct.add(it.book.bookId)) deduped.add(it)
                }

                success(deduped)
            }, { e ->
                e.printStackTrace()
                success(emptyList())
            })
        addDisposable(disposable)
    }

    /**
     * Disposes every subscription in the composite and the one in bookshelfDisposable; the
     * composite stays usable afterwards because it is cleared, not disposed.
     */
    fun disposeAll() {
        disposables.clear()
        disposeBookshelfDisposable()
    }

    /**
     * Parses both comma-separated ID strings into items, the selected ones checked and the others
     * unchecked, and hands them over together; an error yields two empty lists through success.
     */
    fun diffBookshelfBooks(
            selectBookIds: String?,
            unSelectBookIds: String?,
            success: (
                    selectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>,
                    unSelectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>
            ) -> Unit
    ) {
        val disposable = Observable.zip(
            toItemBooks(selectBookIds, true),
            toItemBooks(unSelectBookIds, false)
        ) { selectBookItems, unSelectBookItems ->
            this@BookshelfBooksPresenter.zipSelectResults(selectBookItems, unSelectBookItems)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ selectResults -> success(selectResults.selectBookItems, selectResults.unSelectBookItems) }, { e -> onItemDiffError(e, success) })
        addDisposable(disposable)
    }

    private fun onItemDiffError(
            error: Throwable?,
            success: (
                    selectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>,
                    unSelectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>
            ) -> Unit
    ) {
        error?.printStackTrace()
        success(emptyList(), emptyList())
    }

    private fun zipSelectResults(
            selectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>,
            unSelectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>
    ): SelectResult {
        return SelectResult(selectBookItems, unSelectBookItems)
    }

    /**
     * Null or empty input gives an empty list. Otherwise each comma-separated part, untrimmed,
     * becomes an item whose Book has only bookId set. Example: "a,b" with defCheck true gives two
     * checked items with IDs a and b.
     */
    private fun toItemBooks(
            bookIDsStr: String?,
            defCheck: Boolean
    ): Observable<List<app.bookshelf2.BookshelfAdapter.BookItem>> {
        return if (!bookIDsStr.isNullOrEmpty()) {
            Observable.just(bookIDsStr).map { bookIds: String ->
                bookIds.split(",").map { id ->
                    app.bookshelf2.BookshelfAdapter.BookItem(
                        Book().also { book ->
                            book.bookId = id
                        },
                        defCheck
                    )
                }
            }
        } else {
            Observable.just(emptyList<app.bookshelf2.BookshelfAdapter.BookItem>())
        }
    }

    /**
     * Single-list form of toItemBooks; errors yield an empty list through success.
     */
    fun loadItemBooks(
            bookIds: String?,
            defCheck: Boolean,
            success: (books: List<app.bookshelf2.BookshelfAdapter.BookItem>) -> Unit
    ) {
        val disposable = toItemBooks(bookIds, defCheck)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ books -> success(books) }, { e -> onItemBooksError(e, success) })
        addDisposable(disposable)
    }

    private fun onItemBooksError(
            error: kotlin.Throwable,
            success: (books: List<app.bookshelf2.BookshelfAdapter.BookItem>) -> Unit
    ) {
        error.printStackTrace()
        success(emptyList())
    }

    /**
     * A count of zero or less returns without calling success or failure. Otherwise the previous
     * request in bookDisposable is cancelled and count books from pos are fetched. Each book keeps
     * the isChecked value of the earlier item with the same bookId, or is unchecked. Errors are
     * retried through delayBeforeRetry.
     */
    fun loadSortedPage(
            count: Int,
            pos: Int,
            sortKey: FilterPreferences.SortOrder,
            orderKey: FilterPreferences.SortDirection,
            prevItems: List<app.bookshelf2.BookshelfAdapter.BookItem>,
            success: (
                    items: List<app.bookshelf2.BookshelfAdapter.BookItem>,
                    allMyBookshelfBooks: List<jp.qualalia.spica.nextviewer.api.response.Book>,
                    resultCount: Int
            ) -> Unit,
            failure: ((error: Throwable) -> Unit)? = null
    ) {
        if (count <= 0) {
            return
        }
        disposeBookDisposable()
        // p.first is the fetched book list, given both as adapter items and as the second callback
        // argument; p.second is passed on as resultCount.
        bookDisposable = bookshelfUseCase.retrieveBooks(count, pos, sortKey, orderKey)
            .map { p ->
                Triple<List<app.bookshelf2.BookshelfAdapter.BookItem>, List<Book>, Int>(
                    p.first.map { book ->
                        val itemCheck = prevItems.find { item -> item.book.bookId == book.bookId }?.isChecked
                        app.bookshelf2.BookshelfAdapter.BookItem(book, itemCheck ?: false)
                    },
                    p.first,
                    p.second
                )
            }
            .retryWhen { errors -> errors.flatMap(Function<Throwable, Publisher<Long>> { delayBeforeRetry(it) }) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ triple -> success(triple.first, triple.second, triple.third) }, { e -> onSortedLoadError(e, failure) })
    }

    /**
     * Fetches the page from shelf "0". For any other getBookshelfID it also fetches the same page
     * of that shelf, checks a book found there, and passes that shelf's books to success as
     * allMyBookshelfBooks; with shelf "0" that list is empty. No retry is applied; errors go to
     * onGetBookshelfError.
     */
    fun loadBookshelfPage(
            count: Int,
            pos: Int,
            getBookshelfID: String,
            sortKey: FilterPreferences.SortOrder,
            orderKey: FilterPreferences.SortDirection,
            prevItems: List<app.bookshelf2.BookshelfAdapter.BookItem>,
            success: (
                    items: List<app.bookshelf2.BookshelfAdapter.BookItem>,
                    allMyBookshelfBooks: List<jp.qualalia.spica.nextviewer.api.response.Book>,
                    resultCount: Int
            ) -> Unit,
            failure: ((error: Throwable) -> Unit)? = null
    ) {
        // Cancels both kinds of page request so neither delivers after this one starts.
        disposeBookshelfDisposable()
        disposeBookDisposable()
        bookshelfDisposable = bookshelfUseCase.retrieveBookshelfBooks(count, pos, "0", sortKey, orderKey)
            .flatMap { p ->
                if (getBookshelfID == "0") {
                    Single.just(
                        PageResult(
                            p.first.map { book ->
                                val itemCheck = prevItems.find { item -> item.book.bookId == book.bookId }?.isChecked
                                app.bookshelf2.BookshelfAdapter.BookItem(book, itemCheck ?: false)
                            },
                            p.first,
                            emptyList(),
                            p.second
                        )
                    )
                } else {
                    bookshelfUseCase.retrieveBookshelfBooks(
                        count,
                        pos,
                        getBookshelfID,
                        sortKey,
                        orderKey
                    ).map { bookshelfBooks ->
                        PageResult(
                            p.first.map { book ->
                                val itemCheck = prevItems.find { item -> item.book.bookId == book.bookId }?.isChecked
                                // An earlier isChecked value, even false, wins over shelf
                                // membership; membership decides only for books not in prevItems.
                                app.bookshelf2.BookshelfAdapter.BookItem(book, itemCheck ?: bookshelfBooks.first.any { item -> item.bookId == book.bookId })
                            },
                            p.first,
                            bookshelfBooks.first,
                            p.second
                        )
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ pageResult -> success(pageResult.items, pageResult.usersBookshelfBooks, pageResult.count) }, { e -> onGetBookshelfError(e, failure) })
    }

    /**
     * Error path of loadBookshelfPage, with the same E900 routing and the Throwable passed to
     * failure.
     */
    private fun onGetBookshelfError(e: Throwable, failure: ((Throwable) -> Unit)? = null) {
        e.printStackTrace()
        if (e.message == "E900") {
            (view as? ActivityEvents)?.onBackPressed2()
        } else {
            failure?.invoke(e)
        }
    }

    /**
     * Like loadBookshelfPage, but guarded by count > 0, tracked in bookDisposable and retried
     * through delayBeforeRetry. A book counts as checked when currentUserBookshelfBooks or the
     * shelf page contains its bookId, unless an earlier item already fixes its state.
     */
    fun loadOwnedBookshelfPage(
            count: Int,
            pos: Int,
            bookshelfID: String,
            currentUserBookshelfBooks: List<Book>,
            sortKey: FilterPreferences.SortOrder,
            orderKey: FilterPreferences.SortDirection,
            prevItems: List<app.bookshelf2.BookshelfAdapter.BookItem>,
            success: (
                    items: List<app.bookshelf2.BookshelfAdapter.BookItem>,
                    allMyBookshelfBooks: List<Book>,
                    resultCount: Int
            ) -> Unit,
            failure: ((error: Throwable) -> Unit)? = null
    ) {
        if (count <= 0) {
            return
        }
        disposeBookDisposable()
        bookDisposable =
            bookshelfUseCase.retrieveBookshelfBooks(count, pos, "0", sortKey, orderKey)
                .flatMap { p ->
                    if (bookshelfID == "0") {
                        Single.just(
                            PageResult(
                                p.first.map { book ->
                                    val itemCheck =
                                        prevItems.find { item -> item.book.bookId == book.bookId }?.isChecked
                                    app.bookshelf2.BookshelfAdapter.BookItem(book, itemCheck ?: false)
                                },
                                p.first,
                                emptyList(),
                                p.second
                            )
                        )
                    } else {
                        bookshelfUseCase.retrieveBookshelfBooks(
                            count,
                            pos,
                            bookshelfID,
                            sortKey,
                            orderKey
                        )
                            .map { bookshelfIDs ->
                                PageResult(
                                    p.first.map { book ->
                                        val itemCheck =
                                            prevItems.find { item -> item.book.bookId == book.bookId }?.isChecked
                                        // The union is a fresh list, so currentUserBookshelfBooks
                                        // itself is not changed; only any is asked of it, so
                                        // duplicates between the two lists do not matter.
                                        val allMyBookshelfBooks =
                                            currentUserBookshelfBooks.toMutableList().also { books ->
                                                books.addAll(bookshelfIDs.first)
                                            }
                                        app.bookshelf2.BookshelfAdapter.BookItem(
                                            book,
                                            itemCheck
                                                ?: allMyBookshelfBooks.any { item -> item.bookId == book.bookId }
                                        )
                                    },
                                    p.first,
                                    bookshelfIDs.first,
                                    p.second
                                )
                            }
                    }
                }
                .retryWhen { errors -> errors.flatMap(Function<Throwable, Publisher<Long>> { delayBeforeRetry(it) }) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ pageResult -> success(pageResult.items, pageResult.usersBookshelfBooks, pageResult.count) }, { e -> onBookshelfPageError(e, failure) })
    }

    /**
     * Shared by loadOwnedBookshelfPage and reloadSortedPage.
     */
    private fun onBookshelfPageError(e: Throwable, failure: ((Throwable) -> Unit)? = null) {
        e.printStackTrace()
        if (e.message == "E900") {
            (view as? ActivityEvents)?.onBackPressed2()
        } else {
            failure?.invoke(e)
        }
    }

    /**
     * Like loadSortedPage, but without the count guard or retry. It disposes both page
     * subscriptions and stores the new one in bookshelfDisposable.
     */
    fun reloadSortedPage(
            count: Int,
            pos: Int,
            sortKey: FilterPreferences.SortOrder,
            orderKey: FilterPreferences.SortDirection,
            prevItems: List<app.bookshelf2.BookshelfAdapter.BookItem>,
            success: (
                    items: List<app.bookshelf2.BookshelfAdapter.BookItem>,
                    allMyBookshelfBooks: List<jp.qualalia.spica.nextviewer.api.response.Book>,
                    resultCount: Int
            ) -> Unit,
            failure: ((error: Throwable) -> Unit)? = null
    ) {
        disposeBookshelfDisposable()
        disposeBookDisposable()
        bookshelfDisposable = bookshelfUseCase.retrieveBooks(count, pos, sortKey, orderKey)
            .map { p ->
                Triple<List<app.bookshelf2.BookshelfAdapter.BookItem>, List<Book>, Int>(
                    p.first.map { book ->
                        val itemCheck = prevItems.find { item -> item.book.bookId == book.bookId }?.isChecked
                        app.bookshelf2.BookshelfAdapter.BookItem(book, itemCheck ?: false)
                    },
                    p.first,
                    p.second
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ triple -> success(triple.first, triple.second, triple.third) }, { e -> onBookshelfPageError(e, failure) })
    }

    /**
     * Carries the two parsed lists out of Observable.zip.
     */
    private class SelectResult(selectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>, unSelectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>) {
        val selectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>
        val unSelectBookItems: List<app.bookshelf2.BookshelfAdapter.BookItem>

        init {
            this.selectBookItems = selectBookItems
            this.unSelectBookItems = unSelectBookItems
        }
    }

    /**
     * Result of a bookshelf page load: adapter items, the books fetched from shelf "0", the
     * compared shelf's books (empty for shelf "0") and the result count.
     */
    private class PageResult(items: List<app.bookshelf2.BookshelfAdapter.BookItem>, myBookshelfBooks: List<Book>, usersBookshelfBooks: List<Book>, count: Int) {
        val items: List<app.bookshelf2.BookshelfAdapter.BookItem>
        val myBookshelfBooks: List<Book>
        val usersBookshelfBooks: List<Book>
        val count: Int

        init {
            this.items = items
            this.myBookshelfBooks = myBookshelfBooks
            this.usersBookshelfBooks = usersBookshelfBooks
            this.count = count
        }
    }

    /**
     * lastPos is the index to pass as the next start position, or ERROR_POS when no IDs remain;
     * calledBoolIDs are the IDs sent by the call.
     */
    class RangeResult(val lastPos: Int, val calledBoolIDs: List<String>)

    /**
     * The -1 defaults equal ERROR_POS, so a side with no group at a paired index reads as finished
     * during the merge.
     */
    class ReplaceResult {
        var addLastPos = -1
        var addCalledBookIDs: List<String> = emptyList()
        var deleteLastPos = -1
        var deleteCalledBookIDs: List<String> = emptyList()
        override fun toString(): String {
            return "ReplaceBookResult addLastPos:$addLastPos, addCalledBookIDs:$addCalledBookIDs, deleteLastPos:$deleteLastPos, deleteCalledBookIDs:$deleteCalledBookIDs"
        }
    }

    /**
     * Public, so callers can attach their own subscriptions for disposeAll to clear.
     */
    fun addDisposable(event: Disposable) {
        disposables.add(event)
    }

    /**
     * Does nothing when no request was started or it already ended; the reference is kept but
     * stays disposed.
     */
    fun disposeBookDisposable() {
        if (bookDisposable?.isDisposed == false) {
            bookDisposable?.dispose()
        }
    }

    private fun disposeBookshelfDisposable() {
        if (bookshelfDisposable?.isDisposed == false) {
            bookshelfDisposable?.dispose()
        }
    }

    companion object {
        /**
         * Returned as a resume position to mean the list has been sent to its end; it also equals
         * the ReplaceResult defaults.
         */
        private const val ERROR_POS = -1
    }
}
