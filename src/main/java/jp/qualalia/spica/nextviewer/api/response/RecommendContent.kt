/*
 * One recommended item's content: ids, title and outline, with img and link mapped to imageUrl and
 * linkUrl. It is not Serializable, and every field is nullable.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class RecommendContent {
    @JsonProperty("id")
    var id: String? = null

    @JsonProperty("xid")
    var xid: String? = null

    @JsonProperty("title")
    var title: String? = null

    @JsonProperty("img")
    var imageUrl: String? = null

    @JsonProperty("outline")
    var outline: String? = null

    @JsonProperty("link")
    var linkUrl: String? = null
}
