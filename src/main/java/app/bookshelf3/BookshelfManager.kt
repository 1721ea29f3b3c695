package app.bookshelf3

import app.bookshelf.FilterPreferences
import app.data.repository.BookRepository
import app.data.repository.ContentsFileRepository
import app.data.repository.HeaderFileRepository
import app.story2.BookshelfSupport
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.Bookshelf

/**
 * The bookshelf's jobs for the bookshelf screen and its dialogs. With a connection each one is a
 * call to the server (the remote repository of [bookRepository]); without one, the copy kept in
 * the local database answers the reads, and the changes, which need the server, fail.
 */
class BookshelfManager(
    private val bookRepository: BookRepository,
    private val headerFileRepository: HeaderFileRepository,
    private val contentsFileRepository: ContentsFileRepository
) {
    private val remote get() = bookRepository.remoteRepository
    private val local get() = bookRepository.localRepository

    private fun isOnline(): Boolean = BookshelfSupport.isAvailable(bookRepository.context)

    fun getUserBookshelves(): Single<List<Bookshelf>> =
        if (isOnline()) remote.fetchBookshelves().firstOrError()
        else local.getBookshelves().subscribeOn(Schedulers.io())

    /** A page of a shelf's books and the number of books the shelf holds. */
    fun retrieveBookshelfBooks(
        offset: Int,
        count: Int,
        bookshelfId: String,
        sortOrder: FilterPreferences.SortOrder,
        sortDirection: FilterPreferences.SortDirection
    ): Single<Pair<List<Book>, Int>> =
        if (isOnline()) remote.fetchBookshelfBooks(offset, count, bookshelfId, sortOrder, sortDirection).firstOrError()
        else local.getBooksPage(offset, count, bookshelfId, sortOrder, sortDirection).subscribeOn(Schedulers.io())

    /** A page of the dustbox and the number of books in it. */
    fun retrieveBooks(
        offset: Int,
        count: Int,
        sortOrder: FilterPreferences.SortOrder,
        sortDirection: FilterPreferences.SortDirection
    ): Single<Pair<List<Book>, Int>> =
        if (isOnline()) remote.fetchDustbox(offset, count, sortOrder, sortDirection).firstOrError()
        else local.failGetBooksPage(offset, count, sortOrder, sortDirection)

    fun addUserBookshelf(bookshelfName: String): Single<Bookshelf> =
        if (isOnline()) remote.addBookshelf(bookshelfName).firstOrError()
        else local.createBookshelf(bookshelfName)

    fun editUserBookshelf(bookshelf: Bookshelf): Single<Bookshelf> =
        if (isOnline()) remote.editBookshelf(bookshelf).firstOrError()
        else local.updateBookshelf(bookshelf)

    /** Deletes the given shelves, one after the other; answers the shelves deleted. */
    fun saveBookshelves(bookshelves: List<Bookshelf>): Single<List<Bookshelf>> =
        io.reactivex.Observable.fromIterable(bookshelves)
            .concatMapSingle { bookshelf ->
                if (isOnline()) remote.deleteBookshelf(bookshelf).firstOrError()
                else local.deleteBookshelf(bookshelf)
            }
            .toList()

    /** Empties the dustbox. */
    fun deleteAllBooks(): Completable =
        if (isOnline()) remote.emptyDustbox()
        else local.syncBookshelves()

    /** Moves books to a shelf ("-1": into the dustbox, "0": out of it); answers the shelf id. */
    fun moveBooksToBookshelf(bookshelfIdTo: String, bookIds: List<String>): Single<String> =
        (if (isOnline()) remote.moveDustboxBooks(bookshelfIdTo, bookIds)
        else local.moveBooks(bookshelfIdTo, bookIds))
            .toSingleDefault(bookshelfIdTo)

    /** Puts books on a shelf and takes others off it; answers the shelf id. */
    fun updateBookshelfBooks(bookshelfId: String, addBookIds: List<String>, deleteBookIds: List<String>): Single<String> {
        val add = when {
            addBookIds.isEmpty() -> Single.just(bookshelfId)
            isOnline() -> remote.addBooksToBookshelf(bookshelfId, addBookIds).firstOrError()
            else -> local.addBooks(bookshelfId, addBookIds)
        }
        return add.flatMap {
            when {
                deleteBookIds.isEmpty() -> Single.just(bookshelfId)
                isOnline() -> remote.removeBooksFromBookshelf(bookshelfId, deleteBookIds).firstOrError()
                else -> local.removeBooks(bookshelfId, deleteBookIds)
            }
        }
    }

    /** Deletes books from the dustbox for good; answers their ids. */
    fun deleteDustBooks(bookIds: List<String>): Single<List<String>> =
        (if (isOnline()) remote.deleteDustboxBooks(bookIds)
        else local.requestDeleteBooks(bookIds))
            .toSingleDefault(bookIds)

    /** Drops from the local copy the books that can no longer be read. */
    fun removeUnreadableBooks(): Disposable =
        remote.fetchUnreadableBookIds()
            .firstOrError()
            .observeOn(Schedulers.io())
            .flatMap { bookIds -> local.deleteBooks(bookIds) }
            .subscribe({ }, { error -> error.printStackTrace() })
}
