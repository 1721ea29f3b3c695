/*
 * Bridges the Room database and app preferences to the API response types, turning shelf rows into
 * Bookshelf objects and Book2 rows into Book objects and back. Each database-backed operation runs
 * synchronously inside an RxJava create block, so it executes on whatever scheduler subscribes.
 * Shelf membership is kept on each book as a list of shelf id strings; saveBookshelves clears
 * these lists and saveBooks fills them in. Another group of operations emits NetworkErrorException
 * at once without touching any stored state.
 */
package app.book.storage

import android.accounts.NetworkErrorException
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import app.bookshelf.FilterPreferences
import app.config.AppPrefs
import io.reactivex.Completable
import io.reactivex.Single
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.Author
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.BookDetail
import jp.qualalia.spica.nextviewer.api.response.Bookshelf

class BookshelfRepository(private val database: AppDatabase, private val context: Context) {

    /**
     * Turns each shelf row into a Bookshelf, writing the numeric id as its decimal string; any
     * failure is printed and passed to onError.
     */
    fun getBookshelves(): Single<List<Bookshelf>> {
        return Single.create<List<Bookshelf>> { subscriber ->
            try {
                subscriber.onSuccess(database.bookshelfDao().getAll().map {
                    Bookshelf().apply {
                        bookshelfId = it.id.toString()
                        bookshelfName = it.name
                    }
                })
            } catch (e: Throwable) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }
    }


    /**
     * Emits NetworkErrorException as soon as it is subscribed, without reading the database.
     */
    fun failGetBooksPage(offset: Int, count: Int, sortKey: FilterPreferences.SortOrder, orderKey: FilterPreferences.SortDirection): Single<Pair<List<Book>, Int>> {
        return Single.error(NetworkErrorException())
    }

    /**
     * Loads the page first, then reads the count saved by saveLimitedCount, with 0 passed as the
     * default, and emits both as a pair. If loadBooks fails, the preference is never read and the
     * error passes straight through flatMap.
     */
    fun getBooksPage(offset: Int, count: Int, bookshelfID: String, sortKey: FilterPreferences.SortOrder, orderKey: FilterPreferences.SortDirection): Single<Pair<List<Book>, Int>> {
        return loadBooks(offset, count, bookshelfID, sortKey, orderKey).flatMap {
            val keyLimitedCount = AppPrefs.getInt2(context, "keyLimitedCount", 0)
            Single.create<Pair<List<Book>, Int>> { subscriber ->
                subscriber.onSuccess(it to keyLimitedCount)
            }
        }
    }

