/*
 * Serializable group id and name pair; both fields stay null when their keys are missing.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class FreeGroup : Serializable {
    @JsonProperty("group_id")
    var groupId: String? = null

    @JsonProperty("group_name")
    var groupName: String? = null
}
