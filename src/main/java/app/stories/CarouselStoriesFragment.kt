/*
 * Hosts a ViewPager2 carousel of one book's stories, along with enabled and disabled read-more
 * buttons. The book and a parent name come from the arguments written by Factory.create, or from
 * saved state on recreation. Under "StoriesDetailFragment", a selection near the view model's
 * position is posted to the shared StoryListViewModel and shows the header; under any other parent
 * the presenter binds the story. The adapter reads storyType directly, and it reads the stories
 * list by reference. goToPage and updateReadMoreButtons are the public entry points for changing
 * the page and the button state.
 */
package app.stories

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.Story
import resources.DimenRes
import resources.IdRes
import resources.LayoutRes
import stories.StoriesCarouselPresenter
import kotlin.math.abs
import kotlin.math.roundToInt

class CarouselStoriesFragment : Fragment() {
    interface CarouselItemListener {
        fun onStoryClicked(story: Story, position: Int)
    }
    interface CarouselFragmentListener {
        fun onCarouselPageSelected()
    }
    private var book: Book? = null
    /**
     * Obtained from the activity's ViewModelProvider, so the same instance is shared with anything
     * else that requests it from this activity.
     */
    lateinit var storiesViewModel: StoryListViewModel
    lateinit var carouselPagerAdapter: CarouselAdapter
    lateinit var carouselFragmentPresenter: StoriesCarouselPresenter
    lateinit var carousel: ViewPager2

    private lateinit var readMoreButton: LinearLayout
    private lateinit var readMoreButtonDisable: LinearLayout

    private var pageSpacing: Int = 0

    /**
     * CarouselAdapter reads this on every bind to choose between the story thumbnail and the book
     * thumbnail.
     */
    var storyType: StoryType = StoryType.PAGE
    /**
     * Holds the object's toString value until onCreateView replaces it with the value from the
     * arguments or the saved state.
     */
    var parentName: String = toString()
        private set

    /**
     * Passed to the adapter by reference, so items added here appear in the carousel once the
     * adapter is notified.
     */
    val stories = mutableListOf<Story>()

