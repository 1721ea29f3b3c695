/*
 * Trash box reply: status from res_code, the Book array in the trash box and a books_count, each
 * nullable.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * ゴミ箱の本一覧のレスポンス
 */

class DustBoxResponse {
    @JsonProperty("res_code")
    var status: String? = null

    @JsonProperty("books")
    var books: Array<Book>? = null

    @JsonProperty("books_count")
    var booksCount: Int? = null
}
