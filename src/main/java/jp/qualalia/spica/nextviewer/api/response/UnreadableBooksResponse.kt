/*
 * Maps a list of book ids; it is empty rather than null by default.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class UnreadableBooksResponse {
    @JsonProperty("book_ids")
    var bookIds: List<Int> = listOf()
}
