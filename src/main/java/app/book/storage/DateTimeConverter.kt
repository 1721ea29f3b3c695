/*
 * Room type converters for LocalDateTime: epoch seconds to and from a column value, plus a
 * "yyyy-MM-dd HH:mm:ss" text form, with null mapping to null.
 */
package app.book.storage

import androidx.room.TypeConverter
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

object DateTimeConverter {

    /**
     * Reads epoch seconds in the device's zone, while dateTimeToLong writes them with a fixed
     * +09:00 offset, so the two agree only when the device zone is +09:00. On a device set to UTC,
     * a stored time comes back nine hours earlier.
     */
    @JvmStatic
    @TypeConverter
    fun longToDateTime(value: Long?): LocalDateTime? {
        return value?.run { LocalDateTime.ofInstant(Instant.ofEpochSecond(value), ZoneId.systemDefault()) }
    }

    @JvmStatic
    @TypeConverter
    fun dateTimeToString(date: LocalDateTime?): String? {
        return date?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }

    @JvmStatic
    @TypeConverter
    fun stringToDateTime(value: String?): LocalDateTime? {
        return value?.run { LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }
    }

    @JvmStatic
    @TypeConverter
    fun dateTimeToLong(date: LocalDateTime?): Long? {
        return date?.run { toEpochSecond(ZoneOffset.of("+09:00")) }
    }
}
