/*
 * Serializable JSON model of an entry's wa_* fields, book titles and point values.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class NextContInfo : Serializable {
    /**
     * waNo and waId are non-null Ints, so a missing key leaves them at 0, while the other numeric
     * fields stay null.
     */
    @JsonProperty("wa_no")
    var waNo: Int = 0

    @JsonProperty("wa_pages")
    var waPages: Int? = null

    @JsonProperty("wa_id")
    var waId: Int = 0

    @JsonProperty("wa_title")
    var waTitle: String? = null

    @JsonProperty("book_title")
    var bookTitle: String? = null

    @JsonProperty("point")
    var point: Int? = null

    @JsonProperty("book_title_org")
    var bookTitleOrg: String? = null

    @JsonProperty("unit_point")
    var unitPoint: Int? = null

    @JsonProperty("target_user")
    var targetUser: Int? = null

}
