/*
 * Serializable publisher id and name, read from publisher_id and publisher_name and null when
 * absent.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class PublisherCompany : Serializable {
    @JsonProperty("publisher_id")
    var publisherId: String? = null

    @JsonProperty("publisher_name")
    var publisherName: String? = null
}
