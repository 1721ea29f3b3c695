/*
 * Fetches a book's stories, a single story and the book's unreadable stories from the remote API,
 * each wrapped in an RxJava Single. Each public getter uses Single.create, so nothing runs until
 * subscription, and each subscription runs a private fetch method. That method points ApiClient at
 * its endpoint, initializes it, sends the request with cookie = true, parses the JSON and passes a
 * value or an error to the emitter. The story fetchers copy book-level fields onto every Story and
 * mark it downloaded when its header and content files exist under the app cache directory.
 * getStories2 pages through the whole list in a blocking loop, while the other fetchers receive
 * their result through an ApiClient callback.
 */
package app.data.remote

import android.content.Context
import api.ApiClient
import api.ApiResult
import app.config.FileUtils
import app.core.JsonContent
import app.result.Result
import app.storage.DownloadState
import app.story3.toUnitType
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import errors.ApiException
import io.reactivex.Single
import io.reactivex.SingleEmitter
import jp.qualalia.spica.nextviewer.api.response.PublisherCompany
import jp.qualalia.spica.nextviewer.api.response.StoriesResponse
import jp.qualalia.spica.nextviewer.api.response.Tag
import jp.qualalia.spica.nextviewer.api.response.UnreadableStoriesResponse
import jp.qualalia.spica.nextviewer.api.response.UnreadableStory
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story

/**
 * 話一覧・話詳細・閲覧できない話を API から取得する。
 */
class StoryRepository(private val context: Context) {

    /**
     * Used only by fetchStories, as both the requested count and the stop test. A page shorter
     * than 100 ends the loop, so 250 stories take offsets 0, 100 and 200 and stop when 50 come
     * back. Exactly 200 stories take a third request at offset 200 that returns 0.
     */
    private val pageSize = 100

    /**
     * 閲覧に必要なファイル（header / content）がキャッシュ済みか確認する。
     *
     * - header: context.cacheDir/header/{bookId}+{exId}+N/64kb_QVGA_h  (FV=1, PV=3)
     * - content: context.cacheDir/content/{bookId}+{exId}+N
     */
    private fun hasCachedFiles(bookId: Int, formatType: FormatType, exId: Int): Boolean {
        // The directory name joins bookId, exId and a per-format suffix with '+'. For example,
        // bookId 12 and exId 5 in FV give "12+5+1". The when has no else branch, so it must cover
        // every FormatType constant.
        val prefix = when (formatType) {
            FormatType.FV -> "${bookId}+${exId}+1"
            FormatType.PV -> "${bookId}+${exId}+3"
        }
        // The header is one level deeper than the content: a fixed file name inside the prefix
        // directory. Both paths are rooted at context.cacheDir.
        val headerPath = "${context.cacheDir}/header/$prefix/64kb_QVGA_h"
        val contentPath = "${context.cacheDir}/content/${prefix}"
        // Passes the content path first and the header path second. Whether the files count as
        // cached is decided entirely by FileUtils.allContentFilesExist.
        return FileUtils.allContentFilesExist(contentPath, headerPath)
    }

