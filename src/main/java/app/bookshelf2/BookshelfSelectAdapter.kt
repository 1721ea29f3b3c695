/*
 * Shows one checkbox per bookshelf and writes each toggle into its BookshelfItem. Selections
 * therefore live in the bookshelves list rather than in the views and survive recycling, and
 * callers read isCheck from that list.
 */
package app.bookshelf2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import jp.qualalia.spica.nextviewer.api.response.Bookshelf
import resources.IdRes
import resources.LayoutRes

class BookshelfSelectAdapter(val bookshelves: MutableList<BookshelfSelectAdapter.BookshelfItem>) :
        RecyclerView.Adapter<BookshelfSelectAdapter.SelectViewHolder>() {
    /**
     * New entries start unchecked; neither this method nor clearBookshelves notifies the adapter.
     */
    fun addBookshelves(list: List<Bookshelf>) {
        val items = list.map { BookshelfItem(it, false) }
        bookshelves.addAll(items)
    }

    class BookshelfItem(val bookshelf: Bookshelf, var isCheck: Boolean)

    class SelectViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindItem(item: BookshelfItem) {
            val checkBox = itemView.findViewById<CheckBox>(IdRes.bookshelfCheckBox)
            checkBox.text = item.bookshelf.bookshelfName
            // The old listener is detached before isChecked is set; otherwise a recycled checkbox
            // would write the new item's state into the previous item.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = item.isCheck
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                item.isCheck = isChecked
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(LayoutRes.bookshelfSelectItem,
                parent, false)
        return SelectViewHolder(inflatedView)
    }

    override fun getItemCount() = bookshelves.size

    override fun onBindViewHolder(holder: SelectViewHolder, position: Int) {
        holder.bindItem(bookshelves[position])
    }

    fun clearBookshelves() {
        bookshelves.clear()
    }

}
