/*
 * Keeps an in-memory story list and a reading position for a list screen, and publishes changes
 * through LiveData that observers watch. Position is a story index, and pageNumber groups indices
 * in tens; moveToPage and moveToCarousel post a move only when these two disagree. The add,
 * insert, update and clear methods change the stories list directly, and observers only see a new
 * list when postStories is called. currentPage is a separate counter that only nextPage and
 * previousPage change.
 */
package app.stories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story

import app.story3.toUnitType

import kotlin.math.ceil
import kotlin.math.floor

class StoryListViewModel : ViewModel() {
    val stories = mutableListOf<Story>()
    val storiesLiveData = MutableLiveData<List<Story>>()
    /**
     * In the shown callers, the first value is a StoryAction ordinal and the second is the target
     * story index.
     */
    val positionLiveData = MutableLiveData<Pair<Int, Int>>()
    val storyLiveData = MutableLiveData<Pair<Int, Story>>()
    private val loadingState = MutableLiveData(false)
    var position = 0
    var pageNumber = 0
    private var currentPage = 0
    var isCarouselVisible: Boolean = false
    var pagingEnabled = false
    var carouselEnabled = false
    var storyType = FormatType.PV.toUnitType()

    val loadingValue get() = loadingState.value

    fun moveTo(where: Int, position: Int) {
        this.position = position
        postPosition(where, position)
    }

    fun moveToCarousel() {
        val currentPosition = this.currentPosition
        if (pageNumber != pageOfPosition()) {
            // Example: position 23 with pageNumber 0 sets pageNumber to 2 and posts a carousel
            // move to index 23. A position of 0 or below stores the position itself.
            pageNumber = if (currentPosition > 0) pageOfPosition() else currentPosition
            moveTo(StoryAction.CAROUSEL_MOVE.ordinal, currentPosition)
        }
    }

    fun moveToPage() {
        if (pageNumber != pageOfPosition()) {
            // Example: pageNumber 3 gives offset 30, so position becomes 30 and a page move to
            // index 30 is posted.
            val offset = pageNumber * 10
            moveTo(StoryAction.PAGE_MOVE.ordinal, offset)
        }
    }

    @Synchronized
    fun postStory(what: Int, story: Story) {
        storyLiveData.value = Pair(what, story)
    }

    fun updateStories(newStories: List<Story>) {
        newStories.forEach { newStory ->
            stories.forEachIndexed { i, story ->
                if (story.waId == newStory.waId) {
                    stories[i] = newStory
                    // Leaves the outer forEach lambda for this new story, so only the first story
                    // with the same waId is replaced. New stories with no match are dropped.
                    return@forEach
                }
            }
        }
    }

    fun previousPage() {
        if (currentPage > 0) {
            --currentPage
        }
    }

    // Replaces stories with a matching id and appends the ones not yet in the list
    fun addOrUpdateStories(newStories: List<Story>) {
        newStories.forEach { newStory ->
            var replaced = false
            for ((i, story) in stories.withIndex()) {
                if (story.waId == newStory.waId) {
                    stories[i] = newStory
                    replaced = true
                    break
                }
            }
            if (!replaced) {
                // Inserting at storyCount appends to the end, so a later entry in the same batch
                // with this waId replaces this one.
                insertStory(storyCount, newStory)
            }
        }
    }

    // Pages hold 10 stories each
    private fun pageOfPosition() = floor(position / 10.0).toInt()

    fun postPosition(where: Int, position: Int) {
        positionLiveData.value = Pair(where, position)
    }

    fun setLoadingState(value: Boolean) {
        loadingState.value = value
    }

    fun postStories(newStories: List<Story>) {
        storiesLiveData.value = newStories
    }

    fun addStories(newStories: List<Story>) {
        stories.addAll(newStories)
    }

    fun insertStory(position: Int, story: Story) {
        stories.add(position, story)
    }

    fun clearStories() {
        stories.clear()
    }

    fun nextPage() {
        currentPage++
    }

    fun getCurrentPage() = currentPage

    val currentPosition get() = position

    /**
     * Rounds up, so 25 stories give 3 pages and an empty list gives 0.
     */
    val pageCount get() = ceil(stories.size / 10.0).toInt()

    val storyCount: Int get() = stories.size

    fun getStory(position: Int): Story = stories[position]

    val formatType get() = storyType.toFormatType()

    fun getStoryTypeLabel() = storyType.label

    fun getLoadingState(): LiveData<Boolean> {
        return loadingState
    }

    companion object
}
