/*
 * Contents record bound by Jackson; numeric fields are non-null Ints that read 0 when absent, and
 * text fields are nullable. The raw is_sample integer is exposed as the Boolean isSample.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * コンテンツ情報
 */
class ContentsInformation : Serializable {
    @JsonProperty("wa_id")
    var waId: Int = 0
    @JsonProperty("wa_no")
    var waNo: Int = 0
    @JsonProperty("book_title")
    var bookTitle: String? = null
    @JsonProperty("book_title_org")
    var bookTitleOrg: String? = null
    @JsonProperty("wa_title")
    var waTitle: String? = null
    @JsonProperty("wa_pages")
    var waPages: String? = null
    @JsonProperty("is_sample")
    var _isSample: Int = 0
    @JsonProperty("unit_point")
    var unitPoint: Int = 0
    @JsonProperty("point")
    var point: Int = 0
    @JsonProperty("status")
    var status: Int = 0

    @JsonProperty("publisher")
    var publisher: String? = null

    /**
     * True only when is_sample is exactly 1; 0, an absent key (default 0) or any other value such
     * as 2 gives false.
     */
    val isSample: Boolean
        get() = _isSample == 1
}
