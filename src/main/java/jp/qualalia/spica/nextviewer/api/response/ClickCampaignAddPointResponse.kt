/*
 * Point-add reply: resCode starts as "OK" unless res_code is present; total_point and point_value
 * stay null when absent.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class ClickCampaignAddPointResponse {
    @JsonProperty("res_code")
    var resCode = "OK"

    @JsonProperty("total_point")
    var totalPoint: Int? = null

    @JsonProperty("point_value")
    var pointValue: Int? = null
}
