/*
 * Lets Room store FormatType as an integer column and read it back, with FV as 0 and PV as 1; the
 * two functions must stay exact inverses.
 */
package app.story3

import androidx.room.TypeConverter
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

class FormatTypeConverters {

    companion object {
        @TypeConverter
        @JvmStatic
        fun formatTypeToInt(mode: FormatType): Int {
            return when (mode) {
                FormatType.FV -> 0
                FormatType.PV -> 1
            }
        }

        @TypeConverter
        @JvmStatic
        fun intToFormatType(value: Int): FormatType {
            // Any other stored integer, such as 2, throws instead of falling back to a default.
            return when (value) {
                0 -> FormatType.FV
                1 -> FormatType.PV
                else -> throw IllegalStateException()
            }
        }
    }

}
