/*
 * Stores a string list as one comma-joined column value and splits it back on reading.
 */
package app.book.storage

import androidx.room.TypeConverter

object StringListConverter {
    @JvmStatic
    @TypeConverter
    fun fromList(value: List<String>?): String {
        return value?.run { if (isEmpty()) "" else joinToString(separator = ",") } ?: ""
    }

    /**
     * Null or empty text gives an empty list. An item that contained a comma comes back as several
     * items.
     */
    @JvmStatic
    @TypeConverter
    fun toList(value: String?): List<String> {
        return if (value == null || value.isEmpty()) listOf() else value.split(",").toList()
    }
}
