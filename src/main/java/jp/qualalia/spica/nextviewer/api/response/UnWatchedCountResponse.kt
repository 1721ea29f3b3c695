/*
 * Maps a result code and an unwatched count; count starts at 0 but may be set to null.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class UnWatchedCountResponse {
    @JsonProperty("res_code")
    var status: String? = null
        set

    @JsonProperty("count")
    var count: Int? = 0
        set
}
