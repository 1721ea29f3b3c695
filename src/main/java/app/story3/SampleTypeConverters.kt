/*
 * Lets Room store a nullable SampleType as a lowercase string and read it back; null passes
 * through both ways, and ACTUALLY is written under a longer key than its name.
 */
package app.story3

import androidx.room.TypeConverter

class SampleTypeConverters {

    companion object {
        @TypeConverter
        @JvmStatic
        fun sampleTypeToString(type: SampleType?): String? {
            return when (type) {
                null -> null
                SampleType.NORMAL -> "normal"
                SampleType.SAMPLE -> "sample"
                SampleType.JIKKURI -> "jikkuri"
                SampleType.IKKINI -> "ikkini"
                SampleType.ACTUALLY -> "actually_free_sample"
            }
        }

        @TypeConverter
        @JvmStatic
        fun stringToSampleType(value: String?): SampleType? {
            // Unknown strings, including ones that differ only in case, become null instead of
            // failing, so a bad value reads the same as having no sample type.
            return when (value) {
                "normal" -> SampleType.NORMAL
                "sample" -> SampleType.SAMPLE
                "jikkuri" -> SampleType.JIKKURI
                "ikkini" -> SampleType.IKKINI
                "actually_free_sample" -> SampleType.ACTUALLY
                else -> null
            }
        }
    }

}
