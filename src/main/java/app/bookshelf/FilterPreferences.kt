/*
 * Stores the book shelf's filter and sort choices in AppPrefs as short strings and reads them back
 * as enums. Each enum's toString gives the stored text, and a matching parse function turns that
 * text back into the enum, so the two must stay in step for a saved value to round-trip. Getters
 * pass the enum's default text to AppPrefs.getString2, fall back to that same text again on null,
 * then parse it. A stored string that no parser knows throws IllegalStateException. The sort index
 * lives only in memory, while resetFilters rewrites the filter keys to their "all" values.
 */
package app.bookshelf

import android.content.Context
import app.config.AppPrefs

/**
 * Central place for persisting and restoring book shelf filter/sort settings between sessions.
 */
object FilterPreferences {
    /**
     * Held only in this object and never written to AppPrefs, so it is 0 at the start of each
     * process and again after resetFilters.
     */
    private var currentSortIndex: Int = 0

    // Whether to show all books or only scheduled ones
    enum class ScheduleFilter {
        ALL,
        SCHEDULED;

        /**
         * The returned text is what gets written to AppPrefs, and parseScheduleFilter accepts
         * exactly these strings, so renaming one side breaks reading of saved values.
         */
        override fun toString(): String {
            return when (this) {
                ALL -> "all"
                SCHEDULED -> "scheduled"
            }
        }
    }

    enum class ReadStatus {
        ALL,
        UNREAD,
        READ;

        override fun toString(): String {
            return when (this) {
                ALL -> "all"
                UNREAD -> "unread"
                READ -> "read"
            }
        }
    }

    enum class PurchaseStatus {
        ALL,
        NOT_PURCHASED,
        PURCHASED;

        override fun toString(): String {
            return when (this) {
                ALL -> "all"
                NOT_PURCHASED -> "not_purchased"
                PURCHASED -> "purchased"
            }
        }
    }

    enum class TitleType {
        ALL,
        PAGE,
        COMA;

        override fun toString(): String {
            return when (this) {
                ALL -> "all"
                PAGE -> "page"
                COMA -> "coma"
            }
        }
    }

    /**
     * PURCHASED stores the text "purchased", the same string PurchaseStatus.PURCHASED writes, but
     * under a different key, so the two never meet in one parser.
     */
    enum class SortOrder {
        PURCHASED,
        NEW_ARRIVAL,
        TITLE,
        ARTIST;

        override fun toString(): String {
            return when (this) {
                PURCHASED -> "purchased"
                NEW_ARRIVAL -> "new_arrival"
                TITLE -> "title"
                ARTIST -> "artist"
            }
        }
    }

    enum class SortDirection {
        ASC,
        DESC;

        override fun toString(): String {
            return when (this) {
                ASC -> "asc"
                DESC -> "desc"
            }
        }
    }

    /**
     * Inverse of ReadStatus.toString. Any other stored text throws IllegalStateException instead
     * of falling back to ALL.
     */
    private fun parseReadStatus(value: String) = when (value) {
        "all" -> ReadStatus.ALL
        "unread" -> ReadStatus.UNREAD
        "read" -> ReadStatus.READ
        else -> throw IllegalStateException()
    }

    fun parseSortOrder(value: String) = when (value) {
        "purchased" -> SortOrder.PURCHASED
        "new_arrival" -> SortOrder.NEW_ARRIVAL
        "title" -> SortOrder.TITLE
        "artist" -> SortOrder.ARTIST

        else -> throw IllegalStateException()
    }

    fun parseSortDirection(value: String) = when (value) {
        "asc" -> SortDirection.ASC
        "desc" -> SortDirection.DESC
        else -> throw IllegalStateException()
    }

    private fun parseScheduleFilter(value: String) = when (value) {
        "all" -> ScheduleFilter.ALL
        "scheduled" -> ScheduleFilter.SCHEDULED
        else -> throw IllegalStateException()
    }

    private fun parseTitleType(value: String) = when (value) {
        "all" -> TitleType.ALL
        "page" -> TitleType.PAGE
        "coma" -> TitleType.COMA
        else -> throw IllegalStateException()
    }

