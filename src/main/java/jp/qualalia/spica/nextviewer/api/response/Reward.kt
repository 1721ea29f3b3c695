/*
 * Reward flags; video defaults to 0, so a missing key sets no bits.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class Reward {
    @JsonProperty("video")
    var video: Int = 0
}
