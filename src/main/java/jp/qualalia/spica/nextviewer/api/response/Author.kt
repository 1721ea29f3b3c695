/*
 * Author entry bound by Jackson with id, kana reading and name, all nullable; Serializable so a
 * serialized Book can carry its Author array.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Author : Serializable {
    @JsonProperty("author_id")
    var authorId: String? = null

    @JsonProperty("author_kana")
    var authorKana: String? = null

    @JsonProperty("author_name")
    var authorName: String? = null
}
