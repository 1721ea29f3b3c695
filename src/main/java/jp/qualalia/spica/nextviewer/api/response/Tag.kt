/*
 * Maps one tag's id and name from JSON; both are nullable strings.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class Tag : Serializable {
    @JsonProperty("tag_id")
    var tagId: String? = null
        set
    @JsonProperty("tag_name")
    var tagName: String? = null
        set
}