    companion object Factory {
        // The parent name is written with putSerializable. onCreateView reads it with
        // getSerializable on first creation and with getString after recreation, under the same
        // key both times.
        fun create(book: Book, parentName: String): CarouselStoriesFragment {
            val fragment = CarouselStoriesFragment()
            val args = Bundle()
            args.putSerializable("stories_carousel_key_book", book)
            args.putSerializable("stories_carousel_key_parent_fragment", parentName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(LayoutRes.fragmentCarouselStories, container, false)

        // A null saved state means first creation, so the values come from the factory arguments.
        // The non-null casts throw if either entry is missing.
        if (savedInstanceState == null) {
            book = this.arguments?.getSerializable("stories_carousel_key_book") as Book
            parentName = this.arguments?.getSerializable("stories_carousel_key_parent_fragment") as String
        } else {
            book = savedInstanceState.getSerializable("stories_carousel_key_book") as Book
            parentName = savedInstanceState.getString("stories_carousel_key_parent_fragment") as String
        }

        storiesViewModel = ViewModelProvider(requireActivity()).get(StoryListViewModel::class.java)
        carouselFragmentPresenter =
            StoriesCarouselPresenter(
                this, storiesViewModel, book!!, requireContext(), rootView
            )
        carouselFragmentPresenter.syncModeFromPreference()
        carouselPagerAdapter = CarouselAdapter(
            this,
            itemListener, book!!, stories)

        carousel = rootView.findViewById<ViewPager2>(IdRes.carousel)
        readMoreButton = rootView.findViewById<LinearLayout>(IdRes.readMoreButton)
        readMoreButtonDisable = rootView.findViewById<LinearLayout>(IdRes.readMoreButtonDisable)
        // The button always acts on the view model's story at index 0, whatever page is showing.
        readMoreButton.setOnClickListener {
            carouselFragmentPresenter.onStoryUpdated(storiesViewModel.getStory(0))
        }

        carousel.apply {
            adapter = carouselPagerAdapter

            // Keeps three pages bound on each side, so there are neighbours for the page
            // transformer to scale and fade.
            offscreenPageLimit = 3

            pageSpacing = this@CarouselStoriesFragment.resources.getDimensionPixelOffset(DimenRes.carouselPageSpacing)

            // 画面密度と縦横比に応じてページのオフセットを調整する
            var offsetPx = this@CarouselStoriesFragment.resources.getDimensionPixelOffset(DimenRes.carouselPageOffset)
            val dm = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(dm)
            val densityValue = dm.xdpi.toInt()
            // Width divided by height, rounded to two decimals: 1080 by 2340 gives 0.4615, then 46
            // after rounding, then 0.46.
            val screenRatio = dm.widthPixels.div(dm.heightPixels.toDouble()).times(100).roundToInt().toDouble().div(100)

            // With xdpi 400 and ratio 0.46 the offset is kept, and at ratio 0.5 it shrinks by 30
            // px. At xdpi 460 it shrinks by 60 px, and any other density keeps the dimension
            // value.
            if (densityValue in 320..440) {
                offsetPx -= if (screenRatio in 0.45..0.47) 0 else 30
            }
            if (densityValue in 441..480) {
                offsetPx -= 60
            }
            setPageTransformer(CompositePageTransformer().apply {
                addTransformer { page, position ->
                    page.translationX = -(2 * offsetPx + pageSpacing) * position
                    // Scale drops by one seventh per page of distance, so position 1 draws at
                    // about 0.857 and position 0.5 at about 0.929.
                    val scaleFactor = 1 - Math.abs(position) / 7
                    page.scaleX = scaleFactor
                    page.scaleY = scaleFactor
                    // Pages more than half a page off-centre go behind the centred one, so
                    // overlapping neighbours are drawn beneath it.
                    if (abs(position) > 0.5) {
                        page.translationZ = -1f
                    } else {
                        page.translationZ = 0f
                    }
                    // Alpha is 1 at the centre and 0.5 half a page away, and it is set to 0 from
                    // 1.5 pages out.
                    if (abs(position) >= 1.5f) {
                        page.alpha = 0f
                    } else {
                        page.alpha = (1 - abs(position)).coerceAtMost(1f)
                    }
                }
            })

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Only selections within one page of the view model's position are posted, so
                    // jumps to distant pages post nothing.
                    if (parentName == "StoriesDetailFragment" &&
                                (position == storiesViewModel.position ||
                                position == storiesViewModel.position + 1 ||
                                position == storiesViewModel.position - 1)) {

                            storiesViewModel.postStory(StoryAction.DETAIL_CAROUSEL_MOVE.ordinal, stories[position])
                    }

                    // Repeats the neighbour test and also requires a non-negative position. Under
                    // the detail parent, the activity must implement CarouselFragmentListener, or
                    // the cast throws.
                    if (position >= 0 && (position == storiesViewModel.position
                                || position == storiesViewModel.position + 1
                                || position == storiesViewModel.position - 1)) {

                        if (parentName == "StoriesDetailFragment") {
                            carouselFragmentPresenter.showStoryHeader(position)
                            (activity as CarouselFragmentListener).onCarouselPageSelected()

                            // Loading is turned on only when isCarouselVisible is exactly true.
                            if (storiesViewModel.isCarouselVisible == true) {
                                storiesViewModel.setLoadingState(true)
                            }
                        } else {
                            carouselFragmentPresenter.bindStory(position)
                        }
                    }
                }
            })
        }
        // Observation starts only after the carousel, adapter and callback are set up, so view
        // model updates find the views in place.
        carouselFragmentPresenter.observeViewModel()
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Both values are saved so that a recreated fragment restores them without relying on its
        // arguments.
        outState.putSerializable("stories_carousel_key_book", book)
        outState.putSerializable("stories_carousel_key_parent_fragment", parentName)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Under the detail parent, results are ignored entirely. Otherwise they go to the activity
        // if it implements StoriesHost.
        if (parentName == "StoriesDetailFragment") {
            return
        }

        super.onActivityResult(requestCode, resultCode, data)

        (activity as? StoriesFragment.StoriesHost)?.onActivityResultReceived(requestCode, resultCode, data)
    }

    /**
     * Built as a property initializer, before onCreateView hands it to the adapter. By the time
     * any click arrives, the presenter it calls has been assigned.
     */
    val itemListener = object : CarouselItemListener {
        override fun onStoryClicked(story: Story, position: Int) {
            carouselFragmentPresenter.onStoryAction(story, position)
        }
    }

    fun goToPage(position: Int) {
        setCurrentPageIfChanged(position)
    }

    private fun setCurrentPageIfChanged(position: Int) {
        // Jumps without smooth scrolling, and skips the call when the requested page is already
        // current.
        if (carousel.currentItem != position) {
            carousel.setCurrentItem(position, false)
        }
    }

    fun updateReadMoreButtons(story: Story) {
        // With no stories, both buttons keep their current visibility.
        if (storiesViewModel.storyCount > 0) {
            val actionable = carouselFragmentPresenter.isActionable(story)
            if (actionable) {
                readMoreButton.visibility = View.VISIBLE
                readMoreButtonDisable.visibility = View.GONE
            } else {
                if (actionable == false) {
                    readMoreButton.visibility = View.GONE
                    readMoreButtonDisable.visibility = View.VISIBLE
                }
            }
        }
    }
}
