/*
 * Book detail reply: res_code lands in status and the book object in book, both nullable.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * マンガの詳細データのレスポンス
 */

class BookResponse {
    @JsonProperty("res_code")
    var status: String? = null

    @JsonProperty("book")
    var book: Book? = null
}
