/*
 * Shows the details of one story for a Book passed in as an argument, and embeds a carousel
 * fragment for browsing the book's stories. onViewCreated binds the views and takes the book from
 * the arguments on first creation or from saved state after recreation. It then gets the
 * activity-scoped StoryListViewModel, fills the text views from its first story, and observes it
 * for carousel moves and loading state. Closing notifies the host activity through DetailListener
 * and then removes this fragment. Pausing cancels and clears any timer.
 */
package app.stories

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.AppBarLayout

import java.util.Timer

import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.Story

import app.R

class StoryDetailFragment : Fragment() {

    private var toolbar: Toolbar? = null
    private var appBar: AppBarLayout? = null
    private lateinit var closeButton: RelativeLayout
    private lateinit var artistsView: TextView
    private lateinit var publishersView: TextView
    private lateinit var storySummaryView: TextView
    private var tagsArea: LinearLayout? = null
    private lateinit var tagsView: TextView

    private var extras: Map<String, Any>? = null

    private var timer: Timer? = null

    /**
     * The host activity must implement this, because closeFragment casts activity to it and would
     * throw a ClassCastException otherwise.
     */
    interface DetailListener {
        fun onCloseRequested()
    }

    lateinit var storiesViewModel: StoryListViewModel
    /**
     * Assigned only in onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var book: Book

    companion object {
        private const val bookKey = "stories_detail_key_book"

        /**
         * Stores the book under bookKey, which is the same key onViewCreated and
         * onSaveInstanceState use.
         */
        fun newInstance(book: Book) =
            StoryDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(bookKey, book)
                }
            }
    }

    private fun closeFragment() {
        (activity as DetailListener).onCloseRequested()
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    private fun onCarouselEvent(detailFragment: StoryDetailFragment, p: Pair<Int, Any>) {
        // Only events whose first value equals the ordinal of DETAIL_CAROUSEL_MOVE are handled,
        // and for those the second value must be a Story or the cast throws; all other events are
        // ignored.
        if (p.first.toInt() == StoryAction.DETAIL_CAROUSEL_MOVE.ordinal) {
            detailFragment.updateStoryDetails(p.second as Story)
        }
    }

    private fun updateAddPageProgress(view: View, isLoading: Boolean) {
        val progressView = view.findViewById<ProgressBar>(R.id.addPageProgress)
        if (isLoading) {
            progressView.visibility = View.VISIBLE
        } else {
            progressView.visibility = View.GONE
        }
    }

    private fun updateStoryDetails(story: Story) {
        // Separate entries with ideographic (full-width) spaces
        artistsView.text = book.authorNames.replace(" ", "\u3000")
        publishersView.text = story.subtitle.replace(" ", "\u3000")
        // A null or empty description falls back to the story's label.
        storySummaryView.text = if (story.description.isNullOrEmpty()) {
            story.label
        } else {
            story.description
        }
        tagsView.text = story.author.replace(" ", "\u3000")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.stories_detail, container, false)
    }

    override fun onPause() {
        super.onPause()
        timer?.cancel()
        timer = null
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets a recreated fragment restore its book without its arguments.
        outState.putSerializable(bookKey, book)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        closeButton = view.findViewById(R.id.storiesCloseButton)
        appBar = view.findViewById(R.id.storiesAppBar)
        artistsView = view.findViewById(R.id.storiesArtists)
        publishersView = view.findViewById(R.id.storiesPublishers)
        storySummaryView = view.findViewById(R.id.storiesStorySummary)
        tagsArea = view.findViewById(R.id.storiesTagsArea)
        tagsView = view.findViewById(R.id.storiesTags)

        if (savedInstanceState == null) {
            // Get book
            val bookFromArguments = arguments?.getSerializable(bookKey) as? Book
            // Without a Book in the arguments, setup stops here, so no view model, close handler,
            // carousel or observers are set up.
            if (bookFromArguments == null) {
                return
            }
            book = bookFromArguments
        } else {
            book = savedInstanceState.getSerializable(bookKey) as Book
        }

        // Scoped to the activity, so the same instance is shared by fragments of that activity and
        // outlives this fragment's recreation.
        storiesViewModel = ViewModelProvider(requireActivity()).get(StoryListViewModel::class.java)

        setupCloseButton()
        // Fills the details from the story at index 0 before any carousel event arrives.
        updateStoryDetails(storiesViewModel.getStory(0))

        extras = null
        val carouselFragment = CarouselStoriesFragment.create(book, "StoriesDetailFragment")
        // Uses replace, so each call to onViewCreated leaves a single carousel in the container.
        childFragmentManager.beginTransaction().replace(R.id.storyDetailContainer, carouselFragment).commit()

        // Tied to viewLifecycleOwner, so the observers stop when the view is destroyed rather than
        // when the fragment is.
        storiesViewModel.storyLiveData.observe(viewLifecycleOwner, Observer { value ->
            onCarouselEvent(this, value)
        })

        storiesViewModel.getLoadingState().observe(viewLifecycleOwner, Observer { isLoading ->
            updateAddPageProgress(view, isLoading)
        })
    }

    private fun setupCloseButton() {
        // A click runs onCloseClicked, then close, then closeFragment.
        closeButton.setOnClickListener { v -> onCloseClicked(this, v) }
    }

    private fun onCloseClicked(detailFragment: StoryDetailFragment, v: View?) {
        detailFragment.close()
    }

    fun close() {
        closeFragment()
    }
}
