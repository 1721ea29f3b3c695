/*
 * Coupon details: user_coupon maps to couponId, while rate, reduceValue, type, use_count and
 * use_max are Ints that read 0 when absent; label and period_message are nullable.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * クーポン情報
 */
class CouponInformation : Serializable {
    @JsonProperty("user_coupon")
    var couponId: Int = 0

    @JsonProperty("rate")
    var rate: Int = 0

    @JsonProperty("reduceValue")
    var reduceValue: Int = 0

    @JsonProperty("type")
    var type: Int = 0

    @JsonProperty("use_count")
    var useCount: Int = 0

    @JsonProperty("use_max")
    var useMax: Int = 0

    @JsonProperty("label")
    var label: String? = null

    @JsonProperty("period_message")
    var periodMessage: String? = null
}
