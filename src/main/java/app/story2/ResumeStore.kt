/*
 * Persists a single resume point (book id, format type, ex id and story title) in app preferences
 * under fixed keys, with keyResumeEnabled as the flag that readers check first.
 */
package app.story2

import android.content.Context
import app.config.AppPrefs
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

object ResumeStore {
    fun loadFormatType(context: Context): FormatType {
        // Only "pv" and "fv" map to a format, so the "none" default used when nothing was saved,
        // or any other stored text, throws IllegalStateException.
        return when (AppPrefs.getString2(context, "keyFormatTypeToResume", "none")) {
            "pv" -> FormatType.PV
            "fv" -> FormatType.FV
            else -> throw IllegalStateException()
        }
    }

    fun saveResume(context: Context, bookId: Int, formatType: FormatType, exId: Int, storyTitle: String) {
        AppPrefs.setBoolean(context, "keyResumeEnabled", true)
        AppPrefs.putInt(context, "keyBookIdToResume", bookId)
        AppPrefs.putString(context, "keyFormatTypeToResume", formatType.toString())
        AppPrefs.putInt(context, "keyExIdToResume", exId)
        AppPrefs.putString(context, "keyStoryTitle", storyTitle)
    }

    /**
     * An xid that StoryIdParser cannot parse is ignored, and any earlier resume point is left
     * untouched.
     */
    fun saveResumeFromXid(context: Context, xid: String, storyTitle: String) {
        val parsed = StoryIdParser.parse(xid)
        if (parsed != null) {
            saveResume(context, parsed.bookId, parsed.formatType, parsed.exId, storyTitle)
        }
    }

    /**
     * Only the flag is cleared, so the stored ids and title remain and still read back until they
     * are overwritten.
     */
    fun clearResume(context: Context) {
        AppPrefs.setBoolean(context, "keyResumeEnabled", false)
    }

    fun isResumeEnabled(context: Context): Boolean {
        return AppPrefs.getBoolean(context, "keyResumeEnabled", false)
    }

    fun getBookIdToResume(context: Context): Int {
        return AppPrefs.getInt2(context, "keyBookIdToResume", 0)
    }

    fun getExIdToResume(context: Context): Int {
        return AppPrefs.getInt2(context, "keyExIdToResume", 0)
    }

    fun getStoryTitle(context: Context): String {
        return AppPrefs.getString2(context, "keyStoryTitle", "") ?: ""
    }
}
