package app.book.storage

import android.accounts.NetworkErrorException
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import app.bookshelf.FilterPreferences
import app.config.AppPrefs
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.Author
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.BookDetail
import jp.qualalia.spica.nextviewer.api.response.Bookshelf

class BookshelfRepository(private val database: AppDatabase, private val context: Context) {

    /**
     * Each stored shelf entity becomes a Bookshelf, with its numeric id turned into a string; an
     * empty table yields an empty list.
     */
    fun getBookshelves(): o3.o_2<List<Bookshelf>> {
        return o3.o_2.c<List<Bookshelf>> { subscriber ->
            try {
                subscriber.c(database.storyDao().getAll().map {
                    Bookshelf().apply {
                        bookshelfId = it.id.toString()
                        bookshelfName = it.name
                    }
                })
            } catch (e: Throwable) {
                e.printStackTrace()
                subscriber.a(e)
            }
        }
    }


    /**
     * Returns the error without reading any of its arguments.
     */
    fun failGetBooksPage(offset: Int, count: Int, sortKey: FilterPreferences.SortOrder, orderKey: FilterPreferences.SortDirection): o3.o_2<Pair<List<Book>, Int>> {
        return o3.o_2.h(NetworkErrorException())
    }

    fun getBooksPage(offset: Int, count: Int, bookshelfID: String, sortKey: FilterPreferences.SortOrder, orderKey: FilterPreferences.SortDirection): o3.o_2<Pair<List<Book>, Int>> {
        return loadBooks(offset, count, bookshelfID, sortKey, orderKey).j {
            // Reads the same key that saveLimitedCount writes, and falls back to 0 if it was never
            // saved.
            val keyLimitedCount = AppPrefs.instance.getInt(context, "keyLimitedCount", 0)
            o3.o_2.c<Pair<List<Book>, Int>> { subscriber ->
                subscriber.c(it to keyLimitedCount)
            }
        }
    }