    /**
     * Blocks the subscribing thread, because ApiClient.execute returns a Result directly instead
     * of using a callback. Every page is collected into allStories and emitted once, after the
     * last page. A parse error or a thrown null check escapes this method, and Single.create turns
     * an exception thrown in its lambda into onError.
     */
    private fun fetchStories(
        bookId: Int,
        formatType: FormatType,
        emitter: SingleEmitter<List<Story>>
    ) {
        // Every fetcher in this class calls configureEndpoint before initialize, in this order.
        ApiClient.configureEndpoint(context)
        ApiClient.initialize(context)
        val allStories = mutableListOf<Story>()
        // Starts at the first story and grows by pageSize after each full page.
        var offset = 0

        while (true) {
            // Each page sends bookshelf=false and count equal to pageSize.
            val result = ApiClient.execute(
                path = "v3/auth/stories",
                params = listOf(
                    "book_id" to bookId.toString(),
                    "type" to formatType.toUnitType(),
                    "offset" to offset.toString(),
                    "count" to pageSize.toString(),
                    "bookshelf" to false
                ),
                cookie = true
            )

            when (result) {
                is Result.Failure -> {
                    // A failure on any page discards the pages already collected and returns
                    // without onSuccess. The error is skipped if the subscriber has disposed.
                    if (!emitter.isDisposed) emitter.onError(result.getError().exception)
                    return
                }
                is Result.Success -> {
                    // A hard cast, so a Success holding anything but JsonContent throws
                    // ClassCastException.
                    val content = result.getValue() as JsonContent
                    // Builds a new mapper for every page. Unknown JSON properties are ignored, and
                    // KotlinModule lets Jackson construct Kotlin classes.
                    val mapper = ObjectMapper().apply {
                        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        registerModule(KotlinModule.Builder().build())
                    }
                    val storiesResponse: StoriesResponse = mapper.readValue(
                        content.content,
                        StoriesResponse::class.java
                    )

                    // A missing stories array becomes an empty list. Its size 0 differs from
                    // pageSize, so the loop ends after this page.
                    val stories = storiesResponse.stories?.toList() ?: mutableListOf()
                    val displayNumber = storiesResponse.book?.bookId?.toInt()
                    // "coma" maps to FV, "page" to PV, and any other or missing value leaves
                    // story.formatType null. The cache lookup below uses the formatType argument,
                    // not this value.
                    val formatTypeFromResponse = when (storiesResponse.type) {
                        "coma" -> FormatType.FV
                        "page" -> FormatType.PV
                        else -> null
                    }
                    val responsePublishers: Array<PublisherCompany>? = storiesResponse.book?.publishers
                    val responseTags: Array<Tag>? = storiesResponse.book?.tags
                    val responseLabel = storiesResponse.book?.bookSummary
                    val responseSelected = storiesResponse.book?.favorite
                    val responseCartCount = storiesResponse.book?.contentType

                    // Every story on the page receives the same book-level values. subtitle is
                    // built from the publishers and author from the tags. isSelected and cartCount
                    // require book.favorite and book.contentType to be present in the response.
                    stories.forEach { story ->
                        story.displayNumber = displayNumber
                        story.formatType = formatTypeFromResponse
                        story.publishers = responsePublishers
                        story.subtitle = story.joinPublisherNames(responsePublishers)
                        story.tags = responseTags
                        story.author = story.joinTagNames(responseTags)
                        story.label = responseLabel
                        story.isSelected = responseSelected!!
                        story.cartCount = responseCartCount!!
                        // Converts waId to Int and uses it as exId. The argument formatType
                        // chooses the directory suffix.
                        story.availability = if (hasCachedFiles(bookId, formatType, story.waId!!.toInt()))
                            DownloadState.DOWNLOADED else DownloadState.NONE
                        allStories.add(story)
                    }

                    // A full page means there may be more, so the loop requests the next offset.
                    if (stories.size != pageSize) break
                    offset += pageSize
                }
            }
        }

        // Reached only through the break. The emitted list holds the stories of all pages in
        // request order.
        emitter.onSuccess(allStories)
    }

