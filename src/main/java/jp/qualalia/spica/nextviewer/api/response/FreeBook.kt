/*
 * Jackson-mapped, Java-serializable model of one free book; every JSON field is nullable, and
 * authorNames builds a display string from the authors array on each read.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class FreeBook : Serializable {
    val authorNames: String
        get() {
            var names = ""
            authors?.forEach {
                if (names.isNotEmpty()) {
                    names += " "
                }
                names += it.authorName
            }
            return names
        }

    @JsonProperty("authors")
    var authors: Array<Author>? = null

    @JsonProperty("book_id")
    var bookId: String? = null

    @JsonProperty("book_name")
    var bookName: String? = null

    @JsonProperty("thumbnail_l_url")
    var thumbnailLargeUrl: String? = null

    @JsonProperty("thumbnail_s_url")
    var thumbnailSmallUrl: String? = null

    @JsonProperty("thumbnail_url")
    var thumbnailUrl: String? = null

    @JsonProperty("type")
    var type: String? = null

    @JsonProperty("xid")
    var xid: String? = null
}
