/*
 * Binds a list of Story items to carousel pages, each showing an image and the story's number,
 * drawn digit by digit from drawable resources. The owning fragment's storyType picks the image:
 * PAGE uses each story's own thumbnail, and COMA uses the book's large thumbnail on every page.
 * Each image is loaded from Picasso's cache first and from the network if that fails. The click
 * listener that reports to the item listener is attached only after an image has loaded.
 */
package app.stories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.data.local.story.Story
import resources.IdRes
import resources.LayoutRes

class CarouselAdapter(
    private val carouselStoriesFragment: CarouselStoriesFragment,
    private val carouselItemListener: CarouselStoriesFragment.CarouselItemListener,
    private val book: Book,
    private val stories: List<Story>
    ) : RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder>() {

    override fun onBindViewHolder(viewHolder: CarouselViewHolder, position: Int) {
        val story = stories[position]
        // Holders are recycled, so the listener from a previous binding is cleared first. Without
        // this, a page whose image has not loaded yet would still report the old story when
        // clicked.
        viewHolder.carouselImage.setOnClickListener(null)

        when (carouselStoriesFragment.storyType) {
            StoryType.PAGE -> {
                if (story.thumbnailUrl != null && story.thumbnailUrl?.isNotEmpty() == true) {
                    // The first load uses NetworkPolicy.OFFLINE. Its failure callback onError() retries the same
                    // URL without that setting. Clicks are wired only after one of the loads
                    // succeeds; if both fail, this bind sets no listener.
                    Picasso.get().apply {
                        load(story.thumbnailUrl).networkPolicy(NetworkPolicy.OFFLINE)
                            .into(viewHolder.carouselImage, object : Callback {
                                override fun onSuccess() {
                                    //Picasso returns a cached image
                                    setupClickListener(viewHolder, story, position)
                                }

                                override fun onError(e: Exception?) {
                                    //Picasso returns need download
                                    Picasso.get().load(story.thumbnailUrl)
                                        .into(viewHolder.carouselImage, object : Callback {
                                            override fun onSuccess() {
                                                setupClickListener(viewHolder, story, position)
                                            }

                                            override fun onError(e: Exception?) {
                                            }
                                        })
                                }
                            })
                    }
                }
            }
            // Every COMA page shows the same book image, and only the story and position passed on
            // click differ.
            StoryType.COMA -> {
                if (book.thumbnailLargeUrl != null && book.thumbnailLargeUrl?.isNotEmpty() == true) {
                    Picasso.get().apply {
                        load(book.thumbnailLargeUrl).networkPolicy(NetworkPolicy.OFFLINE).into(viewHolder.carouselImage, object : Callback {
                            override fun onSuccess() {
                                setupClickListener(viewHolder, story, position)
                            }

                            override fun onError(e: Exception?) {
                                Picasso.get().load(book.thumbnailLargeUrl)
                                    .into(viewHolder.carouselImage, object : Callback {
                                        override fun onSuccess() {
                                            setupClickListener(viewHolder, story, position)
                                        }

                                        override fun onError(e: Exception?) {
                                        }
                                    })
                            }
                        })
                    }
                }
            }
            else -> {}
        }

        // Splitting on the empty string adds empty entries at both ends, which the filter drops,
        // leaving one string per character: waNo 123 gives "1", "2", "3".
        val numberChars = story.waNo.toString().split("").filter { it -> it != "" }

        // A recycled holder may still show digits from a longer number, so both upper slots are
        // hidden before the characters are placed.
        viewHolder.numberHundredsView.visibility = View.GONE
        viewHolder.numberTensView.visibility = View.GONE

        // Each character selects a drawable by name, such as ic_carousel_no7 for 7. Index 0 fills
        // numberOneView, 1 fills numberTensView and 2 fills numberHundredsView, so for 123 the "1"
        // lands in numberOneView and the "3" in numberHundredsView. Characters past the third are
        // not shown.
        numberChars.forEachIndexed { index, character ->
            val resourceName = "ic_carousel_no".plus(character)
            val resources = carouselStoriesFragment.resources
            // getIdentifier resolves the name at runtime and returns 0 when no drawable has that
            // name.
            val resId = resources.getIdentifier(
                resourceName,
                "drawable", carouselStoriesFragment.context?.packageName
            )

            when (index) {
                0 -> {
                    viewHolder.numberOneView.setImageResource(resId)
                    viewHolder.numberOneView.visibility = View.VISIBLE
                }

                1 -> {
                    viewHolder.numberTensView.setImageResource(resId)
                    viewHolder.numberTensView.visibility = View.VISIBLE
                }

                2 -> {
                    viewHolder.numberHundredsView.setImageResource(resId)
                    viewHolder.numberHundredsView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The view is inflated with attachToRoot false because RecyclerView adds the page itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CarouselViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(LayoutRes.itemCarousel, viewGroup,
                        false)
        return CarouselViewHolder(view)
    }

    override fun getItemCount(): Int {
        return stories.size
    }

    /**
     * Called only from the Picasso success callbacks. The listener forwards the story and position
     * captured at bind time.
     */
    fun setupClickListener(
        viewHolder: CarouselViewHolder,
        story: Story,
        position: Int
    ) {
        viewHolder.carouselImage.setOnClickListener {
            carouselItemListener.onStoryClicked(story, position)
        }
    }

    /**
     * Looks up the image and the three digit slots once per inflated page so that each bind reuses
     * them.
     */
    class CarouselViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val carouselImage: ImageView = view.findViewById(IdRes.carouselImage)
        val numberOneView: ImageView = view.findViewById(IdRes.carouselNumberTextOne)
        val numberTensView: ImageView = view.findViewById(IdRes.carouselNumberTextTens)
        val numberHundredsView: ImageView = view.findViewById(IdRes.carouselNumberTextHundreds)
    }
}
