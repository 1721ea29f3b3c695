package app.book

import com.fasterxml.jackson.annotation.t_2
import java.io.Serializable
import jp.qualalia.spica.nextviewer.api.response.ViewInformation

class ViewInfoResponse : Serializable {

    @field:t_2("view_info")
    var viewInformation: ViewInformation? = null
        /**
         * Outside code can only read this; it is assigned through the annotated "view_info" field.
         */
        private set
}
