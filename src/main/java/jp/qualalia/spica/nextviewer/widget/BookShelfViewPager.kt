/*
 * Keeps an empty-state view in step with the adapter. An observer registered on the current
 * adapter calls updateEmptyView on each data change, as do adapter swaps and setEmptyViewId.
 */
package jp.qualalia.spica.nextviewer.widget

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * The home screen's tab pager. A view beside it (setEmptyViewId) is shown in its place while it
 * has no pages.
 */
class BookShelfViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var emptyViewId = View.NO_ID

    private val pagesObserver = object : DataSetObserver() {
        override fun onChanged() {
            updateEmptyView()
        }
    }

    init {
        // Moving the observer to the new adapter stops a discarded adapter from toggling the view.
        addOnAdapterChangeListener { _, oldAdapter, newAdapter ->
            oldAdapter?.unregisterDataSetObserver(pagesObserver)
            newAdapter?.registerDataSetObserver(pagesObserver)
            updateEmptyView()
        }
    }

    fun setEmptyViewId(id: Int) {
        emptyViewId = id
        updateEmptyView()
    }

    private fun updateEmptyView() {
        // Looked up under the pager's parent. With no id set or no such view, nothing changes;
        // having no adapter counts as empty.
        val emptyView = (parent as? View)?.findViewById<View>(emptyViewId) ?: return
        emptyView.visibility = if ((adapter?.count ?: 0) == 0) View.VISIBLE else View.GONE
    }
}
