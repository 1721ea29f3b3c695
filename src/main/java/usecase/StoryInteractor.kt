package usecase

import app.data.repository.StoryRepository
import io.reactivex.Single
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story

/** The episode to resume: the book's episode exId of this type, from the server or the local table. */
class StoryInteractor(private val storyRepository: StoryRepository) {
    fun execute(bookId: Int, formatType: FormatType, exId: Int): Single<Story> =
        storyRepository.getStory(bookId, formatType, exId)
}
