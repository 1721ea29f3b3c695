/*
 * Free-book list response with books, the server's books_count (not computed from the array) and
 * res_code as status, each null when absent.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class FreeBooksResponse : Serializable {

    @JsonProperty("books")
    var books: Array<FreeBook>? = null

    @JsonProperty("books_count")
    var booksCount: Int? = null

    @JsonProperty("res_code")
    var status: String? = null
}