    /**
     * Picks one of eight DAO queries from the sort key and direction, and wraps the shelf id in
     * percent signs, so "12" is passed as "%12%". The purchase-date and release-date orders pass a
     * fixed 100 as the row limit, while the title and author orders pass count. Exceptions from
     * the query go to onError.
     */
    fun loadBooks(offset: Int, count: Int, bookshelfID: String, sortKey: FilterPreferences.SortOrder, orderKey: FilterPreferences.SortDirection): Single<List<Book>> {
        return Single.create<List<Book>> { subscriber ->
            try {
                subscriber.onSuccess((when (sortKey) {
                    FilterPreferences.SortOrder.PURCHASED -> when (orderKey) {
                        FilterPreferences.SortDirection.DESC -> database.bookDao().getByShelfPurchaseDateDesc("%${bookshelfID}%", offset, 100)
                        FilterPreferences.SortDirection.ASC -> database.bookDao().getByShelfPurchaseDateAsc("%${bookshelfID}%", offset, 100)
                    }
                    FilterPreferences.SortOrder.NEW_ARRIVAL -> when (orderKey) {
                        FilterPreferences.SortDirection.DESC -> database.bookDao().getByShelfReleaseDateDesc("%${bookshelfID}%", offset, 100)
                        FilterPreferences.SortDirection.ASC -> database.bookDao().getByShelfReleaseDateAsc("%${bookshelfID}%", offset, 100)
                    }
                    FilterPreferences.SortOrder.TITLE -> when (orderKey) {
                        FilterPreferences.SortDirection.DESC -> database.bookDao().getByShelfKanaDesc("%${bookshelfID}%", offset, count)
                        FilterPreferences.SortDirection.ASC -> database.bookDao().getByShelfKanaAsc("%${bookshelfID}%", offset, count)
                    }
                    FilterPreferences.SortOrder.ARTIST -> when (orderKey) {
                        FilterPreferences.SortDirection.DESC -> database.bookDao().getByShelfAuthorKanaDesc("%${bookshelfID}%", offset, count)
                        FilterPreferences.SortDirection.ASC -> database.bookDao().getByShelfAuthorKanaAsc("%${bookshelfID}%", offset, count)
                    }
                }).map {
                    toBook(it)
                })
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        }
    }

    /**
     * Splits on single spaces and makes one Author per piece: "A B" gives two authors. An empty
     * string gives one author with an empty name, and a double space adds an empty-named author
     * between its neighbours.
     */
    private fun parseAuthors(authorNames: String): Array<Author> {
        val authors = mutableListOf<Author>()
        authorNames.split(" ").forEach {
            val author = Author()
            author.authorName = it
            authors.add(author)
        }
        return authors.toTypedArray()
    }


    /**
     * Resets shelf membership before replacing the shelves: every stored book gets an empty shelf
     * id list and is written back, then all shelf rows are deleted and the given list is inserted.
     * Failures during the reset are only printed, so the new shelves are still written. A failed
     * insert calls onError, and the emitter then ignores the onComplete that follows.
     */
    fun saveBookshelves(bookshelves: List<Bookshelf>): Completable {
        return Completable.create { subscriber ->
            try {
                val books = database.bookDao().all.map { book ->
                    book.bookshelfIds = listOf()
                    book
                }

                // Errors writing the books are printed here so that the shelf table is still
                // cleared below.
                try {
                    if (books.isNotEmpty()) {
                        database.bookDao().insertAll(books)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // If reading the books above threw, this delete is skipped and the old shelf rows
                // stay in place before the insert.
                database.bookshelfDao().deleteAll()
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            // A missing id becomes 0 and a missing name an empty string. A non-numeric id throws
            // outside any try, and Completable.create passes that throw to onError.
            val shelfs = bookshelves.map {
                BookshelfEntity(it.bookshelfId?.toLong() ?: 0, it.bookshelfName ?: "")
            }

            try {
                database.bookshelfDao().insertAll(shelfs)
            } catch (e: Throwable) {
                subscriber.onError(e)
            }

            subscriber.onComplete()
        }
    }

    /**
     * Looks up the shelf first, using id -1 when bookshelfID is null. A non-numeric bookshelfID
     * throws before any book is written, and the throw reaches onError through Completable.create.
     */
    fun saveBooks(bookshelfID: String?, books: List<Book>): Completable {
        return Completable.create { subscriber ->
            val bookshelf = database.bookshelfDao().getById(bookshelfID?.toLong() ?: -1)
            // toEntities collects into a set, so books whose entities compare equal are written
            // once. A null id, name or thumbnail URL throws before the loop starts.
            for (book in toEntities(books.toMutableList())) {
                try {
                    val stored = database.bookDao().get(book.id)
                    // Add the bookshelf id to the stored ones (a new book has none yet), or drop it
                    // when the bookshelf is unknown
                    val ids = stored?.bookshelfIds.orEmpty().toMutableList()
                    // For a known shelf 7 with stored ids ["3"], the list becomes ["3", "7"], and
                    // an id already present is not added twice. For an unknown shelf id "7" with
                    // stored ["3", "7"], the list becomes ["3"].
                    if (bookshelf != null) {
                        if (ids.find { it == bookshelf.id.toString() } == null) {
                            ids.add(bookshelf.id.toString().trim())
                        }
                    } else {
                        ids.remove(bookshelfID?.trim() ?: "")
                    }
                    book.bookshelfIds = ids
                } catch (e: Throwable) {
                    // If reading the stored book failed, the book keeps only this shelf id when
                    // the shelf exists. Otherwise it keeps whatever shelf ids the converted entity
                    // already had.
                    e.printStackTrace()
                    if (bookshelf != null && !bookshelfID.isNullOrBlank()) {
                        book.bookshelfIds = listOf(bookshelfID.trim())
                    }
                }
                // Duplicates and empty strings are dropped, so ["7", "7", ""] is written as ["7"].
                book.bookshelfIds = book.bookshelfIds.distinct().filter { it.isNotEmpty() }
                // Inserts first and switches to an update when a constraint error shows the id
                // already exists. Any other error goes to onError, but the loop still goes on to
                // the remaining books.
                try {
                    database.bookDao().insert(book)
                } catch (e: SQLiteConstraintException) {
                    database.bookDao().update(book)
                } catch (e: Throwable) {
                    subscriber.onError(e)
                }
            }
            subscriber.onComplete()
        }
    }

    fun saveLimitedCount(count: Int) {
        AppPrefs.putInt(context, "keyLimitedCount", count)
    }

    fun deleteAllBooks(): Completable {
        return Completable.create { subscriber ->
            try {
                database.bookDao().deleteAll()
                subscriber.onComplete()
            } catch (e: Throwable) {
                subscriber.onError(e)
            }
        }
    }

    /**
     * Emits the same id list it was given once the delete succeeds.
     */
    fun deleteBooks(bookIds: List<Int>): Single<List<Int>> {
        return Single.create<List<Int>> { subscriber ->
            try {
                database.bookDao().deleteByIds(bookIds)
                subscriber.onSuccess(bookIds)
            } catch (e: Throwable) {
                subscriber.onError(e)
            }
        }
    }

    // The operations below always fail with NetworkErrorException
    fun addBooks(bookshelfID: String, bookIDs: List<String>): Single<String> {
        return Single.error(NetworkErrorException())
    }

    fun createBookshelf(bookshelfName: String): Single<Bookshelf> {
        return Single.error(NetworkErrorException())
    }

    fun syncBookshelves(): Completable {
        return Completable.error(NetworkErrorException())
    }

    fun removeBooks(bookshelfID: String, bookIDs: List<String>): Single<String> {
        return Single.error(NetworkErrorException())
    }

    fun requestDeleteBooks(bookIDs: List<String>): Completable {
        return Completable.error(NetworkErrorException())
    }

    fun updateBookshelf(bookshelf: Bookshelf): Single<Bookshelf> {
        return Single.error(NetworkErrorException())
    }

    fun deleteBookshelf(bookshelf: Bookshelf): Single<Bookshelf> {
        return Single.error(NetworkErrorException())
    }

    fun moveBooks(bookshelfIDTo: String, bookIDs: List<String>): Completable {
        return Completable.error(NetworkErrorException())
    }

    /**
     * The id becomes a string and the author string is split on spaces. Page and coma counts fill
     * separate BookDetail objects, and dates are formatted back to text, with null staying null.
     */
    private fun toBook(bookEntity: Book2): Book {
        return Book().apply {
            bookId = bookEntity.id.toString()
            bookName = bookEntity.name
            thumbnailLargeUrl = bookEntity.thumbnailUrl
            authors = parseAuthors(bookEntity.authorNames)
            _downloadable = bookEntity.isDownloadable
            _concatenateImages = bookEntity.isConcatenateImage
            _purchasable = bookEntity.isPurchasable
            page = BookDetail().apply {
                purchaseNumber = bookEntity.pagePurchasedNumber
                availableNumber = bookEntity.pageAvailableNumber
                completed = bookEntity.pageIsCompleted
            }
            coma = BookDetail().apply {
                purchaseNumber = bookEntity.comaPurchasedNumber
                availableNumber = bookEntity.comaAvailableNumber
                completed = bookEntity.comaIsCompleted
            }
            containsUnread = bookEntity.isUnread
            lastPurchase = DateTimeConverter.dateTimeToString(bookEntity.lastPurchasedDateTime)
            latestRelease = LocalDateConverter.dateToString(bookEntity.latestReleaseDate)
        }
    }

    /**
     * A null id, name or thumbnail URL throws through !!, and a non-numeric id throws
     * NumberFormatException. A missing kana, page, coma or unread flag defaults to an empty
     * string, 0 or false. Dates are parsed with the same patterns toBook formats with, so text
     * produced by toBook parses back.
     */
    private fun toEntities(books: List<Book>): Set<Book2> {
        val set = mutableSetOf<Book2>()
        books.forEach {
            set.add(Book2(
                    it.bookId!!.toInt(),
                    it.bookName!!,
                    it.bookKana ?: "",
                    it.thumbnailLargeUrl!!,
                    it.authorNames,
                    it.authorKanas,
                    it.downloadable,
                    it.purchasable,
                    it.concatenateImages,
                    it.page?.purchaseNumber ?: 0,
                    it.page?.availableNumber ?: 0,
                    it.page?.completed ?: false,
                    it.coma?.purchaseNumber ?: 0,
                    it.coma?.availableNumber ?: 0,
                    it.coma?.completed ?: false,
                    it.containsUnread ?: false,
                    DateTimeConverter.stringToDateTime(it.lastPurchase),
                    LocalDateConverter.stringToDate(it.latestRelease)
            ))
        }
        return set
    }
}
