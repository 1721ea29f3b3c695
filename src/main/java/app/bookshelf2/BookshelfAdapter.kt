/*
 * Turns a mutable list of book items into RecyclerView rows and, while the hosting fragment
 * reports that more are loading, shows a loading row in the last position. getItemViewType picks a
 * type from that flag and the position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills only book rows through BookViewHolder.bind. The books list is shared
 * state: the add, clear and remove methods change it, while getItemCount and binding read it. Each
 * item keeps its own checked flag, so selection survives view recycling.
 */
package app.bookshelf2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.BaseBookshelfFragment
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Callback as ImageLoadCallback
import jp.qualalia.spica.nextviewer.api.response.Book
import resources.R

/**
 * book list in bookshelf2
 */
abstract class BookshelfAdapter(
    private val dialogFragment: BaseBookshelfFragment<*, *>,
    private val books: MutableList<BookItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Selection state lives here rather than in the view, so a recycled holder can restore its
     * checkbox from the item in bind.
     */
    class BookItem(val book: Book, private var isCheck: Boolean) {
        var isChecked
            get() = isCheck
            set(checked) {
                this.isCheck = checked
            }
    }

    enum class ViewType {
        BOOKS, LOADING
    }

    class LoadingViewHolder(v: View) : RecyclerView.ViewHolder(v)
    class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var thumbnail: ImageView = view.findViewById(R.id.bookshelfBookThumbnail)
        private var title: TextView = view.findViewById(R.id.bookshelfBookTitle)
        private var authorNames: TextView = view.findViewById(R.id.bookshelfAuthorNames)
        private var comaArea: LinearLayout = view.findViewById(R.id.bookshelfComaArea)
        private var comaPurchasedNumber: TextView = view.findViewById(R.id.bookshelfComaPurchasedNumber)
        private var comaPurchasableNumber: TextView = view.findViewById(R.id.bookshelfComaPurchasableNumber)
        private var comaCompleted: TextView = view.findViewById(R.id.bookshelfComaCompleted)
        private var pageArea: LinearLayout = view.findViewById(R.id.bookshelfPageArea)
        private var pagePurchasedNumber: TextView = view.findViewById(R.id.bookshelfPagePurchasedNumber)
        private var pagePurchasableNumber: TextView = view.findViewById(R.id.bookshelfPagePurchasableNumber)
        private var pageCompleted: TextView = view.findViewById(R.id.bookshelfPageCompleted)
        private var containsUnread: TextView = view.findViewById(R.id.bookshelfContainsUnread)
        private var checkBox: CheckBox = view.findViewById(R.id.checkbox)
        private var container: View = view.findViewById(R.id.container)

        fun bind(item: BookItem) {
            val book: Book = item.book
            // First loads the thumbnail from Picasso's cache only; on a miss or any error, onError
            // repeats the load with network access allowed.
            Picasso.get().load(book.thumbnailLargeUrl)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(thumbnail, object : ImageLoadCallback {
                    override fun onSuccess() {
                        // 不要
                    }

                    override fun onError(e: Exception) {
                        Picasso.get().load(book.thumbnailLargeUrl)
                            .into(thumbnail)
                    }
                })

            title.text = book.bookName
            authorNames.text = book.authorNames

            // The coma area is shown only when purchaseNumber is above zero; a null coma, or a
            // count that is zero or null, hides the whole area. The unpurchased count is available
            // minus purchased, with nulls taken as 0: 10 available and 3 purchased shows 7, while
            // 3 and 3 gives 0 and hides that line.
            book.coma?.takeIf {
                (it.purchaseNumber ?: 0) > 0
            }?.let { coma ->
                comaArea.visibility = View.VISIBLE
                // コマ購入数
                comaPurchasedNumber.text = comaPurchasedNumber.context?.getString(R.string.bookshelf_spica_purchased_coma_num)
                    ?.let { String.format(it, coma.purchaseNumber) }
                // コマ未購入数
                ((coma.availableNumber ?: 0) - (coma.purchaseNumber ?: 0)).also {
                    if (it > 0) {
                        comaPurchasableNumber.visibility = View.VISIBLE
                        comaPurchasableNumber.text = comaPurchasableNumber.context
                            ?.getString(R.string.bookshelf_spica_purchasable_coma_num)
                            ?.let { format -> String.format(format, it) }
                    } else {
                        comaPurchasableNumber.visibility = View.GONE
                    }
                }
                comaCompleted.visibility = (if (coma.completed == true) View.VISIBLE else View.GONE)
            } ?: comaArea.let { it.visibility = View.GONE }

            // Page counts follow the same rules as the coma counts, using the page fields and
            // strings.
            book.page?.takeIf {
                (it.purchaseNumber ?: 0) > 0
            }?.let { page ->
                pageArea.visibility = View.VISIBLE
                // ページ購入数
                pagePurchasedNumber.text = pagePurchasedNumber.context?.getString(R.string.bookshelf_spica_purchased_page_num)
                    ?.let { String.format(it, page.purchaseNumber) }
                // ページ未購入数
                ((page.availableNumber ?: 0) - (page.purchaseNumber ?: 0)).also {
                    if (it > 0) {
                        pagePurchasableNumber.visibility = View.VISIBLE
                        pagePurchasableNumber.text = pagePurchasableNumber.context?.getString(R.string.bookshelf_spica_purchasable_page_num)
                            ?.let { format ->
                                String.format(format, it)
                            }
                    } else {
                        pagePurchasableNumber.visibility = View.GONE
                    }
                }
                pageCompleted.visibility = (if (page.completed == true) View.VISIBLE else View.GONE)
            } ?: pageArea.let { it.visibility = View.GONE }

            containsUnread.visibility = (if (book.containsUnread == true) View.VISIBLE else View.GONE)

            // The checkbox is set from the item on every bind and the click listener is replaced,
            // so a recycled view never keeps a previous row's state.
            checkBox.isChecked = item.isChecked
            container.setOnClickListener {
                // Sets the box to the opposite of the stored state, then copies the box back into
                // the item so both stay equal.
                checkBox.isChecked = !item.isChecked
                item.isChecked = checkBox.isChecked
            }
        }
    }

    /**
     * While loading more, the last position becomes the loading row instead of a book; the enum
     * ordinal serves as the view type int.
     */
    override fun getItemViewType(position: Int): Int = when (dialogFragment.isLoadingMore) {
        true -> if (position == books.size - 1) ViewType.LOADING else ViewType.BOOKS
        else -> ViewType.BOOKS
    }.ordinal

    /**
     * Loading holders get no binding, so the book at that position is not drawn.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? BookViewHolder)?.bind(books[position])
    }

    /**
     * Maps the ordinal back to the enum to choose which layout to inflate.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (ViewType.values()[viewType]) {
        ViewType.BOOKS -> BookViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.bookshelf_book_item, parent, false)
        )
        ViewType.LOADING -> LoadingViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.bookshelf_loading_item, parent, false)
        )
    }

    /**
     * These methods change the list in place and send no change notification themselves.
     */
    fun addBooks(list: List<BookItem>) {
        books.addAll(list)
    }

    fun addBook(item: Book) {
        books.add(BookItem(item, false))
    }

    fun clear() {
        books.clear()
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it alter what the
     * adapter shows.
     */
    fun getBooks(): MutableList<BookItem> = books

    fun removeAt(i: Int) {
        books.removeAt(i)
    }

    override fun getItemCount(): Int = books.size
}
