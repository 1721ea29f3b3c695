/*
 * Persists the download state of one item, identified by book ID, format type and item number, as
 * the state's ordinal in AppPrefs. getState turns the stored integer back into a state by
 * comparing it against ordinals in order; saveState and removeState use the same key format.
 */
package app.storage

import android.content.Context
import app.config.AppPrefs
import app.story3.FormatTypeConverters
import jp.qualalia.spica.nextviewer.data.local.story.FormatType

/**
 * ダウンロード状態（None/Waiting/Downloading/Downloaded/Error）の保存・取得・削除を行うストア。
 *
 * 永続化
 * - Key: `keyDownloadState-<bookId>-<typeId>-<no>`
 * - 値は DownloadState.ordinal（Int）。読み出し時に NONE/WAITING/DOWNLOADING/DOWNLOADED 以外の値は ERROR。
 */
class DownloadStateStore(private val context: Context) {
    private val keyPrefix = "keyDownloadState"

    /** 現在のダウンロード状態を取得。 */
    fun getState(bookId: Int, formatType: FormatType, no: Int): DownloadState {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        val key = "$keyPrefix-$bookId-$typeId-$no"
        val value = AppPrefs.fetchInt(context, key)
        // Checks NONE, WAITING, DOWNLOADING and DOWNLOADED in turn; any other value, including
        // DEAD's ordinal 4 and ERROR's 5, comes back as ERROR.
        var res = DownloadState.NONE
        if (value != res.ordinal) {
            res = DownloadState.WAITING
            if (value != res.ordinal) {
                res = DownloadState.DOWNLOADING
                if (value != res.ordinal) {
                    res = DownloadState.DOWNLOADED
                    if (value != res.ordinal) {
                        res = DownloadState.ERROR
                    }
                }
            }
        }
        return res
    }

    /** 状態を削除。 */
    fun removeState(bookId: Int, formatType: FormatType, no: Int) {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        val key = "$keyPrefix-$bookId-$typeId-$no"
        AppPrefs.clearSetting(context, key)
    }

    /** 状態を保存（DownloadState.ordinal）。 */
    fun saveState(bookId: Int, formatType: FormatType, no: Int, state: DownloadState) {
        val typeId = FormatTypeConverters.formatTypeToInt(formatType)
        val key = "$keyPrefix-$bookId-$typeId-$no"
        // Stores the ordinal, so DOWNLOADED is saved as 3; reordering the enum would change what
        // stored values mean.
        AppPrefs.saveInt(context, key, state.ordinal)
    }
}
