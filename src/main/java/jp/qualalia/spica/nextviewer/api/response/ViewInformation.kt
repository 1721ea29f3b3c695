/*
 * Maps a viewer response into nullable string fields: download ticket, ids, mode, next and
 * previous ids, content type, start page and webtoon flag. Every value, the page and flag
 * included, stays a string as received; nothing here parses it.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class ViewInformation : Serializable {
    @JsonProperty("dlticket")
    var ticket: String? = null
        set

    @JsonProperty("ofuid")
    var ofuId: String? = null
        set

    @JsonProperty("checkid")
    var checkId: String? = null
        set

    @JsonProperty("mode")
    var mode: String? = null
        set

    @JsonProperty("nextid")
    var nextId: String? = null
        set

    @JsonProperty("previd")
    var prevId: String? = null
        set

    @JsonProperty("content_type")
    var contentType: String? = null
        set

    @JsonProperty("start_page")
    var startPage: String? = null
        set

    @JsonProperty("is_webtoon")
    var isWebToon: String? = null
        set

    /**
     * String concatenation prints a null field as the text null, so this works even when values
     * are missing.
     */
    override fun toString(): String {
        return "ticket:" + ticket + ", ofId:" + ofuId + ", checkId:" + checkId + ", mode:" + mode + ", nextId:" +
                nextId + "prevId:" + prevId + ", contentType:" + contentType + ", startPage:" + startPage +
                ", isWebToon:" + isWebToon
    }
}
