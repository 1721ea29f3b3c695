/*
 * Manages per-book content directories under the app cache's content folder, each named
 * bookId+exId+formatCode. removeContent deletes every entry for a book regardless of exId and
 * format, while deleteContentFile and countContentFiles address one directory by building the same
 * name. Both name builders map PV to 3 and FV to 1, so they must stay in step.
 */
package app.storage

import android.content.Context
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import java.io.File

/**
 * コンテンツ本文の端末内キャッシュ管理ユーティリティ。
 *
 * - フォーマット種別ごとにディレクトリを分けて保存。
 * - 本IDの配下のすべてのファイルを削除する `removeContent`。
 * - 特定のフォーマット・exId の本文ファイル数や削除をサポート。
 *
 * 永続化パス
 * - `$cacheRoot/content/<bookId>+<exId>+<formatCode>` 例: 12345+1+3 など（`content` 直下）
 * - パターン検索は `Regex` を利用。
 */
class ContentCache(context: Context) {
    // キャッシュ直下のコンテンツ格納ディレクトリ。
    private val contentDir: String = context.cacheDir.toString() + "/content"

    /**
     * 指定された本ID配下のキャッシュをすべて削除。
     */
    fun removeContent(bookId: Int) {
        val dir = File(contentDir)
        if (!dir.exists()) return
        for (file in dir.listFiles()) {
            // "+" は区切り文字として扱う
            val pattern = Regex("/content/" + bookId + "\\+")
            if (pattern.containsMatchIn(file.getPath())) {
                file.deleteRecursively()
            }
        }
    }

    /**
     * 指定フォルダを配下ごと削除する
     */
    fun deleteContentFile(bookId: Int, formatType: FormatType, exId: Int) {
        // 種別から格納ディレクトリ名を構築
        val key =
            (bookId.toString() + "+" + exId + "+"
                    + when (formatType) {
                // Book 12345, exId 1 and PV give the directory name 12345+1+3.
                FormatType.PV -> "3"
                FormatType.FV -> "1"
            })
        // 指定パスのディレクトリが存在しなければ何もしない
        val path = File("$contentDir/$key")
        if (!path.exists()) {
            return
        }
        // ファイル削除
        path.deleteRecursively()
    }

    /**
     * 指定フォルダ直下のファイル数を返す
     */
    fun countContentFiles(bookId: Int, formatType: FormatType, exId: Int): Int {
                // 種別から格納ディレクトリ名を構築
                val key =
                    (bookId.toString() + "+" + exId + "+"
                            + when (formatType) {
                        FormatType.PV -> "3"
                        FormatType.FV -> "1"
                    })
        //  指定パスのディレクトリ を取得
        val path = File("$contentDir/$key")
        // 指定パスのディレクトリが存在しなければ0を返す
        if (!path.exists()) {
            return 0
        }
        // Counts only the direct entries of the directory, not files inside its subdirectories.
        val files = path.listFiles()
        // 数を返す
        return files.size
    }

}
