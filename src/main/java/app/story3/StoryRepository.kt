/*
 * Maps stories between the API-side Story objects and StoryEntity rows stored through
 * AppDatabase's storyDao, and wraps each database access in an RxJava Single or Completable whose
 * work runs only when subscribed. Writes go through insertStories, which copies every Story field
 * onto a StoryEntity. Reads map rows back through the private toStory extension, which also
 * inspects the cache directory so each returned Story carries a DownloadState. Neighbour lookups
 * resolve a story's stored number and then fetch the row numbered one higher or lower. Nothing
 * here picks a scheduler, so database and file work happens on whatever thread the caller
 * subscribes on.
 */
package app.story3

import android.content.Context
import app.book.storage.DateTimeConverter
import app.book.storage.LocalDateConverter
import app.config.FileUtils
import app.exception.StoryNotDownloadedException
import app.exception.StoryNotFoundException
import app.storage.DownloadState
import jp.qualalia.spica.nextviewer.AppDatabase
import jp.qualalia.spica.nextviewer.api.response.DiscountInfo
import jp.qualalia.spica.nextviewer.api.response.SampleInfo
import jp.qualalia.spica.nextviewer.api.response.UnreadableStory
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * Holds the database and a Context that is used only to build cache directory paths in
 * isDownloaded.
 */
