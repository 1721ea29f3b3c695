/*
 * Bookshelf edit reply carrying status from res_code and the returned Bookshelf, both nullable.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 本棚編集APIの返り値
 */
class EditBookshelfResponse {
    @JsonProperty("res_code")
    var status: String? = null

    @JsonProperty("bookshelf")
    var bookshelf: Bookshelf? = null
}
