/*
 * Drives the header area of a stories carousel: for the story at a given position it shows status
 * badges, the point price, and the read, download, purchase and sample buttons, and it wires their
 * clicks. View references are looked up once from rootView. observeViewModel listens to two
 * LiveData streams of the fragment's view model. The list stream copies stories into the
 * fragment's own list and rebinds, rebuilding the adapter when the first story's format type
 * changes. The position stream refreshes one story or the whole list, then scrolls and rebinds
 * according to a StoryAction ordinal. Clicks either open StoryActivity or the Viewer, or show an
 * offline error dialog, and a shared tapEnabled flag drops repeated taps for one second.
 */
package stories

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import io.reactivex.disposables.CompositeDisposable
import jp.wasabeef.picasso.transformations.BlurTransformation
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

import app.config.AppError
import app.config.AppPrefs
import app.config.AppResources

import app.story2.BookshelfSupport
import app.story2.ResumeStore

import app.analytics.CustomEventLogger
import app.analytics.CustomEventType

import app.stories.CarouselAdapter
import app.stories.CarouselStoriesFragment
import app.stories.StoryAction
import app.stories.StoryListViewModel
import app.stories.StoryType

import app.story3.toUnitType

import app.settings.NoOpSettingsListener
import app.settings.JalnoTiaPlugin

import app.viewer.dialog.ViewerOverlayController

import app.request.PlaybackMode

import app.storage.DownloadState

import app.deeplink.ViewerState

import app.dialog3.ErrorDialogFragment

import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.R
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.DiscountInfo
import jp.qualalia.spica.nextviewer.api.response.SampleInfo
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import jp.qualalia.spica.nextviewer.data.local.story.Story
import jp.qualalia.spica.nextviewer.norvelio.NorveLioActivity
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import jp.qualalia.spica.nextviewer.story.StoryActivity


/**
 * Keeps the fragment, its view model and the book for its whole life and reads the current
 * StoryType from the fragment on every bind, so changing carouselFragment.storyType changes how
 * the next bind and viewer launch behave.
 */
