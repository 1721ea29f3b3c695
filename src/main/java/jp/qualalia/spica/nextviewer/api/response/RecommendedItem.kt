/*
 * Pairs a sid with its nested RecommendContent, as found in GetRecommendedItemResponse.items.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class RecommendedItem {
    @JsonProperty("sid")
    var sid: String? = null

    @JsonProperty("content")
    var content: RecommendContent? = null
}
