package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The answer of v2/register: only whether the token was taken.
 */
class RegistrationResponse {
    @JsonProperty("res_code")
    var resCode: String? = null
}
