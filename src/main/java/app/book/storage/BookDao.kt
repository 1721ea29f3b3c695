/*
 * Defines the Room queries for the book table: single-row writes, bulk deletes, lookups by id and
 * paged reads of one bookshelf under eight sort orders. insertAll turns a list into per-row
 * updates or inserts by first asking countById whether each id exists.
 */
package app.book.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface BookDao {
    /**
     * With ABORT, a duplicate id throws instead of replacing the row, so insertAll checks
     * countById before choosing between this and update.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(book: Book2)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun update(book: Book2)

    @Query("DELETE FROM book")
    fun deleteAll()

    /**
     * Since id is the table's primary key, the count can only be 0 or 1, and insertAll reads it as
     * a yes-or-no test.
     */
    @Query("SELECT COUNT(*) FROM book WHERE id = (:bookId)")
    fun countById(bookId: Int): Int

    /**
     * Room runs the whole loop in one transaction, so if any insert or update throws, the writes
     * already made in this call are rolled back.
     */
    @Transaction
    fun insertAll(books: List<Book2>) { Helper.insertAll(this, books) }

    /** The body of insertAll, which the implementation runs inside its transaction. */
    object Helper {
        @JvmStatic
        fun insertAll(dao: BookDao, books: List<Book2>) = with(dao) {
            for (book in books) {
                if (countById(book.id) > 0) {
                    update(book)
                } else {
                    insert(book)
                }
            }
        }
    }

    @get:Query("SELECT * FROM book")
    val all: List<Book2>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM book WHERE id = (:bookId)")
    fun get(bookId: Int): Book2?

    @Query("DELETE FROM book WHERE id in (:ids)")
    fun deleteByIds(ids: List<Int>)

    /**
     * bookshelfID is used as the LIKE pattern exactly as given, so the caller must add any
     * wildcards. Paging skips offset rows and then takes count, so offset 20 with count 10 returns
     * rows 21 to 30 of the ordering.
     */
    @Query("SELECT * FROM book WHERE bookshelf_ids LIKE (:bookshelfID) " +
            "ORDER BY lastPurchasedDateTime DESC LIMIT (:count) OFFSET (:offset)")
    fun getByShelfPurchaseDateDesc(bookshelfID: String, offset: Int, count: Int): List<Book2>

    @Query("SELECT * FROM book WHERE bookshelf_ids LIKE (:bookshelfID) " +
            "ORDER BY lastPurchasedDateTime ASC LIMIT (:count) OFFSET (:offset)")
    fun getByShelfPurchaseDateAsc(bookshelfID: String, offset: Int, count: Int): List<Book2>

    @Query("SELECT * FROM book WHERE bookshelf_ids LIKE (:bookshelfID) " +
            "ORDER BY latestReleaseDate DESC LIMIT (:count) OFFSET (:offset)")
    fun getByShelfReleaseDateDesc(bookshelfID: String, offset: Int, count: Int): List<Book2>

    @Query("SELECT * FROM book WHERE bookshelf_ids LIKE (:bookshelfID) " +
            "ORDER BY latestReleaseDate ASC LIMIT (:count) OFFSET (:offset)")
    fun getByShelfReleaseDateAsc(bookshelfID: String, offset: Int, count: Int): List<Book2>

    @Query("SELECT * FROM book WHERE bookshelf_ids LIKE (:bookshelfID) " +
            "ORDER BY kana DESC LIMIT(:count) OFFSET(:offset)")
    fun getByShelfKanaDesc(bookshelfID: String, offset: Int, count: Int): List<Book2>

    @Query("SELECT * FROM book WHERE bookshelf_ids LIKE (:bookshelfID) " +
            "ORDER BY kana ASC LIMIT(:count) OFFSET(:offset)")
    fun getByShelfKanaAsc(bookshelfID: String, offset: Int, count: Int): List<Book2>

    @Query("SELECT * FROM book WHERE bookshelf_ids LIKE (:bookshelfID) " +
            "ORDER BY authorKana DESC LIMIT(:count) OFFSET(:offset)")
    fun getByShelfAuthorKanaDesc(bookshelfID: String, offset: Int, count: Int): List<Book2>

    @Query("SELECT * FROM book WHERE bookshelf_ids LIKE (:bookshelfID) " +
            "ORDER BY authorKana ASC LIMIT(:count) OFFSET(:offset)")
    fun getByShelfAuthorKanaAsc(bookshelfID: String, offset: Int, count: Int): List<Book2>
}