    /**
     * Fetches one page at the caller's offset and count, without a bookshelf parameter. It emits
     * the page together with the response's storiesCount. The try only covers exceptions thrown
     * while issuing the request.
     */
    private fun fetchStoriesPage(
        bookId: Int,
        formatType: FormatType,
        offset: Int,
        count: Int,
        emitter: SingleEmitter<Pair<List<Story>, Int>>
    ) {
        try {
            ApiClient.configureEndpoint(context)
            ApiClient.initialize(context)
            ApiClient.get(
                path = "v3/auth/stories",
                params = listOf(
                    "book_id" to bookId.toString(),
                    "type" to formatType.toUnitType(),
                    "offset" to offset.toString(),
                    "count" to count.toString()
                ),
                cookie = true
            ) { map ->
                if (emitter.isDisposed) return@get

                // Wraps the response map and tells ApiResult which class to parse the body into.
                val apiResult = ApiResult(map, StoriesResponse::class.java)
                if (apiResult.isSuccess) {
                    // A safe cast: a value of another type gives null. The page then succeeds as
                    // an empty list with a count of 0.
                    val storiesResponse: StoriesResponse? =
                        apiResult.value as? StoriesResponse
                    val stories = storiesResponse?.stories?.toList() ?: mutableListOf()
                    val displayNumber = storiesResponse?.book?.bookId?.toInt()
                    val formatTypeFromResponse = when (storiesResponse?.type) {
                        "coma"  -> FormatType.FV
                        "page"  -> FormatType.PV
                        else    -> null
                    }
                    val responsePublishers = storiesResponse?.book?.publishers
                    val responseTags = storiesResponse?.book?.tags
                    val responseLabel = storiesResponse?.book?.bookSummary
                    val responseSelected = storiesResponse?.book?.favorite
                    val responseCartCount = storiesResponse?.book?.contentType
                    // Falls back to 0 when the response or its storiesCount is absent.
                    val responseStoriesCount = storiesResponse?.storiesCount ?: 0

                    // Fills each story the same way as fetchStories, including the non-null
                    // requirement on favorite and contentType and the cache check keyed by waId.
                    stories.forEach { story ->
                        story.displayNumber = displayNumber
                        story.formatType = formatTypeFromResponse
                        story.publishers = responsePublishers
                        story.subtitle = story.joinPublisherNames(responsePublishers)
                        story.tags = responseTags
                        story.author = story.joinTagNames(responseTags)
                        story.label = responseLabel
                        story.isSelected = responseSelected!!
                        story.cartCount = responseCartCount!!
                        story.availability = if (hasCachedFiles(bookId, formatType, story.waId!!.toInt()))
                            DownloadState.DOWNLOADED else DownloadState.NONE
                    }

                    // The second element is the response's storiesCount, not stories.size. For a
                    // count of 20, the page holds at most what the server returned.
                    emitter.onSuccess(Pair(stories, responseStoriesCount))
                } else {
                    // An error with a response code becomes an ApiException carrying that code.
                    // Without a code, a bare Throwable with no message is sent.
                    val code = apiResult.resCode
                    if (code != null) {
                        emitter.onError(ApiException(code))
                    } else {
                        emitter.onError(Throwable())
                    }
                }
            }
        } catch (e: Exception) {
            // Skips the error when the subscriber has already disposed.
            if (!emitter.isDisposed) emitter.onError(e)
        }
    }

