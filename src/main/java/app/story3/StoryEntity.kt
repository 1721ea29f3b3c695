/*
 * Defines the Room table of stories that StoryDao queries, with one row for each story of a book
 * in one format. Each row holds catalog text, pricing points, purchase flags, sample settings, and
 * discount and expiry dates. Rows are keyed by book, exId and format and are tied to a Book2 row.
 */
package app.story3

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import app.book.storage.Book2
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

/**
 * The composite key lets the same exId appear once for each FormatType within a book, and
 * insertStories replaces rows on that key. The foreign key requires bookId to match an existing
 * Book2 id and deletes a book's stories when that book is deleted.
 */
@Entity(
    tableName = "story",
    primaryKeys = ["bookId", "exId", "formatType"],
    foreignKeys = [ForeignKey(
        entity = Book2::class,
        parentColumns = ["id"],
        childColumns = ["bookId"],
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * Sample, discount and expiry fields are nullable so that a story can lack them. The FormatType
 * and SampleType columns rely on the converters in this package, while the threeten date types
 * need converters of their own before Room can store them.
 */
data class StoryEntity(
    @ColumnInfo(name = "bookId")
    val bookId: Int,
    @ColumnInfo(name = "exId")
    val exId: Int,
    @ColumnInfo(name = "formatType")
    val formatType: FormatType,
    @ColumnInfo(name = "publisherNames")
    val publisherNames: String,
    @ColumnInfo(name = "tagNames")
    val tagNames: String,
    @ColumnInfo(name = "bookSummary")
    val bookSummary: String,
    @ColumnInfo(name = "favorite")
    val isFavorite: Boolean,
    @ColumnInfo(name = "contentType")
    val contentType: Int,
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "unitPoint")
    val unitPoint: Int,
    @ColumnInfo(name = "point")
    val point: Int,
    @ColumnInfo(name = "pages")
    val pages: Int,
    @ColumnInfo(name = "newArrival")
    val isNewArrival: Boolean,
    @ColumnInfo(name = "precedeRelease")
    val isPrecedeRelease: Boolean,
    @ColumnInfo(name = "no")
    val no: Int,
    @ColumnInfo(name = "isPurchased")
    val isPurchased: Boolean,
    @ColumnInfo(name = "isPurchasable")
    val isPurchasable: Boolean,
    @ColumnInfo(name = "isDownloadable")
    val isDownloadable: Boolean,
    @ColumnInfo(name = "isPointBack")
    val isPointBack: Boolean,
    @ColumnInfo(name = "isAvailableSample")
    val isAvailableSample: Boolean,
    @ColumnInfo(name = "isSampleInfo")
    val isSampleInfo: Boolean,
    @ColumnInfo(name = "sampleNumberOfPages")
    val sampleNumberOfPages: Int?,
    @ColumnInfo(name = "sampleStartDateTimestamp")
    val sampleStartDateTimestamp: LocalDateTime?,
    @ColumnInfo(name = "sampleEndDateTimestamp")
    val sampleEndDateTimestamp: LocalDateTime?,
    @ColumnInfo(name = "sampleType")
    val sampleType: SampleType?,
    @ColumnInfo(name = "storySummary")
    val storySummary: String,
    @ColumnInfo(name = "thumbnailUrl")
    val thumbnailUrl: String,
    @ColumnInfo(name = "expiredDate")
    val expiredDate: LocalDate?,
    @ColumnInfo(name = "discountStartDateTime")
    val discountStartDateTime: LocalDateTime?,
    @ColumnInfo(name = "discountEndDateTime")
    val discountEndDateTime: LocalDateTime?,
)
