package app.deeplink

import android.net.Uri
import java.io.Serializable

/**
 * Deep Link の URI クエリパラメータを保持するクラス。
 */
class DeepLinkParams : Serializable {
    // クエリパラメータ p16 の値
    var campaignId: String? = null

    // クエリパラメータ p12 の値
    var xid: String? = null

    // クエリパラメータ p13 の値
    var targetContent: String? = null

    // クエリパラメータ p14 の値
    var recommendSid: String? = null

    // クエリパラメータ p15 の値
    var directionNext: String? = null

    /**
     * Uri オブジェクトから各パラメータを抽出
     * p12 が無いか "0" の場合、p13〜p15 は読み取らない。
     * @param data Deep Link の URI
     */
    constructor(data: Uri?) {
        campaignId = data?.getQueryParameter("p16")

        val p12Value = data?.getQueryParameter("p12")
        // An xid of "0" counts as absent: xid stays null and p13 to p15 are never read.
        if (p12Value == null || p12Value == "0") {
            xid = null
        } else {
            xid = p12Value

            this.targetContent = data?.getQueryParameter("p13")
            this.recommendSid = data?.getQueryParameter("p14")
            this.directionNext = data?.getQueryParameter("p15")
        }
    }

    /**
     * Leaves every field null.
     */
    constructor()

    /**
     * Xidを保持しているか確認
     */
    fun hasXid(): Boolean {
        // Also rejects "0", since xid can be assigned directly after the no-argument constructor.
        return this.xid != null && this.xid != "0"
    }

    companion object
}
