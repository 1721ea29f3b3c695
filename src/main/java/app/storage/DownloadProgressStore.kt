/*
 * Persists per-item download progress and per-book download counts as integers through AppPrefs,
 * keyed by book ID and the integer form of the format type. Progress keys add an item number; the
 * two count keys do not, so they cover a whole book and format. Save, read and remove methods
 * build the same key strings, so a change to one key format must be mirrored in the others.
 */
package app.storage

import android.content.Context
import app.config.AppPrefs
import app.story3.FormatTypeConverters
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

/**
 * ダウンロードの進捗と件数を管理するストア。
 */
class DownloadProgressStore(private val context: Context) {
    private val keyPrefix = "keyDownloadProgress"

    fun getProgress(bookId: Int, formatType: FormatType, no: Int): Int {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        // If the type ID is 3, book 12345 and item 2 give keyDownloadProgress-12345-3-2.
        val key = "$keyPrefix-$bookId-$typeId-$no"
        return AppPrefs.fetchInt(context, key)
    }

    fun getDownloadCounts(bookId: Int, formatType: FormatType): Pair<Int, Int> {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        val tmpDownloadCount = AppPrefs.readInt(context, "keyDownloadCount-$bookId-$typeId")
        val wholeDownloadCount = AppPrefs.getIntValue(context, "keyWholeDownloadCount-$bookId-$typeId")
        // First is the value under keyDownloadCount, second the whole count, matching the argument
        // order of saveDownloadCounts.
        return tmpDownloadCount to wholeDownloadCount
    }

    fun removeProgress(bookId: Int, formatType: FormatType, no: Int) {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        val key = "$keyPrefix-$bookId-$typeId-$no"
        AppPrefs.removeSetting(context, key)
    }

    fun clearDownloadCounts(bookId: Int, formatType: FormatType) {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        AppPrefs.deleteSetting(context, "keyDownloadCount-$bookId-$typeId")
        AppPrefs.eraseSetting(context, "keyWholeDownloadCount-$bookId-$typeId")
    }

    fun saveProgress(bookId: Int, formatType: FormatType, no: Int, progress: Int) {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        val key = "$keyPrefix-$bookId-$typeId-$no"
        AppPrefs.writeInt(context, key, progress)
    }

    fun saveDownloadCounts(bookId: Int, formatType: FormatType, downloadCount: Int, wholeDownloadCount: Int) {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        AppPrefs.storeInt(context, "keyDownloadCount-$bookId-$typeId", downloadCount)
        AppPrefs.setInt(context, "keyWholeDownloadCount-$bookId-$typeId", wholeDownloadCount)
    }
}
