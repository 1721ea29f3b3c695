package app.stories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story

import app.story3.toUnitType

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Holds the loaded stories and the paging and carousel state for the list. Pages are 10 stories
 * wide, so positions 0 to 9 are page 0 and 10 to 19 are page 1.
 */
class StoryListViewModel : ViewModel() {
    private var stories = mutableListOf<Story>()
    private val storiesLiveData = MutableLiveData<List<Story>>()
    private var positionLiveData = MutableLiveData<Pair<Int, Int>>()
    private var storyLiveData = MutableLiveData<Pair<Int, Story>>()
    private val loadingState = MutableLiveData(false)
    private var position = 0
    private var pageNumber = 0
    private var currentPage = 0
    private var carouselVisible: Boolean = false
    private var pagingEnabled = false
    private var carouselEnabled = false
    private var storyType = FormatType.PV.toUnitType()

    fun getLoadingValue() = loadingState.value

    fun moveTo(where: Int, position: Int) {
        setPosition(position)
        postPosition(where, position)
    }

    fun moveToCarousel() {
        val currentPosition = getCurrentPosition()
        // Acts only when the stored page number differs from the page of the current position.
        // Position 25 is page 2, so nothing happens if pageNumber is already 2.
        if (pageNumber != pageOfPosition()) {
            // At position 0 this stores 0, the same value pageOfPosition gives.
            setPageNumber(if (currentPosition > 0) pageOfPosition() else currentPosition)
            moveTo(StoryAction.CAROUSEL_MOVE.ordinal, currentPosition)
        }
    }

    fun moveToPage() {
        if (pageNumber != pageOfPosition()) {
            // Jumps to the first position of the stored page; page 3 moves to position 30.
            val offset = pageNumber * 10
            moveTo(StoryAction.PAGE_MOVE.ordinal, offset)
        }
    }

    /**
     * The lock only serializes callers. LiveData.setValue still has to run on the main thread.
     */
    @Synchronized
    fun postStory(what: Int, story: Story) {
        storyLiveData.value = Pair(what, story)
    }

    fun updateStories(newStories: List<Story>) {
        // Only replaces stories whose waId is already in the list. Unmatched new stories are
        // dropped, and a replacement is a set, not a structural change, so iterating stories does
        // not throw.
        newStories.forEach { newStory ->
            stories.forEachIndexed { i, story ->
                if (story.waId == newStory.waId) {
                    stories[i] = newStory
                    // Leaves the outer forEach lambda, so scanning stops at the first matching
                    // waId and moves on to the next new story.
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
            // Only the first story with a matching waId is replaced. If newStories repeats an id,
            // the later copy replaces the one just appended.
            for ((i, story) in stories.withIndex()) {
                if (story.waId == newStory.waId) {
                    stories[i] = newStory
                    replaced = true
                    break
                }
            }
            if (!replaced) {
                insertStory(getStoryCount(), newStory)
            }
        }
    }

    // Pages hold 10 stories each
    private fun pageOfPosition() = floor(position / 10.0).toInt()

    fun setCarouselVisible(visible: Boolean) {
        this.carouselVisible = visible
    }

    fun postPosition(where: Int, position: Int) {
        positionLiveData.value = Pair(where, position)
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setPageNumber(pageNumber: Int) {
        this.pageNumber = pageNumber
    }

    fun setPagingEnabled(value: Boolean) {
        pagingEnabled = value
    }

    fun setCarouselEnabled(value: Boolean) {
        carouselEnabled = value
    }

    fun setStoryType(value: StoryType) {
        storyType = value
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

    /**
     * Throws IndexOutOfBoundsException when position is negative or greater than the story count.
     */
    fun insertStory(position: Int, story: Story) {
        stories.add(position, story)
    }

    fun clearStories() {
        stories.clear()
    }

    fun nextPage() {
        currentPage++
    }

    fun getPosition() = position

    fun getPositionLiveData() = positionLiveData

    fun getCurrentPage() = currentPage

    fun getCurrentPosition() = position

    /**
     * Rounds up, so 25 stories give 3 pages and an empty list gives 0.
     */
    fun getPageCount() = ceil(stories.size / 10.0).toInt()

    fun getPageNumber() = pageNumber

    /**
     * Returns the backing list itself, so changes made by the caller change this view model's
     * state.
     */
    fun getStories(): MutableList<Story> = stories

    fun getStoriesLiveData(): MutableLiveData<List<Story>> = storiesLiveData

    fun getStoryCount(): Int = stories.size

    fun getStory(position: Int): Story = stories[position]

    fun getFormatType() = storyType.toFormatType()

    fun getStoryType() = storyType

    fun getStoryTypeLabel() = storyType.label

    fun getStoryLiveData(): MutableLiveData<Pair<Int, Story>> {
        return storyLiveData
    }

    fun isCarouselVisible(): Boolean {
        return carouselVisible
    }

    fun getLoadingState(): LiveData<Boolean> {
        return loadingState
    }

    fun isPagingEnabled(): Boolean {
        return pagingEnabled
    }

    fun isCarouselEnabled(): Boolean {
        return carouselEnabled
    }

    companion object
}
