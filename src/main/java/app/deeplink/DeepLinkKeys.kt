package app.deeplink

/**
 * Only directionNextKey, userIdKey and resendDeviceTokenKey are visible outside this object.
 */
object DeepLinkKeys {
    /** 作品 XID のパラメータキー */
    private val xidKey = "param_qualalia_xid"

    /** ターゲットコンテンツのパラメータキー */
    private val targetContentKey = "param_target_content"

    /** リコメンド SID のパラメータキー */
    private val recommendSidKey = "param_recommend_sid"

    /** 次方向指定のパラメータキー */
    val directionNextKey = "param_direction_next"

    /** ユーザーID */
    val userIdKey = "param_user_id"

    /** デバイストークン再送信指示 */
    val resendDeviceTokenKey = "param_resend_device_token"

    /** GAユーザー情報 */
    private val gaUserInfoKey = "param_ga_user_info"
}
