/*
 * Recommendation response: an array of RecommendedItem plus res_code, exposed here as responseCode
 * rather than status.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class GetRecommendedItemResponse {
    @JsonProperty("items")
    var items: Array<RecommendedItem>? = null

    @JsonProperty("res_code")
    var responseCode: String? = null
}
