/*
 * Feeds a RecyclerView from the BookshelfFragment's book list. Each book is shown either as a
 * detailed row or as a grid tile, depending on the fragment's display mode, and the last position
 * becomes a loading row while more books can be loaded. getItemViewType picks one of three view
 * types from fragment state, onCreateViewHolder inflates the matching layout and resolves its
 * child views once, and onBindViewHolder fills book and grid holders from fragment.books.
 * Thumbnails are tried from Picasso's cache first and fetched again on failure. Taps go to the
 * HolderListener with the bound holder, and the grid tile height comes from setSpanCount.
 */
package app.bookshelf2

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bookshelf.BookshelfFragment
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Callback as ImageLoadCallback
import jp.qualalia.spica.nextviewer.api.response.Book
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * Keeps no book data of its own: count, types and rows are read from fragment at call time, so the
 * adapter shows whatever books, hasMore and displayMode hold when RecyclerView asks.
 */
class BookListAdapter(private val fragment: BookshelfFragment, private val bookshelfItemListener: BookshelfFragment.HolderListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each constant's ordinal is the Int view type passed from getItemViewType to
     * onCreateViewHolder.
     */
    enum class ViewType {
        BOOKS,
        GRID,
        LOADING
    }

    /**
     * Height in pixels applied to grid image containers and captured by new loading holders; it
     * stays 0 until setSpanCount is called.
     */
    private var gridHeight: Int = 0

    // While more books can be loaded, the last position shows the loading row.
    override fun getItemViewType(position: Int): Int = if (fragment.hasMore) {
        when (position) {
            // Example: with 10 books and hasMore true, position 9 is the loading row and positions
            // 0 to 8 follow displayMode. The loading row takes a slot of fragment.books itself.
            // With an empty list, size - 1 is -1 and never matches.
            fragment.books.size - 1 -> ViewType.LOADING
            else -> when (fragment.displayMode) {
                // displayMode 0 selects the detailed row; any other value selects the grid.
                0 -> ViewType.BOOKS
                else -> ViewType.GRID
            }
        }
    } else {
        when (fragment.displayMode) {
            0 -> ViewType.BOOKS
            else -> ViewType.GRID
        }
    }.ordinal

    /**
     * The count includes the loading slot, since that row occupies the last entry of books.
     */
    override fun getItemCount(): Int = fragment.books.size

    /**
     * The lateinit view fields are filled by the subclass findViews, which onCreateViewHolder
     * calls right after construction; reading one earlier throws
     * UninitializedPropertyAccessException. book is set at the start of each bind.
     */
    abstract class BaseViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {
        lateinit var book: Book
        lateinit var bookShelfBookThumbnail: ImageView
        lateinit var bookShelfBookTitle: TextView
        lateinit var bookShelfBookCard: ViewGroup
    }

    // When the cached thumbnail is missing, load it again without the offline policy.
    private class BookThumbnailListener(private val holder: BookViewHolder) : ImageLoadCallback {
        override fun onError(e: Exception?) {
            // holder.book is read when the error arrives, so if the holder was rebound meanwhile,
            // this loads the newly bound book's image.
            Picasso.get().load(holder.book.thumbnailLargeUrl).into(holder.bookShelfBookThumbnail)
        }

        override fun onSuccess() = Unit
    }

    /**
     * Same fallback as BookThumbnailListener, taking a grid holder.
     */
    private class GridThumbnailListener(private val holder: GridViewHolder) : ImageLoadCallback {
        override fun onError(e: Exception?) {
            Picasso.get().load(holder.book.thumbnailLargeUrl).into(holder.bookShelfBookThumbnail)
        }

        override fun onSuccess() = Unit
    }

    class BookViewHolder(containerView: View) : BaseViewHolder(containerView) {
        lateinit var bookShelfAuthorNames: TextView
        /**
         * The coma and page areas each group purchased, purchasable and completed texts that
         * bindBookViewHolder shows or hides together.
         */
        lateinit var bookShelfComaArea: LinearLayout
        lateinit var bookShelfComaPurchasedNumber: TextView
        lateinit var bookShelfComaPurchasableNumber: TextView
        lateinit var bookShelfComaCompleted: TextView
        lateinit var bookShelfPageArea: LinearLayout
        lateinit var bookShelfPagePurchasedNumber: TextView
        lateinit var bookShelfPagePurchasableNumber: TextView
        lateinit var bookShelfPageCompleted: TextView
        lateinit var bookShelfContainsUnread: TextView

        /**
         * Resolves every child view once per holder so binding does not search the view tree; it
         * runs before any bind.
         */
        fun findViews() {
            bookShelfBookThumbnail = containerView.findViewById(IdRes.bookshelfBookThumbnail)
            bookShelfBookTitle = containerView.findViewById(IdRes.bookshelfBookTitle)
            bookShelfAuthorNames = containerView.findViewById(IdRes.bookshelfAuthorNames)
            bookShelfComaArea = containerView.findViewById(IdRes.bookshelfComaArea)
            bookShelfComaPurchasedNumber = containerView.findViewById(IdRes.bookshelfComaPurchasedNumber)
            bookShelfComaPurchasableNumber = containerView.findViewById(IdRes.bookshelfComaPurchasableNumber)
            bookShelfComaCompleted = containerView.findViewById(IdRes.bookshelfComaCompleted)
            bookShelfPageArea = containerView.findViewById(IdRes.bookshelfPageArea)
            bookShelfPagePurchasedNumber = containerView.findViewById(IdRes.bookshelfPagePurchasedNumber)
            bookShelfPagePurchasableNumber = containerView.findViewById(IdRes.bookshelfPagePurchasableNumber)
            bookShelfPageCompleted = containerView.findViewById(IdRes.bookshelfPageCompleted)
            bookShelfContainsUnread = containerView.findViewById(IdRes.bookshelfContainsUnread)
            bookShelfBookCard = containerView.findViewById(IdRes.bookshelfBookCard)
        }
    }

    class GridViewHolder(containerView: View) : BaseViewHolder(containerView) {
        lateinit var bookshelfImageContainer: ViewGroup

        fun findViews() {
            bookshelfImageContainer = containerView.findViewById(IdRes.imageContainer)
            bookShelfBookThumbnail = containerView.findViewById(IdRes.bookshelfBookThumbnail)
            bookShelfBookTitle = containerView.findViewById(IdRes.bookshelfBookTitle)
            bookShelfBookCard = containerView.findViewById(IdRes.bookshelfBookCard)
        }
    }

    /**
     * gridHeight is copied at construction, so a later setSpanCount does not change loading
     * holders that already exist.
     */
    class LoadingViewHolder(v: View, private val viewType: Int, private val gridHeight: Int) : RecyclerView.ViewHolder(v) {
        // In grid layout the loading row takes the height of a grid item.
        fun applyGridHeight() {
            val containerLayout = itemView.findViewById<View>(IdRes.loadingContainer)
            if (viewType == ViewType.GRID.ordinal) {
                containerLayout.layoutParams.height = gridHeight
            }
        }
    }


    /**
     * The suppression turns off lint's check that format arguments match the string resource's
     * placeholders.
     */
    @SuppressLint("StringFormatMatches")
    private fun bindBookViewHolder(holder: BookViewHolder, position: Int) {
        val book = fragment.books[position]
        // Each visibility below is set in both branches because holders are recycled; otherwise a
        // section left visible by a previous book would remain.
        holder.also {
            it.book = book
            Picasso.get().load(book.thumbnailLargeUrl).networkPolicy(NetworkPolicy.OFFLINE).into(holder.bookShelfBookThumbnail, BookThumbnailListener(it))
            it.bookShelfBookTitle.text = book.bookName
            it.bookShelfAuthorNames.text = book.authorNames

            // A null coma, or a purchase count of null or 0, hides the whole area. Example:
            // purchaseNumber 5 and availableNumber 12 give purchasable 7, which is shown;
            // availableNumber null gives 0 - 5 = -5, which is hidden.
            book.coma?.let { coma ->
                (coma.purchaseNumber ?: 0).let { purchaseNumber ->
                    if (purchaseNumber > 0) {
                        it.bookShelfComaArea.visibility = View.VISIBLE
                        // coma.purchaseNumber is non-null here because null was mapped to 0 and
                        // excluded; with no fragment context the text becomes null.
                        it.bookShelfComaPurchasedNumber.text = fragment.context?.getString(StringRes.comaPurchasedNumber, coma.purchaseNumber)

                        ((coma.availableNumber ?: 0) - purchaseNumber).let { purchasableNumber ->
                            if (purchasableNumber > 0) {
                                it.bookShelfComaPurchasableNumber.visibility = View.VISIBLE
                                it.bookShelfComaPurchasableNumber.text = fragment.context?.getString(StringRes.comaPurchasableNumber, purchasableNumber)
                            } else {
                                it.bookShelfComaPurchasableNumber.visibility = View.GONE
                            }

                            // Only an explicit true shows the completed label; null counts as
                            // false.
                            it.bookShelfComaCompleted.visibility = if (coma.completed == true) View.VISIBLE else View.GONE
                        }
                    } else {
                        it.bookShelfComaArea.visibility = View.GONE
                    }
                }
            } ?: run {
                it.bookShelfComaArea.visibility = View.GONE
            }

            // The page section follows the same rules as the coma section, using page counts.
            book.page?.let { page ->
                (page.purchaseNumber ?: 0).let { purchaseNumber ->
                    if (purchaseNumber > 0) {
                        it.bookShelfPageArea.visibility = View.VISIBLE
                        it.bookShelfPagePurchasedNumber.text = fragment.context?.getString(StringRes.pagePurchasedNumber, page.purchaseNumber)

                        ((page.availableNumber ?: 0) - purchaseNumber).let { purchasableNumber ->
                            if (purchasableNumber > 0) {
                                it.bookShelfPagePurchasableNumber.visibility = View.VISIBLE
                                it.bookShelfPagePurchasableNumber.text = fragment.resources.getString(StringRes.pagePurchasableNumber, purchasableNumber)
                            } else {
                                it.bookShelfPagePurchasableNumber.visibility = View.GONE
                            }

                            it.bookShelfPageCompleted.visibility = if (page.completed == true) View.VISIBLE else View.GONE
                        }
                    } else {
                        it.bookShelfPageArea.visibility = View.GONE
                    }
                }
            } ?: run {
                it.bookShelfPageArea.visibility = View.GONE
            }

            it.bookShelfContainsUnread.visibility = if (book.containsUnread == true) View.VISIBLE else View.GONE
            // The listener is set again on every bind and passes the holder itself, so the
            // receiver sees the book from the latest bind.
            it.bookShelfBookCard.setOnClickListener { bookshelfItemListener.onHolderBound(holder) }
        }
    }

    private fun bindGridViewHolder(holder: GridViewHolder, position: Int, height: Int) {
        val book = fragment.books[position]

        holder.also {
            it.book = book
            // Tiles bound before setSpanCount keep their old height until they are rebound.
            it.bookshelfImageContainer.layoutParams.height = height

            // Outer columns of the three-column grid get a side margin.
            (it.bookShelfBookCard.layoutParams as? GridLayoutManager.LayoutParams)?.also { params ->
                params.setMargins(
                    when (position % 3) {
                        // Margins are in pixels and are set at every position, so a recycled card
                        // moving to the middle column loses its margin. Example: position 6 gives
                        // 0, so left 20; position 5 gives 2, so right 20; position 4 gives 1, so
                        // none. Params of another type are skipped by the as? cast.
                        0 -> 20
                        else -> 0
                    },
                    0,
                    when (position % 3) {
                        2 -> 20
                        else -> 0
                    },
                    0
                )
            }

            // Same cache-first load as the detailed row, with the grid fallback listener.
            Picasso.get().load(book.thumbnailLargeUrl).networkPolicy(NetworkPolicy.OFFLINE).into(holder.bookShelfBookThumbnail, GridThumbnailListener(it))
            it.bookShelfBookTitle.text = book.bookName
            it.bookShelfBookCard.setOnClickListener { bookshelfItemListener.onHolderBound(holder) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Loading holders match neither branch and get no binding, so the book at the loading
        // position is not displayed.
        if (holder is BookViewHolder) {
            bindBookViewHolder(holder, position)
        } else if (holder is GridViewHolder) {
            bindGridViewHolder(holder, position, gridHeight)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // values()[viewType] maps the ordinal back to the enum; any Int outside its range throws
        // ArrayIndexOutOfBoundsException.
        val t = ViewType.values()[viewType]
        return when (t) {
            ViewType.BOOKS -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.bookshelfBook, parent, false).let {
                    BookViewHolder(it).also {
                        it.findViews()
                    }
                }
            }
            ViewType.GRID -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.bookshelfGrid, parent, false).let {
                    GridViewHolder(it).also {
                        it.findViews()
                    }
                }
            }
            ViewType.LOADING -> {
                LayoutInflater.from(parent.context).inflate(LayoutRes.loading,  parent, false).let {
                    LoadingViewHolder(it, viewType, gridHeight).also {
                        it.applyGridHeight()
                    }
                }
            }
        }
    }

    /**
     * Stores the value as gridHeight without notifying the adapter, so it applies from the next
     * grid bind or loading-holder creation.
     */
    fun setSpanCount(gridHeight: Int) {
        this.gridHeight = gridHeight
    }
}