    /**
     * Works like fetchStoriesPage, except that the request also sends bookshelf=false, the same
     * value fetchStories sends.
     */
    private fun fetchBookshelfStoriesPage(
        bookId: Int,
        formatType: FormatType,
        offset: Int,
        count: Int,
        emitter: SingleEmitter<Pair<List<Story>, Int>>
    ) {
        try {
            ApiClient.configureEndpoint(context)
            ApiClient.initialize(context)
            ApiClient.get(
                path = "v3/auth/stories",
                params = listOf(
                    "book_id" to bookId.toString(),
                    "type" to formatType.toUnitType(),
                    "offset" to offset.toString(),
                    "count" to count.toString(),
                    "bookshelf" to false
                ),
                cookie = true
            ) { map ->
                if (emitter.isDisposed) return@get

                val apiResult = ApiResult(map, StoriesResponse::class.java)
                if (apiResult.isSuccess) {
                    // A safe cast, so a value of another type yields an empty page with a count of
                    // 0.
                    val storiesResponse = apiResult.value as? StoriesResponse
                    val stories = storiesResponse?.stories?.toList() ?: mutableListOf()
                    val displayNumber = storiesResponse?.book?.bookId?.toInt()
                    val formatTypeFromResponse = when (storiesResponse?.type) {
                        "coma" -> FormatType.FV
                        "page" -> FormatType.PV
                        else   -> null
                    }
                    val responsePublishers = storiesResponse?.book?.publishers
                    val responseTags = storiesResponse?.book?.tags
                    val responseLabel = storiesResponse?.book?.bookSummary
                    val responseSelected = storiesResponse?.book?.favorite
                    val responseCartCount = storiesResponse?.book?.contentType
                    val responseStoriesCount = storiesResponse?.storiesCount ?: 0

                    // Applies the same book-level fields and cache-based availability as the other
                    // story fetchers.
                    stories.forEach { story ->
                        story.displayNumber = displayNumber
                        story.formatType = formatTypeFromResponse
                        story.publishers = responsePublishers
                        story.subtitle = story.joinPublisherNames(responsePublishers)
                        story.tags = responseTags
                        story.author = story.joinTagNames(responseTags)
                        story.label = responseLabel
                        story.isSelected = responseSelected!!
                        story.cartCount = responseCartCount!!
                        story.availability = if (hasCachedFiles(bookId, formatType, story.waId!!.toInt()))
                            DownloadState.DOWNLOADED else DownloadState.NONE
                    }

                    emitter.onSuccess(Pair(stories, responseStoriesCount))
                } else {
                    val code = apiResult.resCode
                    // Uses the same error mapping as fetchStoriesPage: ApiException with the code,
                    // or a bare Throwable.
                    if (code != null) emitter.onError(ApiException(code)) else emitter.onError(Throwable())
                }
            }
        } catch (e: Exception) {
            if (!emitter.isDisposed) emitter.onError(e)
        }
    }

    /**
     * Requests a single story by wa_id, without offset or count, and with bookshelf=false. Unlike
     * the page fetchers, it uses a hard cast and stories!!, so it needs a StoriesResponse that
     * contains a stories array. The catch takes Throwable rather than Exception.
     */
    private fun fetchStoryDetail(
        bookId: Int,
        formatType: FormatType,
        exId: Int,
        emitter: SingleEmitter<Story>
    ) {
        try {
            ApiClient.configureEndpoint(context)
            ApiClient.initialize(context)
            ApiClient.get(
                path = "v3/auth/stories",
                params = listOf(
                    "book_id" to bookId.toString(),
                    "type" to formatType.toUnitType(),
                    "wa_id" to exId.toString(),
                    "bookshelf" to false
                ),
                cookie = true
            ) { map ->
                if (emitter.isDisposed) return@get

                val apiResult = ApiResult(map, StoriesResponse::class.java)
                if (apiResult.isSuccess) {
                    val storiesResponse = apiResult.value as StoriesResponse
                    // The stories array must be present. Any story past the first is still filled
                    // in below but never emitted.
                    val stories = storiesResponse.stories!!.toList()
                    val displayNumber = storiesResponse.book?.bookId?.toInt()
                    val formatTypeFromResponse = when (storiesResponse.type) {
                        "coma"  -> FormatType.FV
                        "page"  -> FormatType.PV
                        else    -> null
                    }
                    val responsePublishers = storiesResponse.book?.publishers
                    val responseTags = storiesResponse.book?.tags
                    val responseLabel = storiesResponse.book?.bookSummary
                    val responseSelected = storiesResponse.book?.favorite
                    val responseCartCount = storiesResponse.book?.contentType

                    // Fills in fields exactly as the page fetchers do, so the detail Story carries
                    // the same availability rule.
                    stories.forEach { story ->
                        story.displayNumber = displayNumber
                        story.formatType = formatTypeFromResponse
                        story.publishers = responsePublishers
                        story.subtitle = story.joinPublisherNames(responsePublishers)
                        story.tags = responseTags
                        story.author = story.joinTagNames(responseTags)
                        story.label = responseLabel
                        story.isSelected = responseSelected!!
                        story.cartCount = responseCartCount!!
                        story.availability = if (hasCachedFiles(bookId, formatType, story.waId!!.toInt()))
                            DownloadState.DOWNLOADED else DownloadState.NONE
                    }

                    // Emits only the first story. An empty array makes this index throw.
                    emitter.onSuccess(stories[0])
                } else {
                    val code = apiResult.resCode
                    if (code != null) {
                        emitter.onError(ApiException(code))
                    } else {
                        emitter.onError(Throwable())
                    }
                }
            }
        } catch (e: Throwable) {
            if (!emitter.isDisposed) emitter.onError(e)
        }
    }