    private fun parsePurchaseStatus(value: String) = when (value) {
        "all" -> PurchaseStatus.ALL
        "not_purchased" -> PurchaseStatus.NOT_PURCHASED
        "purchased" -> PurchaseStatus.PURCHASED
        else -> throw IllegalStateException()
    }


    fun getSortIndex(): Int {
        return currentSortIndex
    }

    fun setSortIndex(index: Int) {
        currentSortIndex = index
    }

    fun getSortDirection(context: Context): SortDirection {
        // Sort direction is kept under the key keyBookShelfSortKey, and the result is DESC when
        // nothing has been saved.
        val value = AppPrefs.getString2(context, "keyBookShelfSortKey", SortDirection.DESC.toString())
        return parseSortDirection(value ?: SortDirection.DESC.toString())
    }


    fun setSortDirection(context: Context, direction: SortDirection) {
        AppPrefs.putString(context, "keyBookShelfSortKey", direction.toString())
    }

    fun getPurchaseStatus(context: Context): PurchaseStatus {
        val value = AppPrefs.getString2(context, "purchase_status_filter", PurchaseStatus.ALL.toString())
        return parsePurchaseStatus(value ?: PurchaseStatus.ALL.toString())
    }

    fun getGenreFilter(context: Context): String {
        // No parsing here: any stored genre id is returned as is, defaulting to "all". A null from
        // getString2 would become the text "null" through Kotlin's nullable toString.
        return AppPrefs.getString2(context, "genre_filter", "all").toString()
    }

    fun setGenreFilter(context: Context, genreId: String) {
        AppPrefs.putString(context, "genre_filter", genreId)
    }

    fun setPurchaseStatus(context: Context, status: PurchaseStatus) {
        AppPrefs.putString(context, "purchase_status_filter", status.toString())
    }

    fun getReadStatus(context: Context): ReadStatus {
        val value = AppPrefs.getString2(context, "read_status_filter", ReadStatus.ALL.toString())
        return parseReadStatus(value ?: ReadStatus.ALL.toString())
    }

    fun setReadStatus(context: Context, status: ReadStatus) {
        AppPrefs.putString(context, "read_status_filter", status.toString())
    }

    fun getScheduleFilter(context: Context): ScheduleFilter {
        val value = AppPrefs.getString2(context, "book_schedule_filter", ScheduleFilter.ALL.toString())
        return parseScheduleFilter(value ?: ScheduleFilter.ALL.toString())
    }

    fun setScheduleFilter(context: Context, filter: ScheduleFilter) {
        AppPrefs.putString(context, "book_schedule_filter", filter.toString())
    }

    fun getSortOrder(context: Context): SortOrder {
        val value = AppPrefs.getString2(context, "keyBookShelfSortOrder", SortOrder.PURCHASED.toString())
        // With nothing saved, the shelf sorts by PURCHASED. Text such as "asc" stored under this
        // key would throw in parseSortOrder.
        return parseSortOrder(value ?: SortOrder.PURCHASED.toString())
    }

    fun setSortOrder(context: Context, order: SortOrder) {
        AppPrefs.putString(context, "keyBookShelfSortOrder", order.toString())
    }

    fun getTitleType(context: Context): TitleType {
        val value = AppPrefs.getString2(context, "title_type_filter", TitleType.ALL.toString())
        return parseTitleType(value ?: TitleType.ALL.toString())
    }

    fun setTitleType(context: Context, value: TitleType) {
        AppPrefs.putString(context, "title_type_filter", value.toString())
    }

    /**
     * Puts the genre, read, purchase, title type and schedule filters back to "all" and the sort
     * index to 0. The saved sort order and sort direction are left as they are.
     */
    fun resetFilters(context: Context) {
        currentSortIndex = 0
        AppPrefs.putString(context, "genre_filter", "all")
        AppPrefs.putString(context, "read_status_filter", ReadStatus.ALL.toString())
        AppPrefs.putString(context, "purchase_status_filter", PurchaseStatus.ALL.toString())
        AppPrefs.putString(context, "title_type_filter", TitleType.ALL.toString())
        AppPrefs.putString(context, "book_schedule_filter", ScheduleFilter.ALL.toString())
    }
}
