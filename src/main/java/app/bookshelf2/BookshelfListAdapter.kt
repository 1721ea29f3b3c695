/*
 * Shows the fragment's bookshelves by name, one row each, reading fragment.bookshelves at count
 * and bind time, so no copy is kept and changes appear once the adapter is notified.
 */
package app.bookshelf2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bookshelf.BookshelfFragment
import jp.qualalia.spica.nextviewer.api.response.Bookshelf
import resources.IdRes
import resources.LayoutRes

class BookshelfListAdapter(private val fragment: BookshelfFragment) : RecyclerView.Adapter<BookshelfListAdapter.BookshelfViewHolder>() {

    class BookshelfViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindBookshelf(bookshelf: Bookshelf) {
            // The name view is looked up on every bind, since the holder keeps no reference to it.
            val textView = itemView.findViewById<TextView>(IdRes.bookshelfName)
            textView.text = bookshelf.bookshelfName
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookshelfViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(LayoutRes.bookshelfItem,
                parent, false)
        return BookshelfViewHolder(inflatedView)
    }

    override fun getItemCount() = if (fragment.bookshelves.isEmpty()) 0 else fragment.bookshelves.size

    override fun onBindViewHolder(holder: BookshelfViewHolder, position: Int) {
        val bookshelf = fragment.bookshelves[position]
        holder.bindBookshelf(bookshelf)
    }
}
