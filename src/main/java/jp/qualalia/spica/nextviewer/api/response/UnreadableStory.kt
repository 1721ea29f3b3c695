/*
 * Immutable record of book id, wa id and format type; equality compares all three.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

data class UnreadableStory(
    @JsonProperty("book_id")
    val bookId: Int,

    @JsonProperty("wa_id")
    val waId: Int,

    @JsonProperty("format_type")
    val formatType: Int
)
