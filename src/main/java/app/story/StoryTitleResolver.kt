/*
 * Chooses which xid identifies a story and forwards story lookups to the repository. resolveTitle
 * parses the normal xid and uses isSampleType on its content type to decide whether to return the
 * sample xid. The fetch and availability methods delegate unchanged.
 */
package app.story

import app.data.repository.StoryRepository
import app.story2.StoryIdParser
import app.story3.SampleType
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import io.reactivex.Single

class StoryTitleResolver(
    private val storyRepository: StoryRepository
) {

    fun resolveTitle(story: Story): String {
        val normalXid = story.xid
        // Without a sample xid the normal xid is returned, or an empty string when it is also
        // null.
        if (story.sampleXid == null ) return story.xid ?: ""
        val storyId = StoryIdParser.parse(normalXid ?: "") ?: return ""
        return if (isSampleType(storyId.contentType.toString())) story.sampleXid!! else story.xid ?: ""
    }

    fun isSampleType(contentType: String): Boolean {
        if (contentType.isEmpty()) return false
        // toInt throws NumberFormatException for non-numeric text; any of the five listed
        // SampleType codes, NORMAL included, counts as a sample type.
        return when (contentType.toInt()) {
            SampleType.SAMPLE.code() -> true
            SampleType.NORMAL.code() -> true
            SampleType.JIKKURI.code() -> true
            SampleType.IKKINI.code() -> true
            SampleType.ACTUALLY.code() -> true
            else -> false
        }
    }

    fun fetchStories(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return storyRepository.getStoryPreview(bookId, formatType, exId)
    }

    fun fetchStoryPage(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return storyRepository.getStoryDetail(bookId, formatType, exId)
    }

    fun isAvailable(bookId: Int, formatType: FormatType, waId: Int): Boolean {
        return storyRepository.isStoryAvailable(bookId, formatType, waId)
    }
}
