/*
 * Holds the status and point balance that StoryResponse.User reads: status 0 means not logged in
 * and status 2 means member.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class UserInformation : Serializable {
    @JsonProperty("status")
    var status: Int = 0

    @JsonProperty("has_point_count")
    var point: Int = 0
}
