/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package app.story2

import android.content.Context
import app.config.AppPrefs
import app.story3.FormatTypeConverters
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

/** The episode the home screen offers to resume. */
object ResumeStore {
    fun saveResume(context: Context, bookId: Int, formatType: FormatType, exId: Int, storyTitle: String) {
        AppPrefs.setBoolean(context, "keyResumeEnabled", true)
        AppPrefs.putInt(context, "keyBookIdToResume", bookId)
        AppPrefs.putString(context, "keyFormatTypeToResume", FormatTypeConverters.formatTypeToInt(formatType).toString())
        AppPrefs.putInt(context, "keyExIdToResume", exId)
        AppPrefs.putString(context, "keyStoryTitle", storyTitle)
    }
}
