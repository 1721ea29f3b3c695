/*
 * Campaign message plus an integer target that reads 0 when the JSON omits it; Serializable.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * キャンペーン用
 */
class CampaignInformation : Serializable {
    @JsonProperty("message")
    var message: String? = null
    @JsonProperty("target")
    var target: Int = 0
}
