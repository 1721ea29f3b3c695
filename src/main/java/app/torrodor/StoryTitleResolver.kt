/*
 * Chooses between a story's sample xid and normal xid by the content type parsed from the normal
 * xid, and forwards story and detail fetches to the repository.
 */
package app.torrodor

import app.data.repository.StoryRepository
import app.story2.StoryIdParser
import app.story3.SampleType
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import io.reactivex.Single

class StoryTitleResolver(private val storyRepository: StoryRepository) {
    fun resolveTitle(story: Story): String {
        val normalXid = story.xid
        // A null sample xid short-circuits to the normal xid, or to empty when that is null too;
        // an unparsable xid yields empty.
        if (story.sampleXid == null) return story.xid ?: ""
        val storyId = StoryIdParser.parse(normalXid ?: "") ?: return ""
        return if (isSampleType(storyId.contentType.toString())) story.sampleXid!! else story.xid ?: ""
    }

    fun isSampleType(contentType: String): Boolean {
        if (contentType.isEmpty()) return false
        return when (contentType.toInt()) {
            SampleType.SAMPLE.code() -> true
            // Here NORMAL maps to false, so a normal-type story keeps its normal xid, while the
            // other four listed codes select the sample xid.
            SampleType.NORMAL.code() -> false
            SampleType.JIKKURI.code() -> true
            SampleType.IKKINI.code() -> true
            SampleType.ACTUALLY.code() -> true
            else -> false
        }
    }

    fun fetchStories(bookId: Int, formatType: FormatType, exId: Int): Single<Story> = storyRepository.getStory(bookId, formatType, exId)

    fun fetchStoryPage(bookId: Int, formatType: FormatType, exId: Int): Single<Story> = storyRepository.getStoryDetail(bookId, formatType, exId)
}
