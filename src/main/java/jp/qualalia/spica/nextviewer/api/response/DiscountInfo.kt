/*
 * Sale period as start and end timestamps, nullable Longs that stay null when the JSON omits them.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * セール情報
 */
class DiscountInfo : Serializable {
    @JsonProperty("start_date_timestamp")
    var startDateTimestamp: Long? = null
    @JsonProperty("end_date_timestamp")
    var endDateTimestamp: Long? = null
}
