/*
 * Stories response with status, type, a Book, the Story array and stories_total_count as
 * storiesCount, all nullable; storiesCount comes from the server, not from the array's size.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty
import jp.qualalia.spica.nextviewer.data.local.story.Story

class StoriesResponse {
    @JsonProperty("res_code")
    var status: String? = null

    @JsonProperty("type")
    var type: String? = null

    @JsonProperty("stories_total_count")
    var storiesCount: Int? = null

    @JsonProperty("book")
    var book: Book? = null

    @JsonProperty("stories")
    var stories: Array<Story>? = null
}
