/*
 * Related-books response: a res_code plus artist and magazine sections that share the RelatedInfo
 * shape. Every type here, the nested ones included, implements Serializable, so the whole tree can
 * go through Java serialization.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

class RelatedBooksResponse : Serializable {
    @JsonProperty("res_code")
    var status: String? = null

    @JsonProperty("artist_related_info")
    var artistRelatedInfo: RelatedInfo? = null

    @JsonProperty("magazine_related_info")
    var magazineRelatedInfo: RelatedInfo? = null

    /**
     * A Kotlin nested class, so it holds no reference to the outer response. words and books are
     * separate arrays, and either may be null.
     */
    class RelatedInfo : Serializable {
        @JsonProperty("words")
        var words: Array<String>? = null

        @JsonProperty("books")
        var books: Array<Book>? = null

        /**
         * Flat book summary in which every field is a nullable String except categoryId, a
         * nullable Int that goes with categoryName.
         */
        class Book : Serializable {
            @JsonProperty("id")
            var id: String? = null

            @JsonProperty("xid")
            var xid: String? = null

            @JsonProperty("title")
            var title: String? = null

            @JsonProperty("outline")
            var outline: String? = null

            @JsonProperty("author")
            var author: String? = null

            @JsonProperty("publisher")
            var publisher: String? = null

            @JsonProperty("tag")
            var tag: String? = null

            @JsonProperty("category_id")
            var categoryId: Int? = null

            @JsonProperty("category_name")
            var categoryName: String? = null

            @JsonProperty("img")
            var imageUrl: String? = null

            @JsonProperty("link")
            var linkUrl: String? = null
        }
    }
}
