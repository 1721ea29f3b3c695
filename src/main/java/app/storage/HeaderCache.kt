/*
 * Deletes cached header directories under the app cache's header folder, using the same
 * bookId+exId+formatCode naming as ContentCache. removeHeaders clears all entries for a book;
 * deleteHeaderFile removes a single exId and format directory.
 */
package app.storage

import android.content.Context
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import java.io.File

class HeaderCache(context: Context) {
    private val headerDir: String = context.cacheDir.toString() + "/header"

    /**
     * 指定された本ID配下のキャッシュをすべて削除します。
     *
     * @param bookId 本ID
     */
    fun removeHeaders(bookId: Int) {
        // The local name shadows the field; it wraps the path string held in the field.
        val headerDir = File(this.headerDir)
        if (!headerDir.exists()) return
        for (headerFile in headerDir.listFiles()) {
            // "+" は区切り文字として扱う
            val pattern = Regex("/header/" + bookId + "\\+")
            if (pattern.containsMatchIn(headerFile.getPath())) {
                headerFile.deleteRecursively()
            }
        }
    }

    /**
     * 指定フォルダを配下ごと削除する
     */
    fun deleteHeaderFile(bookId: Int, formatType: FormatType, exId: Int) {
        // 種別から格納ディレクトリ名を構築
        val key =
            (bookId.toString() + "+" + exId + "+"
                    + when (formatType) {
                FormatType.PV -> "3"
                FormatType.FV -> "1"
            })
        // 指定パスのディレクトリが存在しなければ何もしない
        val path = File("$headerDir/$key")
        if (!path.exists()) {
            return
        }
        // ファイル削除
        path.deleteRecursively()
    }
}
