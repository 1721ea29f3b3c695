/*
 * Room type converters between LocalDate and "yyyy-MM-dd" text, with null mapping to null in both
 * directions.
 */
package app.book.storage

import androidx.room.TypeConverter
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

object LocalDateConverter {

    @JvmStatic
    @TypeConverter
    fun dateToString(date: LocalDate?): String? {
        return date?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
    }

    /**
     * Text in any other format makes parse throw DateTimeParseException.
     */
    @JvmStatic
    @TypeConverter
    fun stringToDate(value: String?): LocalDate? {
        return if (value == null) {
            null
        } else {
            LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        }
    }
}
