/*
 * Reply for one bookshelf: status from res_code, the shelf itself, its Book array and a separate
 * books_count, all nullable.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

/** 
 * 本棚とその本の一覧のレスポンス
 */

class BookshelfResponse {
    @JsonProperty("res_code")
    var status: String? = null

    @JsonProperty("bookshelf")
    var bookshelf: Bookshelf? = null

    @JsonProperty("books")
    var books: Array<Book>? = null

    @JsonProperty("books_count")
    var booksCount: Int? = null
}
