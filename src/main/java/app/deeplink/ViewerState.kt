/*
 * Holds the viewer's mutable state as plain properties; it is Serializable, and the nested
 * DeepLinkParams and RecommendedItemModel types also implement Serializable.
 */
package app.deeplink

import java.io.Serializable

/**
 * ビューアーの状態を保持するクラス。
 */
class ViewerState : Serializable {

    var isLoggedIn: Boolean = false

    var deviceToken: String? = null

    var resendPending: Boolean = false


    /** ディープリンクパラメータ */
    var linkParams: DeepLinkParams? = null


    var isEnded: Boolean = false

    var isFinished: Boolean = false

    /**
     * These string fields start empty rather than null, so readers need no null checks.
     */
    var title: String = ""

    var subtitle: String = ""

    var imageUrl: String = ""

    var linkUrl: String = ""

    var targetContent: String = ""

    var userId: String = ""

    /** リコメンドアイテムリスト */
    var recommendItems: List<RecommendedItemModel> = emptyList()

    var gaUserInfo: String = ""

    var pageToken: String = ""


    companion object;
}
