/*
 * Profile response that pairs a UserProfile and optional Reward data with res_code.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import jp.qualalia.spica.nextviewer.data.remote.profile.UserProfile

class ProfileResponse {
    /**
     * True only when reward exists and bit value 2 of video is set: video 3 gives 3 and 2 = 2, so
     * true; video 1 gives false.
     */
    val isActiveReward: Boolean
        get() = if (reward == null) {
            false
        } else (reward!!.video and 2) == 2

    @JsonProperty("res_code")
    var status: String? = null

    @JsonProperty("profile")
    var profile: UserProfile? = null

    @JsonProperty("reward")
    var reward: Reward? = null
}
