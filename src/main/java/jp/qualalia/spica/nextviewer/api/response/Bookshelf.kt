/*
 * One bookshelf entry with its name and id, both nullable strings bound by Jackson.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 本棚APIの返り値
 */
class Bookshelf {
    @JsonProperty("bookshelf_name")
    var bookshelfName: String? = null

    @JsonProperty("bookshelf_id")
    var bookshelfId: String? = null
}