    fun loadBooks(offset: Int, count: Int, bookshelfID: String, sortKey: FilterPreferences.SortOrder, orderKey: FilterPreferences.SortDirection): o3.o_2<List<Book>> {
        return o3.o_2.c<List<Book>> { subscriber ->
            try {
                // The shelf id is passed with % on both sides, and the offset is forwarded
                // unchanged to the query for the chosen sort order.
                subscriber.c((when (sortKey) {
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
                subscriber.a(e)
            }
        }
    }

    /**
     * Splits on single spaces, so "A B" gives two authors. An empty string gives one author with
     * an empty name, and so do two spaces in a row.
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
     * Clears every book's shelf ids and deletes all shelves before inserting the new list.
     * Failures in this first phase are only printed, so the insert still runs.
     */
    fun saveBookshelves(bookshelves: List<Bookshelf>): o3.a_2 {
        return o3.a_2.d { subscriber ->
            try {
                val books = database.bookDao().getAll().map { book ->
                    book.bookshelfIds = listOf()
                    book
                }

                try {
                    if (books.isNotEmpty()) {
                        database.bookDao().insertAll(books)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                database.storyDao().deleteAll()
            } catch (e: Throwable) {
                e.printStackTrace()
            }

            val shelfs = bookshelves.map {
                // A missing id is stored as 0 and a missing name as "".
                BookshelfEntity(it.bookshelfId?.toLong() ?: 0, it.bookshelfName ?: "")
            }

            try {
                database.storyDao().insertAll(shelfs)
            } catch (e: Throwable) {
                subscriber.a(e)
            }

            subscriber.b()
        }
    }

    fun saveBooks(bookshelfID: String?, books: List<Book>): o3.a_2 {
        return o3.a_2.d { subscriber ->
            val bookshelf = database.storyDao().getById(bookshelfID?.toLong() ?: -1)
            // toEntities builds the whole set first. A missing id, name or thumbnail, or a
            // non-numeric id, throws here before any book is written.
            for (book in toEntities(books.toMutableList())) {
                try {
                    val stored = database.bookDao().get(book.id)
                    if (stored != null) {
                        // Add the bookshelf id to the stored ones, or drop it when the bookshelf is unknown
                        val ids = stored.bookshelfIds.toMutableList()
                        if (bookshelf != null) {
                            if (ids.find { it == bookshelf.id.toString() } == null) {
                                ids.add(bookshelf.id.toString().trim())
                            }
                        } else {
                            ids.remove(bookshelfID?.trim() ?: "")
                        }
                        book.bookshelfIds = ids
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // If the lookup failed, the book's shelf list becomes just the given id, but
                    // only when that shelf exists.
                    if (bookshelf != null && !bookshelfID.isNullOrBlank()) {
                        book.bookshelfIds = listOf(bookshelfID.trim())
                    }
                }
                // Duplicate and empty ids are dropped before the list is joined into one
                // comma-separated column.
                book.bookshelfIds = book.bookshelfIds.distinct().filter { it.isNotEmpty() }
                try {
                    database.bookDao().insert(book)
                } catch (e: SQLiteConstraintException) {
                    database.bookDao().update(book)
                } catch (e: Throwable) {
                    subscriber.a(e)
                }
            }
            subscriber.b()
        }
    }

    fun saveLimitedCount(count: Int) {
        AppPrefs.instance.putInt(context, "keyLimitedCount", count)
    }

    fun deleteAllBooks(): o3.a_2 {
        return o3.a_2.d { subscriber ->
            try {
                database.bookDao().deleteAll()
                subscriber.b()
            } catch (e: Throwable) {
                subscriber.a(e)
            }
        }
    }

    fun deleteBooks(bookIds: List<Int>): o3.o_2<List<Int>> {
        return o3.o_2.c<List<Int>> { subscriber ->
            try {
                database.bookDao().deleteByIds(bookIds)
                // Emits the requested ids, not the rows actually removed.
                subscriber.c(bookIds)
            } catch (e: Throwable) {
                subscriber.a(e)
            }
        }
    }

    // The operations below always fail with NetworkErrorException
    fun addBooks(bookshelfID: String, bookIDs: List<String>): o3.o_2<String> {
        return o3.o_2.h(NetworkErrorException())
    }

    fun createBookshelf(bookshelfName: String): o3.o_2<Bookshelf> {
        return o3.o_2.h(NetworkErrorException())
    }

    fun syncBookshelves(): o3.a_2 {
        return o3.a_2.g(NetworkErrorException())
    }

    fun removeBooks(bookshelfID: String, bookIDs: List<String>): o3.o_2<String> {
        return o3.o_2.h(NetworkErrorException())
    }

    fun requestDeleteBooks(bookIDs: List<String>): o3.a_2 {
        return o3.a_2.g(NetworkErrorException())
    }

    fun updateBookshelf(bookshelf: Bookshelf): o3.o_2<Bookshelf> {
        return o3.o_2.h(NetworkErrorException())
    }

    fun deleteBookshelf(bookshelf: Bookshelf): o3.o_2<Bookshelf> {
        return o3.o_2.h(NetworkErrorException())
    }

    fun moveBooks(bookshelfIDTo: String, bookIDs: List<String>): o3.a_2 {
        return o3.a_2.g(NetworkErrorException())
    }

    private fun toBook(bookEntity: BookEntity): Book {
        return Book().apply {
            bookId = bookEntity.id.toString()
            bookName = bookEntity.name
            thumbnailLargeUrl = bookEntity.thumbnailLargeUrl
            authors = parseAuthors(bookEntity.authorNames)
            _downloadable = bookEntity.downloadable
            _concatenateImages = bookEntity.concatenateImages
            _purchasable = bookEntity.purchasable
            page = BookDetail().apply {
                purchaseNumber = bookEntity.purchaseNumber
                availableNumber = bookEntity.availableNumber
                completed = bookEntity.completed
            }
            coma = BookDetail().apply {
                purchaseNumber = bookEntity.comaPurchaseNumber
                availableNumber = bookEntity.comaAvailableNumber
                completed = bookEntity.comaCompleted
            }
            containsUnread = bookEntity.containsUnread
            // Null dates stay null; otherwise they use the converters' string patterns.
            lastPurchase = DateTimeConverter.dateTimeToString(bookEntity.lastPurchase)
            latestRelease = LocalDateConverter.dateToString(bookEntity.latestRelease)
        }
    }

    /**
     * The Set drops any entity equal to one already added.
     */
    private fun toEntities(books: List<Book>): Set<BookEntity> {
        val set = mutableSetOf<BookEntity>()
        books.forEach {
            set.add(BookEntity(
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
