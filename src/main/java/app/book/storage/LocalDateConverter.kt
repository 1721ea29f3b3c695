package app.book.storage

import androidx.room.TypeConverter
import lb.f_2

object LocalDateConverter {

    @JvmStatic
    @TypeConverter
    fun dateToString(date: f_2?): String? {
        // Null passes through as null. The pattern must match stringToDate so stored values parse
        // back.
        return date?.r(nb.b.h("yyyy-MM-dd"))
    }

    @JvmStatic
    @TypeConverter
    fun stringToDate(value: String?): f_2? {
        return if (value == null) {
            null
        } else {
            f_2.Y(value, nb.b.h("yyyy-MM-dd"))
        }
    }
}