    /**
     * Calls the v2 endpoint instead of v3 and passes book_id as an Int, not a String. The
     * response's stories list is emitted as parsed, with no enrichment and no cache check.
     */
    private fun fetchUnreadableStories(
        bookId: Int,
        emitter: SingleEmitter<List<UnreadableStory>>
    ) {
        try {
            ApiClient.configureEndpoint(context)
            ApiClient.initialize(context)
            ApiClient.get(
                path = "v2/auth/unreadable_stories",
                params = listOf("book_id" to bookId),
                cookie = true
            ) { map ->
                if (emitter.isDisposed) return@get

                val apiResult = ApiResult(map, UnreadableStoriesResponse::class.java)
                if (apiResult.isSuccess) {
                    // A hard cast to UnreadableStoriesResponse.
                    val response = apiResult.value as UnreadableStoriesResponse
                    emitter.onSuccess(response.stories)
                } else {
                    val code = apiResult.resCode
                    if (code != null) {
                        // Sends the response code as an ApiException when it is present, otherwise
                        // a bare Throwable.
                        emitter.onError(ApiException(code))
                    } else {
                        emitter.onError(Throwable())
                    }
                }
            }
        } catch (e: Exception) {
            if (!emitter.isDisposed) emitter.onError(e)
        }
    }

    /**
     * Each subscription runs fetchStories again from offset 0 and blocks the subscribing thread
     * until every page has been fetched.
     */
    fun getStories2(bookId: Int, formatType: FormatType): Single<List<Story>> {
        return Single.create { emitter -> fetchStories(bookId, formatType, emitter) }
    }

    fun getLocalStory(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return Single.error(NotImplementedError())
    }

    fun getCachedStory(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return Single.error(NotImplementedError())
    }

    fun getOfflineStory(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return Single.error(NotImplementedError())
    }

    /**
     * Each subscription issues a new request for one page. Paging through a book means calling
     * this again with a larger offset.
     */
    fun getStoriesPage(
        bookId: Int,
        formatType: FormatType,
        offset: Int,
        count: Int
    ): Single<Pair<List<Story>, Int>> {
        return Single.create { emitter -> fetchStoriesPage(bookId, formatType, offset, count, emitter) }
    }

    /**
     * Same contract as getStoriesPage. The emitted pair is the page and the response's
     * storiesCount.
     */
    fun getStoriesPageBookshelf(
        bookId: Int,
        formatType: FormatType,
        offset: Int,
        count: Int
    ): Single<Pair<List<Story>, Int>> {
        return Single.create { emitter -> fetchBookshelfStoriesPage(bookId, formatType, offset, count, emitter) }
    }

    /**
     * Emits the first story the server returns for this wa_id, filled in with book-level fields
     * and cache availability.
     */
    fun getStory(bookId: Int, formatType: FormatType, exId: Int): Single<Story> {
        return Single.create { emitter -> fetchStoryDetail(bookId, formatType, exId, emitter) }
    }

    /**
     * Each subscription issues a new request. The list is delivered through the ApiClient
     * callback.
     */
    fun getUnreadableStories(bookId: Int): Single<List<UnreadableStory>> {
        return Single.create { emitter -> fetchUnreadableStories(bookId, emitter) }
    }
}
