/*
 * Jackson binds the response's view_info field here, and outside code can only read it.
 */
package app.book

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import jp.qualalia.spica.nextviewer.api.response.ViewInformation

class ViewInfoResponse : Serializable {

    @field:JsonProperty("view_info")
    var viewInformation: ViewInformation? = null
        private set
}
