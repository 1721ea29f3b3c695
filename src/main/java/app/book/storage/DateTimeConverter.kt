package app.book.storage

import androidx.room.TypeConverter
import lb.e_2
import lb.g_2

object DateTimeConverter {

    @JvmStatic
    @TypeConverter
    fun longToDateTime(value: Long?): g_2? {
        return value?.run { g_2.T(e_2.w(value), lb.l_2.w()) }
    }

    @JvmStatic
    @TypeConverter
    fun dateTimeToString(date: g_2?): String? {
        // Uses the same pattern as stringToDateTime, so formatted values parse back. Null passes
        // through.
        return date?.r(nb.b.h("yyyy-MM-dd HH:mm:ss"))
    }

    @JvmStatic
    @TypeConverter
    fun stringToDateTime(value: String?): g_2? {
        return value?.run { g_2.U(value, nb.b.h("yyyy-MM-dd HH:mm:ss")) }
    }

    @JvmStatic
    @TypeConverter
    fun dateTimeToLong(date: g_2?): Long? {
        // Null passes through as null, and a null stored value reads back as null in
        // longToDateTime.
        return date?.run { y(lb.m_2.B("+09:00")) }
    }
}
