/*
 * Jackson binds the coupon delivery reply's res_code and error_code into two nullable strings.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class AuthCouponDeliveryResponse  {
    @JsonProperty("res_code")
    var resCode: String? = null

    @JsonProperty("error_code")
    var errorCode: String? = null
}
