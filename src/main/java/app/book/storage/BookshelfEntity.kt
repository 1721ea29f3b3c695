/*
 * Room row for the bookshelf table, keyed by its numeric id and carrying the shelf name.
 */
package app.book.storage

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "bookshelf", primaryKeys = ["id"])
data class BookshelfEntity(
        @ColumnInfo(name = "id")
        val id: Long,

        @ColumnInfo(name = "name")
        val name: String
)