class StoriesCarouselPresenter(
    private val carouselFragment: CarouselStoriesFragment,
    private val storiesViewModel: StoryListViewModel,
    private val book: Book,
    private val context: Context,
    private val rootView: View,
) {

    private var sessionTracker = CompositeDisposable()

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the presenter has
     * to be built on a thread with a Looper (normally the main thread); the one-second tap
     * re-enable runs there.
     */
    private val handler = Handler()

    private val errorTag = "errorCarouselPresenter"

    /**
     * Gate shared by onStoryAction and onStoryTapped: a handled tap sets it to false and a
     * runnable posted on handler sets it back to true 1000 ms later, so taps inside that window do
     * nothing.
     */
    private var tapEnabled: Boolean = true

    private var carouselBackground: ImageView =
        rootView.findViewById(R.id.carouselBackground)

    private var carouselArea: LinearLayout =
        rootView.findViewById(R.id.storiesCarouseArea)
    private var carouselTitle: TextView = rootView.findViewById(R.id.storiesCarouselTitle)
    private var statusNotPurchased: RelativeLayout =
        rootView.findViewById(R.id.carouselStatusNotPurchase)
    private var statusPurchased: RelativeLayout =
        rootView.findViewById(R.id.carouselStatusPurchased)
    private var statusNew: RelativeLayout =
        rootView.findViewById(R.id.carouselStatusNew)
    private var statusAdvance: RelativeLayout =
        rootView.findViewById(R.id.carouselStatusAdvance)
    private var statusDiscount: RelativeLayout =
        rootView.findViewById(R.id.carouselStatusDiscount)
    private var statusCompleted: RelativeLayout =
        rootView.findViewById(R.id.carouselStatusCompleted)

    private var pointArea: RelativeLayout =
        rootView.findViewById(R.id.storiesCarouselPointArea)
    private var unitPoint: TextView = rootView.findViewById(R.id.storiesCarouselUnitPoint)
    private var discountArrow: TextView =
        rootView.findViewById(R.id.storiesCarouselDiscountArrow)
    private var pointText: TextView = rootView.findViewById(R.id.storiesCarouselPoint)

    private var freeSampleArea: RelativeLayout =
        rootView.findViewById(R.id.storiesCarouselFreeSampleArea)
    private var freeAppealText: TextView =
        rootView.findViewById(R.id.storiesCarouselFreeAppeal1)

    private var readButton: RelativeLayout =
        rootView.findViewById(R.id.carouselReadButton)

    private var purchaseButton: RelativeLayout =
        rootView.findViewById(R.id.carouselPurchaseButton)

    private var downloadButton: RelativeLayout =
        rootView.findViewById(R.id.carouselDownloadButton)

    private var downloadRemoveButton: RelativeLayout =
        rootView.findViewById(R.id.carouselDownloadRemoveButton)

    private var sampleButton: RelativeLayout =
        rootView.findViewById(R.id.carouselSampleButton)

    private var jikkuriButton: RelativeLayout =
        rootView.findViewById(R.id.carouselJikkuriButton)

    private var jikkuriButtonText: TextView =
        rootView.findViewById(R.id.carouselJikkuriButtonText)

    private var normalSampleButton: RelativeLayout =
        rootView.findViewById(R.id.carouselNormalSampleButton)

    private var actuallyFreeButton: RelativeLayout =
        rootView.findViewById(R.id.carouselActuallyFreeButton)

    private var favoriteButton: LinearLayout =
        rootView.findViewById(R.id.favoriteButton)

    private var favoriteDisableButton: LinearLayout =
        rootView.findViewById(R.id.favoriteDisableButton)

    private var bulkPurchaseButton: RelativeLayout =
        rootView.findViewById(R.id.bulkPurchaseButton)

    private var actionButtonArea: RelativeLayout =
        rootView.findViewById(R.id.carouselActionButtonArea)
    private var actionButtonArea2: RelativeLayout =
        rootView.findViewById(R.id.carouselActionButtonArea2)
    private var infoArea: RelativeLayout =
        rootView.findViewById(R.id.storiesCarouselInfoArea)

    /**
     * Returns every per-story badge, price view and action button to hidden or empty, so bindStory
     * only has to show what applies and nothing from the previously bound story lingers.
     * statusPurchased, statusNotPurchased and the favorite buttons are not touched here because
     * bindStory sets them explicitly on every path.
     */
    private fun resetStatusViews() {
        statusNew.visibility = View.GONE
        statusAdvance.visibility = View.GONE
        statusCompleted.visibility = View.GONE
        statusCompleted.visibility = View.GONE
        statusDiscount.visibility = View.GONE
        pointArea.visibility = View.GONE
        discountArrow.visibility = View.GONE
        unitPoint.visibility = View.GONE
        // The strike-through flag lives on the TextView's Paint and survives text changes, so it
        // is cleared here and set again only when a running discount is shown.
        unitPoint.paint.isStrikeThruText = false
        unitPoint.text = ""
        pointText.text = ""
        freeSampleArea.visibility = View.GONE
        freeAppealText.text = ""
        readButton.visibility = View.GONE
        downloadRemoveButton.visibility = View.GONE
        downloadButton.visibility = View.GONE
        purchaseButton.visibility = View.GONE
        sampleButton.visibility = View.GONE
        jikkuriButton.visibility = View.GONE
        actuallyFreeButton.visibility = View.GONE
        normalSampleButton.visibility = View.GONE
    }


    /**
     * Returns true only while a discount end exists and the local time now is still before it. The
     * end is read as epoch seconds in the system default zone. Example: an end one hour from now
     * gives true and bindStory shows the struck-through unit price; an end an hour ago gives
     * false; a null end gives false at once.
     */
    private fun isDiscountEnded(info: DiscountInfo): Boolean {
        val endDateTimestamp = info.endDateTimestamp ?: return false

        val end = LocalDateTime.ofInstant(
            Instant.ofEpochSecond(endDateTimestamp),
            ZoneId.systemDefault(),
        )
        return LocalDateTime.now().isBefore(end)
    }


    /**
     * True when either the book or the story is flagged as not purchasable. Example:
     * book.purchasable true and story.isPurchasable false gives true, which sends bindStory to its
     * unavailable layout and makes isActionable return false.
     */
    private fun isNotPurchasable(story: Story): Boolean {
        val isPurchasable = story.isPurchasable

        return (!book.purchasable || !isPurchasable)
    }

    /**
     * The story must be downloadable, and then it must either be purchased already or have both
     * the book and the story purchasable. Example: downloadable, not purchased, book purchasable,
     * story not purchasable gives false.
     */
    private fun canShowPurchase(story: Story): Boolean {
        val isPurchased = story.isPurchased
        val isPurchaseStory = story.isPurchasable
        val isDownloadable = story.isDownloadable
        val isPurchaseBook = book.purchasable

        return isDownloadable && (isPurchased || (isPurchaseBook && isPurchaseStory))
    }

    /**
     * Packs the book, the story, the sample flag and a mode string ("1" for COMA, "2" for anything
     * else) into an intent for StoryActivity. The intent is started through the fragment, so the
     * result comes back to the fragment with request code 200.
     */
    private fun launchStory(story: Story, isSample: Boolean) {
        val intent = Intent(
            carouselFragment.context, StoryActivity::class.java,
        )
        intent.putExtra("story_key_book", book)
        intent.putExtra("story_key_story", story)
        intent.putExtra("story_key_sample", isSample)
        intent.putExtra(
            "story_key_mode",
            if (carouselFragment.storyType == StoryType.COMA) {
                "1"
            } else {
                "2"
            },
        )

        carouselFragment.startActivityForResult(intent, 200)
    }

    private fun startViewer(story: Story) {
        carouselFragment.startActivityForResult(buildViewerIntent(story), 100)
    }

    /**
     * Builds the intent that opens the Viewer directly. bookId and waId are force-unwrapped and
     * later parsed with toInt, so a null or non-numeric id throws before any intent is returned.
     * Building the intent also saves a resume entry as a side effect. Example: bookId "12" and
     * waId "34" give the unique id "12+34+3" for PAGE and "12+34+1" for COMA.
     */
    private fun buildViewerIntent(story: Story): Intent {
        val title = book.bookId!!
        val subtitle = story.waId!!
        // This when expression has no else branch, so it has to cover every StoryType value; a new
        // StoryType value needs a branch here, in the when below and in the branches of bindStory.
        val formatTypeForResume = when (carouselFragment.storyType) {
            StoryType.PAGE -> FormatType.PV
            StoryType.COMA -> FormatType.FV
        }

        val intent = Intent(
            carouselFragment.context, Viewer::class.java,
        )

        // The ordinal of PlaybackMode.NONE is sent rather than the enum itself, so the number the
        // Viewer receives depends on the declaration order of PlaybackMode.
        intent.putExtra("param_download_type", PlaybackMode.NONE.ordinal)
        var deviceToken = ""
        when (carouselFragment.storyType) {
            StoryType.PAGE -> {
                deviceToken = "2"
                intent.putExtra("param_unique_id", "${title}+${subtitle}+3")
                intent.putExtra("param_view_mode", "2")
            }

            StoryType.COMA -> {
                deviceToken = "1"
                intent.putExtra("param_unique_id", "${title}+${subtitle}+1")
                intent.putExtra("param_view_mode", "1")
            }
        }

        intent.putExtra("param_ticket", "")
        intent.putExtra("param_obfuid", "")
        intent.putExtra("param_webtoon_flg", book.concatenateImages)
        intent.putExtra("param_end_class", NorveLioActivity::class.java)
        intent.putExtra("param_nextviewer_listener", JalnoTiaPlugin())
        intent.putExtra("param_extra_event_listener", ViewerOverlayController())
        intent.putExtra("param_config_event_listener", NoOpSettingsListener())
        intent.putExtra("param_icon", AppResources.iconResourceId)
        intent.putExtra(
            "param_content_title", "%s - %s".format(book.bookName, story.waTitle),
        )

        // Whatever reads param_user_parameter finds the bookId in title, the book name in
        // subtitle, the story's waId in imageUrl and the story title in linkUrl. isFinished
        // repeats book.concatenateImages, which is also sent as the webtoon flag, so both sides
        // have to keep this field mapping in step.
        val param = ViewerState()
        param.title = title
        param.subtitle = book.bookName!!
        param.imageUrl = subtitle
        param.linkUrl = story.waTitle!!
        param.deviceToken = deviceToken
        param.isFinished = book.concatenateImages
        param.isEnded = true

        // Saves the resume point using the numeric book id, the numeric story id, the story title
        // and a format type of PV for PAGE or FV for COMA. It runs every time a viewer intent is
        // built, before the activity starts.
        ResumeStore.saveResume(
            carouselFragment.requireContext(),
            title.toInt(),
            formatTypeForResume,
            subtitle.toInt(),
            story.waTitle!!,
        )
        intent.putExtra("param_user_parameter", param)
        return intent
    }

    /**
     * Handler for the purchase button. When BookshelfSupport reports availability, it opens
     * StoryActivity as a full, non-sample read. Otherwise it shows the offline error with code
     * "703". The dialog appears only while the fragment has a fragmentManager. Unlike the sample
     * handlers, it logs no analytics event.
     */
    fun onReadStory(position: Int) {
        val story = storiesViewModel.getStory(position)

        if (BookshelfSupport.isAvailable(carouselFragment.requireContext())) {
            launchStory(story, false)
        } else {
            carouselFragment.fragmentManager?.let {
                ErrorDialogFragment.newInstance(
                    AppError(AppError.ErrorType.LAUNCH_OFFLINE_ERROR, "703"),
                ).show(it, errorTag)
            }
        }
    }

    /**
     * Opens the story as a sample for the "actually_free_sample" type, or shows the offline error
     * "705". The ClickReadActually event is logged after the if/else, so it is sent even when only
     * the error dialog appears.
     */
    fun onActuallyFreeStory(position: Int) {
        val story = storiesViewModel.getStory(position)

        if (BookshelfSupport.isAvailable(carouselFragment.requireContext())) {
            launchStory(story, true)
        } else {
            carouselFragment.fragmentManager?.let {
                ErrorDialogFragment.newInstance(
                    AppError(
                        AppError.ErrorType.LAUNCH_OFFLINE_ERROR,
                        "705",
                    ),
                ).show(
                    it,
                    errorTag,
                )
            }
        }
        CustomEventLogger().logEvent(
            CustomEventType.ClickReadActually(story.displayNumber, story.waNo),
        )
    }

    /**
     * Same flow for a jikkuri sample that has a page count (jikkuriButton): it opens the story as
     * a sample or shows error "705", then always logs ClickReadJikkuri.
     */
    fun onJikkuriStory(position: Int) {
        val story = storiesViewModel.getStory(position)

        if (BookshelfSupport.isAvailable(carouselFragment.requireContext())) {
            launchStory(story, true)
        } else {
            carouselFragment.fragmentManager?.let {
                ErrorDialogFragment.newInstance(
                    AppError(
                        AppError.ErrorType.LAUNCH_OFFLINE_ERROR,
                        "705",
                    ),
                ).show(
                    it,
                    errorTag,
                )
            }
        }
        CustomEventLogger().logEvent(
            CustomEventType.ClickReadJikkuri(story.displayNumber, story.waNo),
        )
    }

    /**
     * Same flow for the "normal" sample type: it opens the story as a sample or shows error "705",
     * then always logs ClickReadNormal.
     */
    fun onNormalSampleStory(position: Int) {
        val story = storiesViewModel.getStory(position)

        if (BookshelfSupport.isAvailable(carouselFragment.requireContext())) {
            launchStory(story, true)
        } else {
            carouselFragment.fragmentManager?.let {
                ErrorDialogFragment.newInstance(
                    AppError(
                        AppError.ErrorType.LAUNCH_OFFLINE_ERROR,
                        "705",
                    ),
                ).show(
                    it,
                    errorTag,
                )
            }
        }
        CustomEventLogger().logEvent(
            CustomEventType.ClickReadNormal(story.displayNumber, story.waNo),
        )
    }


    /**
     * Handles a jikkuri sample whose sampleInfo has no page count (the plain sampleButton). Its
     * offline error code is "704" and it logs ClickReadSample.
     */
    fun onJikkuriNoPagesStory(position: Int) {
        val story = storiesViewModel.getStory(position)

        if (BookshelfSupport.isAvailable(carouselFragment.requireContext())) {
            launchStory(story, true)
        } else {
            carouselFragment.fragmentManager?.let {
                ErrorDialogFragment.newInstance(
                    AppError(
                        AppError.ErrorType.LAUNCH_OFFLINE_ERROR,
                        "704",
                    ),
                ).show(
                    it,
                    errorTag,
                )
            }
        }
        CustomEventLogger().logEvent(
            CustomEventType.ClickReadSample(story.displayNumber, story.waNo),
        )
    }

    /**
     * Sends an in-process broadcast through LocalBroadcastManager carrying a StoryAction ordinal
     * and a story id. Only receivers registered locally for this action string get it.
     */
    private fun sendStatusBroadcast(status: Int, waId: Int) {
        val intent = Intent("jp.qualalia.spica.nextviewer.stories.LOCAL_ACTION")
        intent.putExtra("stories_key_action_status_receive", status)
        intent.putExtra("stories_key_action_waid_receive", waId)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Copies one story from the view model into the fragment's list, but only when the view model
     * has that index. The fragment's list also has to be at least that long, or set throws
     * IndexOutOfBoundsException.
     */
    private fun refreshStoryAt(position: Int) {
        if (storiesViewModel.stories.getOrNull(position) != null) {
            carouselFragment.stories[position] = storiesViewModel.getStory(position)
        }
    }

    /**
     * Replaces the fragment's list with the view model's full list; the position observer uses it
     * when currentPosition is negative.
     */
    private fun resetStories() {
        carouselFragment.stories.clear()
        carouselFragment.stories.addAll(carouselFragment.storiesViewModel.stories)
    }

    /**
     * Clears and refills the existing list instead of assigning a new one, so every holder of the
     * same list object, such as the one handed to CarouselAdapter, sees the new items.
     */
    private fun replaceStories(stories: List<Story>) {
        carouselFragment.stories.clear()
        carouselFragment.stories.addAll(stories)
    }

    /**
     * Clears the old drawable first so the previous story's image is not shown while loading. The
     * first request reads only Picasso's offline cache and blurs with radius 25 and sampling 1. On
     * a miss, ImageLoadCallback retries from the network. Any exception thrown while starting the
     * request is swallowed, which leaves the background blank.
     */
    private fun loadBackground(image: String) {
        carouselBackground.setImageDrawable(null)
        val imageView = carouselBackground

        try {
            Picasso.get()
                .load(image)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .transform(BlurTransformation(context, 25, 1))
                .into(
                    imageView, ImageLoadCallback(image, this, imageView),
                )
        } catch (_: Exception) {
        }
    }

    /**
     * Returns "" when the sample has no end timestamp. Otherwise it converts the epoch seconds in
     * the system default zone, formats month and day with the fixed pattern, and wraps the result
     * in square brackets for the free-sample text.
     */
    private fun formatSampleEndText(info: SampleInfo): String {
        val endDateTimestamp = info.endDateTimestamp ?: return ""

        val endDateText: String? =
            LocalDateTime.ofInstant(Instant.ofEpochSecond(endDateTimestamp), ZoneId.systemDefault()).format(
                DateTimeFormatter.ofPattern("M月d日まで"),
            )

        return if (!endDateText.isNullOrBlank()) "[$endDateText]" else ""
    }

    /**
     * Adds 100 to the position and caps the result at the last available index of the current
     * type. Example: position 5 with availableNumber 50 gives 105, which is capped to 49. A null
     * page or coma info throws through the force-unwrap. The result is passed as the payload of
     * notifyItemChanged.
     */
    private fun clampPosition(nowPosition: Int): Int {
        val next = nowPosition + 100

        val limit = when (carouselFragment.storyType) {
            StoryType.PAGE -> book.page?.availableNumber!! - 1
            StoryType.COMA -> book.coma?.availableNumber!! - 1
            else -> 0
        }

        return if (next > limit) limit else next
    }

    /**
     * True only when the fragment already holds stories and its first story's formatType differs
     * from the first of the incoming list. The caller guarantees that newStories is non-empty.
     */
    private fun hasFirstStoryChanged(newStories: List<Story>): Boolean {
        return carouselFragment.stories.size > 0 &&
                carouselFragment.stories[0].formatType != newStories[0].formatType
    }

    /**
     * Registers two observers tied to the fragment's view lifecycle, so it has to be called after
     * the view exists and once per view. A second call adds a second pair of observers, and every
     * update would then bind twice.
     */
    fun observeViewModel() {
        val frag = carouselFragment

        frag.storiesViewModel.storiesLiveData.observe(
            frag.viewLifecycleOwner,
        ) { result ->
            if (result.size > 0) {

                // This has to be computed before replaceStories overwrites the fragment's list;
                // afterwards both sides of the comparison would be the same list.
                val typeChanged = hasFirstStoryChanged(result)

                replaceStories(result)
                // The view model's position indexes the freshly replaced list, so it has to be
                // within the new result's size, and the thumbnail URL must be non-null.
                val image = frag.stories[frag.storiesViewModel.position].thumbnailUrl!!

                loadBackground(image)

                // On a format change the carousel gets a new CarouselAdapter for the new
                // StoryType. Binding is posted so it runs after the carousel has laid out with the
                // new adapter instead of against the old pages.
                if (typeChanged) {
                    val formatType = result[0].formatType!!

                    frag.storyType = formatType.toUnitType()


                    frag.carousel.adapter = null

                    frag.carouselPagerAdapter = CarouselAdapter(
                        frag,
                        frag.itemListener,
                        book,
                        frag.stories,
                    )
                    frag.carousel.adapter = frag.carouselPagerAdapter
                    frag.carousel.post {
                        frag.carousel.requestLayout()
                        bindStory(frag.storiesViewModel.position)
                    }
                } else {
                    // isCarouselVisible works as a one-shot flag: the first update after it is set
                    // binds, scrolls and notifies only the current item, then clears the flag so
                    // later updates take the full-refresh path below.
                    if (frag.storiesViewModel.isCarouselVisible) {
                        bindStory(frag.storiesViewModel.position)
                        frag.goToPage(frag.storiesViewModel.position)
                        frag.carouselPagerAdapter.notifyItemChanged(
                            frag.storiesViewModel.position,
                            clampPosition(frag.storiesViewModel.position),
                        )
                        frag.storiesViewModel.isCarouselVisible = false
                    } else {
                        // Reattaches the adapter and refreshes every item. When the parent is
                        // "StoriesDetailFragment", only the title and background are shown through
                        // showStoryHeader, and its action and info areas stay hidden.
                        frag.carousel.adapter = frag.carouselPagerAdapter
                        frag.carouselPagerAdapter.notifyDataSetChanged()
                        if (frag.parentName == "StoriesDetailFragment") {
                            showStoryHeader(frag.storiesViewModel.position)
                        } else {
                            bindStory(frag.storiesViewModel.position)
                        }
                        frag.goToPage(frag.storiesViewModel.position)
                    }
                }
            }
        }
        // Each emission is a pair. The first value is compared with StoryAction ordinals, even
        // though it is named position, and the second is a story index that matters only for
        // DOWNLOAD.
        frag.storiesViewModel.positionLiveData.observe(
            carouselFragment.viewLifecycleOwner,
        ) { (first, second) ->
            val position = first
            // A negative currentPosition reloads the whole list; any other value refreshes only
            // that story before the action is handled.
            if (frag.storiesViewModel.currentPosition < 0) {
                resetStories()
            } else {
                refreshStoryAt(frag.storiesViewModel.currentPosition)
            }

            // A download rebinds the header only when the pair's index equals currentPosition, so
            // a download event whose index differs from currentPosition does not redraw the shown
            // story.
            if (position == StoryAction.DOWNLOAD.ordinal &&
                second == frag.storiesViewModel.currentPosition
            ) {
                bindStory(frag.storiesViewModel.position)
            }
            if (position == StoryAction.REMOVE.ordinal) {
                frag.goToPage(frag.storiesViewModel.position)
                bindStory(frag.storiesViewModel.position)
            }
            if (position == StoryAction.DEFAULT.ordinal) {
                frag.goToPage(frag.storiesViewModel.position)
                bindStory(frag.storiesViewModel.position)
            }
            // PAGE_MOVE only scrolls. REMOVE, DEFAULT, READ, SAMPLE, PURCHASE and PURCHASED each
            // scroll and rebind; any other ordinal changes nothing beyond the list refresh above.
            if (position == StoryAction.PAGE_MOVE.ordinal) {
                frag.goToPage(frag.storiesViewModel.position)
            }
            if (position == StoryAction.READ.ordinal) {
                frag.goToPage(frag.storiesViewModel.position)
                bindStory(frag.storiesViewModel.position)
            }
            if (position == StoryAction.SAMPLE.ordinal) {
                frag.goToPage(frag.storiesViewModel.position)
                bindStory(frag.storiesViewModel.position)
            }
            if (position == StoryAction.PURCHASE.ordinal) {
                frag.goToPage(frag.storiesViewModel.position)
                bindStory(frag.storiesViewModel.position)
            }
            if (position == StoryAction.PURCHASED.ordinal) {
                frag.goToPage(frag.storiesViewModel.position)
                bindStory(frag.storiesViewModel.position)
            }
        }
    }

    /**
     * A lighter form of bindStory. It records the position, sets the background and title, and
     * hides the action and info areas. A negative position is ignored, and any other value has to
     * index the fragment's list.
     */
    fun showStoryHeader(position: Int) {
        if (position < 0) return

        storiesViewModel.position = position
        val story = carouselFragment.stories[position]

        if (story.formatType == FormatType.PV) {
            loadBackground(story.thumbnailUrl!!)
        } else {
            if (carouselFragment.stories.size > 0) {
                loadBackground(carouselFragment.stories[0].thumbnailUrl!!)
            }
        }

        carouselTitle.text = story.waTitle
        // A TextView with marquee ellipsizing scrolls only while it is selected, so the title is
        // selected after every text change.
        carouselTitle.isSelected = true

        actionButtonArea.visibility = View.GONE
        infoArea.visibility = View.GONE
        actionButtonArea2.visibility = View.GONE
    }

    /**
     * Main binding path. It resets the views, sets the background, then fills either the
     * purchasable layout or the unavailable layout. After that it sets the favorite state, records
     * the position, attaches click listeners to the buttons left visible, and calls
     * moveToCarousel. A negative position returns before anything changes.
     */
    fun bindStory(position: Int) {
        if (position < 0) {
            return
        }

        val story = carouselFragment.stories[position]

        resetStatusViews()

        // PV stories use their own thumbnail; every other format uses the first story's thumbnail,
        // so all non-PV stories share one background.
        if (story.formatType == FormatType.PV) {
            loadBackground(story.thumbnailUrl!!)
        } else {
            if (carouselFragment.stories.size > 0) {
                loadBackground(carouselFragment.stories[0].thumbnailUrl!!)
            }
        }

        val isPurchase = canShowPurchase(story)
        val isNotPurchasable = isNotPurchasable(story)
        carouselTitle.text = story.waTitle
        carouselTitle.isSelected = true

        // Example: a purchased, downloadable story in a book whose purchasable flag is false takes
        // the else branch. It gets the read and download buttons, the not-purchased badge and the
        // unavailable point text.
        if (isPurchase && !isNotPurchasable) {
            when (story.isPurchased) {
                true -> {
                    statusPurchased.visibility = View.VISIBLE
                    statusNotPurchased.visibility = View.GONE
                }

                else -> {
                    statusPurchased.visibility = View.GONE
                    statusNotPurchased.visibility = View.VISIBLE
                }
            }
            when (story.isNewArrival) {
                true -> statusNew.visibility = View.VISIBLE
                else -> {}
            }
            when (story.isPrecedeRelease) {
                true -> statusAdvance.visibility = View.VISIBLE
                else -> {}
            }

            // The completed badge appears only when the series for the current type is marked
            // completed and the story's waNo equals availableNumber. Example: availableNumber 30
            // and waNo 30 shows it; waNo 29 does not.
            when (carouselFragment.storyType) {
                StoryType.PAGE -> {
                    if (book.page?.completed == true) {
                        val waNo = story.waNo
                        if (waNo == (book.page?.availableNumber)) {
                            statusCompleted.visibility = View.VISIBLE
                        }
                    }
                }

                StoryType.COMA -> {
                    if (book.coma?.completed == true) {
                        val waNo = story.waNo
                        if (waNo == (book.coma?.availableNumber)) {
                            statusCompleted.visibility = View.VISIBLE
                        }
                    }
                }
            }

            if (isPurchase) {
                pointArea.visibility = View.VISIBLE

                // The discount badge, arrow and struck-through unitPoint appear only while
                // isDiscountEnded returns true, meaning before the end time. A discounted story
                // without an end timestamp shows no discount views.
                if (story.isPointDiscounted()) {
                    val info = story.discountInfo!!
                    if (isDiscountEnded(info)) {
                        statusDiscount.visibility = View.VISIBLE
                        discountArrow.visibility = View.VISIBLE
                        unitPoint.visibility = View.VISIBLE
                        unitPoint.paint.isStrikeThruText = true
                        unitPoint.text = context.getString(
                            R.string.stories_point,
                            story.unitPoint.toString(),
                        )
                    }
                }
                // jikkuri-type stories show the free-sample area; its text stays empty when
                // sampleInfo is null or has no end timestamp.
                if (story.isJikkuriType) {
                    freeSampleArea.visibility = View.VISIBLE

                    val info = story.sampleInfo

                    if (info != null) {
                        freeAppealText.text = formatSampleEndText(info)
                    }
                }
            }

            // Purchased stories get the read button plus either remove or download, depending on
            // whether the story is already DOWNLOADED, and no price text.
            if (story.isPurchased) {
                readButton.visibility = View.VISIBLE
                if (story.availability == DownloadState.DOWNLOADED) {
                    downloadRemoveButton.visibility = View.VISIBLE
                } else {
                    downloadButton.visibility = View.VISIBLE
                }
                pointText.text = ""
            } else {
                purchaseButton.visibility = View.VISIBLE
                pointText.text = context.getString(
                    R.string.stories_point,
                    story.point.toString(),
                )
                // Chooses the single sample button. A jikkuri sample with a page count gets
                // jikkuriButton and a jikkuri sample without one gets sampleButton.
                // "actually_free_sample" and "normal" get their own buttons. Any other type, or no
                // sample, makes normalSampleButton INVISIBLE, which keeps its layout space but
                // gets no listener below.
                when (story.isSampleAvailable) {
                    true -> {
                        if (story.sampleType == "jikkuri") {
                            val info = story.sampleInfo

                            when (info?.numberOfPages) {
                                null -> sampleButton.visibility = View.VISIBLE

                                else -> {
                                    jikkuriButton.visibility = View.VISIBLE

                                    // The resource string is used as a format template and
                                    // receives the page count as its only argument.
                                    val template =
                                        carouselFragment.getText(R.string.jikkuri_sample_pages).toString()
                                    val info = story.sampleInfo

                                    jikkuriButtonText.text = String.format(
                                        template,
                                        info?.numberOfPages,
                                    )
                                }
                            }
                        } else if (story.sampleType == "actually_free_sample") {
                            actuallyFreeButton.visibility = View.VISIBLE
                        } else if (story.sampleType == "normal") {
                            normalSampleButton.visibility = View.VISIBLE
                        } else {
                            normalSampleButton.visibility = View.INVISIBLE
                        }
                    }

                    else -> {
                        normalSampleButton.visibility = View.INVISIBLE
                    }
                }
            }
        } else {
            if (story.isPurchased) {
                readButton.visibility = View.VISIBLE
                if (story.availability == DownloadState.DOWNLOADED) {
                    downloadRemoveButton.visibility = View.VISIBLE
                } else {
                    downloadButton.visibility = View.VISIBLE
                }
            }

            statusPurchased.visibility = View.GONE
            statusNotPurchased.visibility = View.VISIBLE
            pointArea.visibility = View.VISIBLE
            // When the fragment has no context, the text becomes null and the TextView shows
            // nothing.
            pointText.text = (carouselFragment.context?.getString(R.string.stories_point_unavailable))
        }

        carouselFragment.updateReadMoreButtons(story)

        if (story.isSelected) {
            favoriteButton.visibility = View.VISIBLE
            favoriteDisableButton.visibility = View.GONE
        } else {
            favoriteButton.visibility = View.GONE
            favoriteDisableButton.visibility = View.VISIBLE
        }
        bulkPurchaseButton.visibility = View.GONE

        // Recorded after the views are set so that showStoryHeader and the observers above rebind
        // the same story.
        storiesViewModel.position = position

        // Listeners go only onto buttons shown for this story. Each lambda captures this call's
        // position, so a click acts on the story bound here until the next bind replaces the
        // listener.
        if (readButton.visibility == View.VISIBLE) {
            readButton.setOnClickListener {
                onStoryTapped(position)
            }
        }
        if (downloadButton.visibility == View.VISIBLE) {
            // The safe cast means download and remove clicks do nothing when the host activity is
            // not a StoriesActivity.
            downloadButton.setOnClickListener {
                (carouselFragment.activity as? StoriesActivity)?.startDownload(position)
            }
        }
        if (downloadRemoveButton.visibility == View.VISIBLE) {
            downloadRemoveButton.setOnClickListener {
                (carouselFragment.activity as? StoriesActivity)?.removeDownload(position)
            }
        }
        if (purchaseButton.visibility == View.VISIBLE) {
            purchaseButton.setOnClickListener { onReadStory(position) }
        }
        if (sampleButton.visibility == View.VISIBLE) {
            sampleButton.setOnClickListener { onJikkuriNoPagesStory(position) }
        }
        if (jikkuriButton.visibility == View.VISIBLE) {
            jikkuriButton.setOnClickListener { onJikkuriStory(position) }
        }
        if (normalSampleButton.visibility == View.VISIBLE) {
            normalSampleButton.setOnClickListener { onNormalSampleStory(position) }
        }
        if (actuallyFreeButton.visibility == View.VISIBLE) {
            actuallyFreeButton.setOnClickListener { onActuallyFreeStory(position) }
        }
        storiesViewModel.moveToCarousel()
    }

    /**
     * Second stage of loadBackground. onSuccess does nothing, while onError starts one retry with
     * Picasso's default network policy and the same blur. It uses the presenter only for its
     * context.
     */
    class ImageLoadCallback(
        private val image: String,
        private val presenter: StoriesCarouselPresenter,
        private val target: ImageView,
    ) : Callback {
        override fun onSuccess() {}

        // The offline cache missed, so load the image again without the offline policy.
        override fun onError(e: Exception) {
            Picasso.get()
                .load(image)
                .transform(BlurTransformation(presenter.context, 25, 1))
                .into(target, EmptyImageCallback())
        }

        /**
         * Ends the retry chain: a failure of the network retry is ignored and the background stays
         * blank.
         */
        class EmptyImageCallback : Callback {
            override fun onSuccess() {}

            override fun onError(e: Exception) {}
        }
    }

    /**
     * Routes a tap on a carousel item by story state. Purchased stories go to onStoryTapped.
     * Unpurchased, purchasable stories with a sample go to the handler for their sample type.
     * Stories that are not purchasable, or have no known sample, do nothing. Any call that passes
     * the gate and has a position of zero or more disables taps for one second, including one that
     * took no action. A negative position returns early without disabling taps.
     */
    fun onStoryAction(
        story: Story,
        position: Int,
    ) {
        if (tapEnabled) {
            val isNotPurchasable = isNotPurchasable(story)

            if (position < 0) {
                return
            }

            when (story.isPurchased) {
                true -> {
                    onStoryTapped(position)
                }
                else -> {
                    when (isNotPurchasable) {
                        false -> {
                            when (story.isSampleAvailable) {
                                true -> {
                                    if (story.sampleType == "jikkuri") {
                                        val info = story.sampleInfo

                                        when (info?.numberOfPages) {
                                            null -> onJikkuriNoPagesStory(position)
                                            else -> onJikkuriStory(position)
                                        }
                                    } else if (story.sampleType == "actually_free_sample") {
                                        onActuallyFreeStory(position)
                                    } else if (story.sampleType == "normal") {
                                        onNormalSampleStory(position)
                                    }
                                }
                                else -> {}
                            }
                        }
                        else -> {
                        }
                    }
                }
            }

            // Ignore further taps for a second to avoid launching twice.
            tapEnabled = false
            handler.postDelayed({
                tapEnabled = true
            }, 1000)
        }
    }

    /**
     * Returns false for stories that are not purchasable. Purchased stories give true. Unpurchased
     * stories give true only when a sample is available with type "jikkuri",
     * "actually_free_sample" or "normal". Example: unpurchased with an available sample of another
     * type gives false.
     */
    fun isActionable(story: Story): Boolean {
        val isNotPurchasable = isNotPurchasable(story)

        if (isNotPurchasable) {
            return false
        }

        when (story.isPurchased) {
            false -> {
                when (story.isSampleAvailable) {
                    true -> {
                        if (story.sampleType == "jikkuri") {
                            val info = story.sampleInfo

                            when (info?.numberOfPages) {
                                null -> return true
                                else -> return true
                            }
                        } else if (story.sampleType == "actually_free_sample") {
                            return true
                        } else if (story.sampleType == "normal") {
                            return true
                        } else {
                            return false
                        }
                    }

                    else -> return false
                }
            }
            else -> {
            }
        }

        return true
    }

    /**
     * The story acted on is read from the view model at currentPosition, not from the argument,
     * and the index passed on is the view model's bound position.
     */
    fun onStoryUpdated(story: Story) {
        val action = storiesViewModel.currentPosition
        val position = storiesViewModel.position

        onStoryAction(
            storiesViewModel.getStory(action),
            position,
        )
    }

    /**
     * Opens a purchased story. When BookshelfSupport reports availability it goes through
     * StoryActivity. Otherwise it opens the Viewer directly, which also saves a resume entry, and
     * broadcasts READ with the numeric waId, which throws if waId is null or not numeric.
     * ClickRead is logged on both paths, and taps are then disabled for one second.
     */
    fun onStoryTapped(position: Int) {
        if (tapEnabled) {
            val story = storiesViewModel.getStory(position)

            if (BookshelfSupport.isAvailable(carouselFragment.requireContext())) {
                launchStory(
                    story,
                    false,
                )
            } else {
                startViewer(story)
                sendStatusBroadcast(
                    StoryAction.READ.ordinal,
                    story.waId!!.toInt(),
                )
            }

            CustomEventLogger().logEvent(
                CustomEventType.ClickRead(
                    story.displayNumber,
                    story.waNo,
                ),
            )

            tapEnabled = false
            handler.postDelayed(
                {
                tapEnabled = true
                },
                1000,
            )
        }
    }

    /**
     * Maps the stored preference label to a StoryType. A value that matches neither label leaves
     * the fragment's storyType unchanged, because the when has no else branch.
     */
    fun syncModeFromPreference() {
        val storedValue = AppPrefs.getStoriesStoryType(carouselFragment.requireContext())
        when (storedValue) {
            StoryType.PAGE.label -> carouselFragment.storyType = StoryType.PAGE
            StoryType.COMA.label -> carouselFragment.storyType = StoryType.COMA
        }
    }
}
