/*
 * Serializable sample details: a nullable page count and start and end timestamps held as nullable
 * Longs, null when the JSON omits them.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class SampleInfo : Serializable {
    @JsonProperty("number_of_pages")
    var numberOfPages: Int? = null

    @JsonProperty("start_date_timestamp")
    var startDateTimestamp: Long? = null

    @JsonProperty("end_date_timestamp")
    var endDateTimestamp: Long? = null
}
