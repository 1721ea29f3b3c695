/*
 * Maps a list of UnreadableStory entries; it defaults to an empty list.
 */
package jp.qualalia.spica.nextviewer.api.response

import com.fasterxml.jackson.annotation.JsonProperty

class UnreadableStoriesResponse {
    @JsonProperty("stories")
    var stories: List<UnreadableStory> = listOf()
}