class StoryRepository(
        private val database: AppDatabase,
        private val context: Context) {

    fun insertStories(
            bookId: Int,
            formatType: FormatType,
            stories: List<Story>): Completable {
        // There is no try/catch here; an exception from a !! unwrap, the toInt conversion or the
        // DAO insert is thrown inside create, and RxJava's create operator reports it to the
        // subscriber as onError.
        return Completable.create { emitter ->

            val storyEntities: MutableList<StoryEntity> = mutableListOf()
            stories.forEach { story ->

                val exId: Int = story.waId!!.toInt()
                // Several fields are stored under differently named columns (subtitle as
                // publisherNames, author as tagNames, isSelected as isFavorite, cartCount as
                // contentType); toStory reverses each pairing, so a round trip keeps the values.
                val publisherNames: String = story.subtitle
                val tagNames: String = story.author
                val bookSummary: String = story.label ?: ""
                val isFavorite: Boolean = story.isSelected
                val contentType: Int = story.cartCount
                val name: String = story.waTitle!!
                val point: Int = story.point!!
                val unitPoint: Int = story.unitPoint!!
                val no: Int = story.waNo!!
                val pages: Int = story.pages!!
                val isNewArrival: Boolean = story.isNewArrival
                val isPrecedeRelease: Boolean = story.isPrecedeRelease
                val isAvailableSample: Boolean = story.isSampleAvailable
                val isJikkuriType: Boolean = story.isJikkuriType
                // The three sample fields are kept only for Jikkuri-type stories; for any other
                // story they are stored as null even when sampleInfo is present.
                val sampleNumberOfPages: Int? = if (isJikkuriType) {
                    story.sampleInfo?.numberOfPages
                } else {
                    null
                }
                val sampleStartDateTimestamp = if (isJikkuriType) {
                    // let converts only a non-null timestamp, while the discount timestamps below
                    // are passed to longToDateTime as nullable values directly, which that
                    // converter's signature allows.
                    story.sampleInfo?.startDateTimestamp?.let { DateTimeConverter.longToDateTime(it) }
                } else {
                    null
                }
                val sampleEndDateTimestamp = if (isJikkuriType) {
                    story.sampleInfo?.endDateTimestamp?.let { DateTimeConverter.longToDateTime(it) }
                } else {
                    null
                }
                val isPointBack: Boolean = story.isCampaign
                val isDownloadable = story.isDownloadable
                val isPurchasable = story.isPurchasable
                val isPurchased = story.isPurchased
                val sampleType = SampleTypeConverters.stringToSampleType(story.sampleType)
                val storySummary = story.description ?: ""
                val thumbnailUrl = story.thumbnailUrl!!
                // Slashes are swapped for hyphens before parsing, so a slash-separated value
                // reaches LocalDateConverter in hyphenated form; a null expiredDate stays null
                // through the safe call.
                val expiredDate = LocalDateConverter.stringToDate(story.expiredDate?.replace("/", "-"))
                val discountStartDateTime = DateTimeConverter.longToDateTime(story.discountInfo?.startDateTimestamp)
                val discountEndDateTime = DateTimeConverter.longToDateTime(story.discountInfo?.endDateTimestamp)

                // The arguments are positional, so their order must match StoryEntity's parameter
                // list; unitPoint precedes point and no comes after isPrecedeRelease, unlike the
                // order in which the values are read above.
                val storyEntity = StoryEntity(
                        bookId,
                        exId,
                        formatType,
                        publisherNames,
                        tagNames,
                        bookSummary,
                        isFavorite,
                        contentType,
                        name,
                        unitPoint,
                        point,
                        pages,
                        isNewArrival,
                        isPrecedeRelease,
                        no,
                        isPurchased,
                        isPurchasable,
                        isDownloadable,
                        isPointBack,
                        isAvailableSample,
                        isJikkuriType,
                        sampleNumberOfPages,
                        sampleStartDateTimestamp,
                        sampleEndDateTimestamp,
                        sampleType,
                        storySummary,
                        thumbnailUrl,
                        expiredDate,
                        discountStartDateTime,
                        discountEndDateTime)

                storyEntities.add(storyEntity)
            }

            // All rows are inserted in a single DAO call after the loop, so a mapping failure on
            // any story leaves the database untouched.
            database.storyDao().insertStories(storyEntities)
            emitter.onComplete()
        }
    }

    /**
     * Deletes the row matching each unreadable story by book id, format type (converted from its
     * int code) and waId, then emits the same input list so callers can chain on it. The first
     * failing delete stops the loop, and deletes already done are not undone here.
     */
    fun markUnreadable(
            stories: List<UnreadableStory>): Single<List<UnreadableStory>> {
        return Single.create { emitter ->
            try {
                stories.forEach { story ->
                    database.storyDao().deleteStory(
                            story.bookId,
                            FormatTypeConverters.intToFormatType(story.formatType),
                            story.waId)
                }
                emitter.onSuccess(stories)
            } catch (t: Throwable) {
                emitter.onError(t)
            }
        }
    }

    fun getStories(bookId: Int, formatType: FormatType): Single<List<Story>> {
        return Single.create { emitter ->
            try {
                // orEmpty turns a null DAO result into an empty list, so a book with no stored
                // rows emits an empty list instead of an error.
                val storyEntities = database.storyDao()
                        .getAllStories(bookId, formatType).orEmpty()

                val stories: MutableList<Story> = mutableListOf()
                storyEntities.forEach { storyEntity ->
                    stories.add(storyEntity.toStory(bookId, formatType))
                }

                emitter.onSuccess(stories)
            } catch (t: Exception) {
                emitter.onError(t)
            }
        }
    }

    /**
     * The limit is applied in memory after the DAO returns every row from offset onward, and the
     * Int in the pair is the size of the trimmed list, not a total. For example, 30 rows past the
     * offset with count 10 yield 10 stories and 10. A negative count makes take throw, and that
     * reaches the subscriber as an error.
     */
    fun getStoriesWithCount(
            bookId: Int,
            formatType: FormatType,
            offset: Int,
            count: Int): Single<Pair<List<Story>, Int>> {
        return retrieveStoriesByBookId2(bookId, formatType, offset)
                .flatMap { stories: List<Story> ->
                    Single.create { emitter: SingleEmitter<Pair<List<Story>, Int>> ->
                        emitter.onSuccess(stories.take(count).let { it to it.size })
                    }
                }
    }

    private fun retrieveStoriesByBookId2(
            id: Int, formatType: FormatType, start: Int): Single<List<Story>> {
        return Single.create { emitter ->
            try {
                // Unlike getStories, the result is used without orEmpty because it is declared
                // non-null.
                val storyEntities: List<StoryEntity> = database
                        .storyDao()
                        .getStoriesWithOffset(id, formatType, start)

                val stories: MutableList<Story> = mutableListOf()
                storyEntities.forEach { storyEntity ->
                    stories.add(storyEntity.toStory(id, formatType))
                }

                emitter.onSuccess(stories)
            } catch (t: Exception) {
                emitter.onError(t)
            }
        }
    }

    fun getStory(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return Single.create { emitter ->
            try {
                // A missing row becomes StoryNotFoundException, which the catch below delivers
                // through onError.
                val storyEntity = database.storyDao()
                        .getStory(bookId, formatType, exId)
                        ?: throw StoryNotFoundException()
                emitter.onSuccess(storyEntity.toStory(bookId, formatType))
            } catch (t: Exception) {
                emitter.onError(t)
            }
        }
    }

    // A story counts as downloaded when its cached header and content files exist;
    // the cache folder name joins book id, story id and a suffix for the format type.
    fun isDownloaded(bookId: Int, formatType: FormatType, exId: Int): Boolean {
        // The when is exhaustive over FV and PV, so adding a FormatType requires a suffix here.
        // For example, bookId 12 with exId 5 in FV gives the folder name "12+5+1".
        val bookIdWithStory = when (formatType) {
        FormatType.FV -> "$bookId+$exId+1"
            FormatType.PV -> "$bookId+$exId+3"
        }

        // Header files are looked for only in the fixed 64kb_QVGA_h subfolder of the story's
        // header folder.
        val headerDirectoryPath = "${context.getCacheDir()}/header/${bookIdWithStory}/64kb_QVGA_h"
        val contentDirectoryPath = "${context.getCacheDir()}/content/${bookIdWithStory}"
        // The content path is passed first and the header path second.
        return FileUtils.allContentFilesExist(
                contentDirectoryPath, headerDirectoryPath)
    }

    /**
     * Reverses the insertStories mapping. The bookId and formatType parameters are used only for
     * the download check, while displayNumber and formatType are copied from the entity's own
     * fields. The cache check runs for every row converted, so each read also does file-system
     * work.
     */
    private fun StoryEntity.toStory(
            bookId: Int,
            formatType: FormatType
    ): Story {
        val story = Story()
        story.displayNumber = this.bookId
        story.formatType = this.formatType
        story.label = this.bookSummary
        story.subtitle = this.publisherNames
        story.author = this.tagNames
        story.isSelected = this.isFavorite
        story.cartCount = this.contentType
        // exId is turned back into the String form that insertStories parsed.
        story.waId = this.exId.toString()
        story.waTitle = this.name
        story.unitPoint = this.unitPoint
        story.point = this.point
        story.pages = this.pages
        story.isNewArrival = this.isNewArrival
        story.isPrecedeRelease = this.isPrecedeRelease
        story.waNo = this.no
        story.isSampleAvailable = this.isAvailableSample

        // A SampleInfo is always attached, even for stories whose sample columns were stored as
        // null.
        val sampleInfo: SampleInfo = SampleInfo()
        sampleInfo.numberOfPages = this.sampleNumberOfPages
        sampleInfo.startDateTimestamp = DateTimeConverter.dateTimeToLong(this.sampleStartDateTimestamp)
        sampleInfo.endDateTimestamp = DateTimeConverter.dateTimeToLong(this.sampleEndDateTimestamp)
        story.sampleInfo = sampleInfo

        story.isPurchased = this.isPurchased
        story.isPurchasable = this.isPurchasable
        story.isDownloadable = this.isDownloadable
        story.isCampaign = this.isPointBack
        story.sampleType = SampleTypeConverters.sampleTypeToString(this.sampleType)
        story.description = this.storySummary
        story.thumbnailUrl = this.thumbnailUrl
        // Availability is not stored in the database; it is recomputed from the cache folders on
        // every read.
        story.availability = if (isDownloaded(bookId, formatType, this.exId)) {
            DownloadState.DOWNLOADED
        } else {
            DownloadState.NONE
        }
        // The slash-to-hyphen replacement made on insert is not reversed here.
        story.expiredDate = LocalDateConverter.dateToString(this.expiredDate)

        val discountInfo = DiscountInfo()
        discountInfo.startDateTimestamp = DateTimeConverter.dateTimeToLong(this.discountStartDateTime)
        discountInfo.endDateTimestamp = DateTimeConverter.dateTimeToLong(this.discountEndDateTime)
        story.discountInfo = discountInfo

        return story
    }

    fun getNextStory(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return Single.create { e ->
            try {
                // getNo gives the stored number of the current story, and the next story is the
                // row with that number plus one; for example, number 4 looks up 5. A gap in the
                // numbering therefore ends in StoryNotFoundException.
                val index = database.storyDao().getNo(bookId, formatType, exId)

                val storyEntity = database.storyDao().getStoryByNo(bookId, formatType, index + 1) ?: throw StoryNotFoundException()
                e.onSuccess(storyEntity.toStory(bookId, formatType))
            } catch (t: Exception) {
                e.onError(t)
            }
        }
    }

    /**
     * Same lookup as getNextStory, but fails with StoryNotDownloadedException when the next row
     * exists and its cached files are not all present. A missing row still gives
     * StoryNotFoundException.
     */
    fun getNextDownloadedStory(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return Single.create { e ->
            try {
                val index = database.storyDao().getNo(bookId, formatType, exId)

                val storyEntity = database.storyDao().getStoryByNo(bookId, formatType, index + 1) ?: throw StoryNotFoundException()
                val story = storyEntity.toStory(bookId, formatType)
                if (story.availability != DownloadState.DOWNLOADED) {
                    throw StoryNotDownloadedException()
                }
                e.onSuccess(story)
            } catch (t: Exception) {
                e.onError(t)
            }
        }
    }

    fun getPreviousDownloadedStory(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return Single.create { e ->
            try {
                val index = database.storyDao().getNo(bookId, formatType, exId)

                // The previous story is the row numbered one lower; if no such row exists, the
                // result is StoryNotFoundException rather than StoryNotDownloadedException.
                val storyEntity = database.storyDao().getStoryByNo(bookId, formatType, index - 1) ?: throw StoryNotFoundException()
                val story = storyEntity.toStory(bookId, formatType)
                if (story.availability != DownloadState.DOWNLOADED) {
                    throw StoryNotDownloadedException()
                }
                e.onSuccess(story)
            } catch (t: Exception) {
                e.onError(t)
            }
        }
    }
}
