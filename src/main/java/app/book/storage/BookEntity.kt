package app.book.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

/**
 * Rows are keyed by id alone. Queries must use column names, not property names: bookshelfIds
 * is stored as bookshelf_ids. Room needs type converters for the List and date-typed columns.
 */
@Entity(tableName = "book", primaryKeys = ["id"])
data class Book2(
    @ColumnInfo("id") val id: Int,
    @ColumnInfo("name") val name: String,
    @ColumnInfo("kana") val kana: String,
    @ColumnInfo("thumbnailUrl") val thumbnailUrl: String,
    @ColumnInfo("authorNames") val authorNames: String,
    @ColumnInfo("authorKana") val authorKana: String,
    @ColumnInfo("isDownloadable") val isDownloadable: Boolean = false,
    @ColumnInfo("isPurchasable") val isPurchasable: Boolean = false,
    @ColumnInfo("isConcatenateImage") val isConcatenateImage: Boolean = false,
    @ColumnInfo("pagePurchasedNumber") val pagePurchasedNumber: Int = 0,
    @ColumnInfo("pageAvailableNumber") val pageAvailableNumber: Int = 0,
    @ColumnInfo("pageIsCompleted") val pageIsCompleted: Boolean = false,
    @ColumnInfo("comaPurchasedNumber") val comaPurchasedNumber: Int = 0,
    @ColumnInfo("comaAvailableNumber") val comaAvailableNumber: Int = 0,
    @ColumnInfo("comaIsCompleted") val comaIsCompleted: Boolean = false,
    @ColumnInfo("isUnread") val isUnread: Boolean = false,
    @ColumnInfo("lastPurchasedDateTime") val lastPurchasedDateTime: LocalDateTime? = null,
    @ColumnInfo("latestReleaseDate") val latestReleaseDate: LocalDate? = null,
    @ColumnInfo("bookshelf_ids") var bookshelfIds: List<String> = emptyList(),
)
