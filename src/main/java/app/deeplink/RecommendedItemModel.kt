/*
 * Copies one recommended item from an API response into non-null string fields that can be
 * serialized, replacing any missing value with an empty string.
 */
package app.deeplink

import jp.qualalia.spica.nextviewer.api.response.RecommendedItem
import java.io.Serializable

/**
 * リコメンドの各アイテムの情報を保持するクラス。
 * 値が無い項目は空文字になる。
 */
class RecommendedItemModel(item: RecommendedItem) : Serializable {
    /** リコメンド項目の SID */
    val sid: String = item.sid ?: ""

    /** コンテンツID */
    val contentId: String

    /** タイトル */
    val title: String

    /** 概要 */
    val outline: String

    /** 画像のURL */
    val imageUrl: String

    /** リンクURL */
    val linkUrl: String

    /** XID */
    val xid: String

    companion object;

    /**
     * APIレスポンスの項目から個別のアイテム情報を抽出して保持。
     *
     * @param item APIから受信したアイテムデータ
     */
    init {
        // If the item has no content, every field set here becomes an empty string, while sid
        // still comes from the item itself.
        contentId = item.content?.id ?: ""
        title = item.content?.title ?: ""
        outline = item.content?.outline ?: ""
        imageUrl = item.content?.imageUrl ?: ""
        linkUrl = item.content?.linkUrl ?: ""
        xid = item.content?.xid ?: ""
    }
}
