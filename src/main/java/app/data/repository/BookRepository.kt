package app.data.repository

import android.content.Context
import app.bookshelf.FilterPreferences
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * The user's bookshelves: kept on the server (remoteRepository) and copied into the local
 * database (localRepository), from which the bookshelf is shown when there is no connection.
 */
class BookRepository(
    val context: Context,
    val localRepository: app.book.storage.BookshelfRepository,
    val remoteRepository: app.data.remote.BookshelfRepository
) {
    /**
     * Copies the server's shelves, and the books on each of them page by page, into the local
     * tables. The local writes run on the io scheduler, since the answers arrive on the main
     * thread.
     */
    fun sync(): Completable =
        remoteRepository.fetchBookshelves()
            .firstOrError()
            .observeOn(Schedulers.io())
            .flatMapCompletable { shelves ->
                localRepository.saveBookshelves(shelves)
                    .andThen(Observable.fromIterable(shelves).concatMapCompletable { syncBooks(it.bookshelfId ?: "", 0) })
            }

    private fun syncBooks(bookshelfId: String, offset: Int): Completable =
        remoteRepository.fetchBookshelfBooks(
            offset, PAGE_SIZE, bookshelfId, FilterPreferences.SortOrder.PURCHASED, FilterPreferences.SortDirection.DESC
        )
            .firstOrError()
            .observeOn(Schedulers.io())
            .flatMapCompletable { (books, total) ->
                // shelf "0" holds every book: its total is the one that offline paging reads
                if (bookshelfId == "0") localRepository.saveLimitedCount(total)
                val next = offset + books.size
                localRepository.saveBooks(bookshelfId, books)
                    .andThen(if (books.isNotEmpty() && next < total) syncBooks(bookshelfId, next) else Completable.complete())
            }

    private companion object {
        const val PAGE_SIZE = 100
    }
}
