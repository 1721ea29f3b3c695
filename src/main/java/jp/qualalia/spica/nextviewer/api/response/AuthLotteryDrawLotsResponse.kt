/*
 * Lottery draw reply bound by Jackson; resCode starts as "OK" and only changes when res_code is
 * present.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class AuthLotteryDrawLotsResponse {
    @JsonProperty("res_code")
    var resCode = "OK"

    @JsonProperty("id")
    var id: String? = null
}
