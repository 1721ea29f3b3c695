/*
 * Reads only res_code from a response, as responseCode.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class SimpleResponse {
    @JsonProperty("res_code")
    var responseCode: String? = null
}
