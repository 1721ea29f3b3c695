/*
 * Room data access for the bookshelf table: read every row or one row by id, bulk insert replacing
 * rows that share a key, and clear the whole table.
 */
package app.book.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BookshelfDao {

    @Query("SELECT * FROM bookshelf")
    fun getAll(): List<BookshelfEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(bookshelves: List<BookshelfEntity>)

    @Query("SELECT * FROM bookshelf WHERE id = (:id)")
    fun getById(id: Long): BookshelfEntity?

    @Query("DELETE FROM bookshelf")
    fun deleteAll()
}
