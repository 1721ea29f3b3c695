/*
 * Groups list response with res_code as status; unlike FreeGroup, it does not implement
 * Serializable.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class FreeGroupsResponse {
    @JsonProperty("groups")
    var groups: Array<FreeGroup>? = null

    @JsonProperty("res_code")
    var status: String? = null
}
