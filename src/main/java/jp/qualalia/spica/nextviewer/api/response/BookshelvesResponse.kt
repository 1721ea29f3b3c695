/*
 * Bookshelf list reply; the bookshelf list starts empty, so it is empty rather than null when the
 * key is absent.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 本棚一覧のレスポンス
 */

class BookshelvesResponse {
    @JsonProperty("bookshelves")
    var bookshelf: List<Bookshelf> = emptyList()

    @JsonProperty("res_code")
    var status: String? = null
}
