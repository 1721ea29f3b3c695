/*
 * Holds one book record as Jackson fills it from JSON, plus derived getters for display. Raw
 * fields mirror the JSON keys; page and coma each hold a BookDetail, and containsPage,
 * containsComa and containsBoth only test whether those objects are non-null. The name getters
 * join authors, tags or publishers with single spaces and return an empty string when the array is
 * null. The underscore-prefixed Boolean? flags are read through JsonIgnore-annotated getters that
 * turn null into false.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/*
description :マンガなどのデータそのもの
 */

class Book : Serializable {
    @JsonProperty("authors")
    var authors: Array<Author>? = null

    @JsonProperty("book_id")
    var bookId: String? = null

    @JsonProperty("book_kana")
    var bookKana: String? = null

    @JsonProperty("book_name")
    var bookName: String? = null

    @JsonProperty("contains_unread")
    var containsUnread: Boolean? = null

    /**
     * Bound from the description key; starts as an empty string, so it is empty rather than null
     * when the key is absent.
     */
    @JsonProperty("description")
    var bookSummary = ""

    @JsonProperty("page")
    var page: BookDetail? = null

    @JsonProperty("coma")
    var coma: BookDetail? = null

    @JsonProperty("publishers")
    var publishers: Array<PublisherCompany>? = null

    @JsonProperty("tags")
    var tags: Array<Tag>? = null

    @JsonProperty("thumbnail_s_url")
    var thumbnailSmallUrl: String? = null

    @JsonProperty("thumbnail_l_url")
    var thumbnailLargeUrl: String? = null

    @JsonProperty("thumbnail_url")
    var thumbnailUrl: String? = null

    @JsonProperty("favorite")
    var favorite: Boolean? = null

    /**
     * Non-null Int that reads 0 when content_type is absent.
     */
    @JsonProperty("content_type")
    var contentType: Int = 0

    /**
     * Raw nullable flag; read it through purchasable, which maps null to false.
     */
    @JsonProperty("purchasable")
    var _purchasable: Boolean? = null

    @JsonProperty("latest_release")
    var latestRelease: String? = null

    @JsonProperty("last_purchase")
    var lastPurchase: String? = null

    /**
     * Raw nullable flag; read it through concatenateImages, which maps null to false.
     */
    @JsonProperty("concatenate_images")
    var _concatenateImages: Boolean? = null

    @JsonProperty("report_approved")
    var reportApproved: Boolean? = null

    /**
     * Raw nullable flag; read it through downloadable, which maps null to false.
     */
    @JsonProperty("downloadable")
    var _downloadable: Boolean? = null


    // Helper

    var inBookshelf: Boolean = true

    /**
     * Helper flag with no explicit JSON key; starts false, while inBookshelf above starts true.
     */
    var isPadding: Boolean = false

    /**
     * マンガの中身[BookDetail]からページとコマの両方を含むかを判断する
     *
     * @return Booleanフラグ
     */
    val containsBoth: Boolean
        get() = this.containsPage && this.containsComa

    /**
     * マンガの中身[BookDetail]からページのデータを含むかを判断する
     *
     * @return Booleanフラグ
     */
    val containsPage: Boolean
        get() = page != null

    /**
     * マンガの中身[BookDetail]からコマのデータを含むかを判断する
     *
     * @return Booleanフラグ
     */
    val containsComa: Boolean
        get() = coma != null

    /**
     * Uses only the first author's kana: authors with kana "A" then "B" give "A". A null array, an
     * empty array or a null kana on the first author gives an empty string.
     */
    val authorKanas: String
        get() {
            val authors = authors
            var authorKanas = ""
            if (authors != null && authors.isNotEmpty()) {
                val firstAuthor: Author? = authors.firstOrNull()
                val firstAuthorKana = firstAuthor?.authorKana
                if (firstAuthorKana != null) {
                    authorKanas += firstAuthorKana
                }
            }
            return authorKanas
        }

    val authorNames: String
        get() {
            val authors = this.authors ?: return ""
            var authorNames = ""
            for (author in authors) {
                // A space goes before each name except while nothing has been built yet, so there
                // is no leading space: names X and Y give "X Y".
                if (authorNames.isNotEmpty()) {
                    authorNames += " "
                }
                authorNames += author.authorName
            }
            return authorNames
        }

    /**
     * Same joining as authorNames over tag names: tags X and Y give "X Y"; null tags give an empty
     * string.
     */
    val tagNames: String
        get() {
            val tags = this.tags ?: return ""
            var tagNames = ""
            for (tag in tags) {
                if (tagNames.isNotEmpty()) {
                    tagNames += " "
                }
                tagNames += tag.tagName
            }
            return tagNames
        }

    /**
     * Same joining over publisher names; a null publishers array gives an empty string.
     */
    val publisherNames: String
        get() {
            val publishers = this.publishers ?: return ""
            var publisherNames = ""
            for (publisherCompany in publishers) {
                if (publisherNames.isNotEmpty()) {
                    publisherNames += " "
                }
                publisherNames += publisherCompany.publisherName
            }
            return publisherNames
        }

    /**
     * Null-safe view of _purchasable: an absent or null value reads as false.
     */
    @get:JsonIgnore
    val purchasable: Boolean
        get() = _purchasable ?: false

    /**
     * Null-safe view of _concatenateImages, false when null.
     */
    @get:JsonIgnore
    val concatenateImages: Boolean
        get() = _concatenateImages ?: false

    /**
     * Null-safe view of _downloadable, false when null.
     */
    @get:JsonIgnore
    val downloadable: Boolean
        get() = _downloadable ?: false
}
