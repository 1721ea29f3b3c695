/*
 * Feeds a ViewPager with story pages for one book, creating a StoryPageFragment per position on
 * demand and caching it in fragments with page number position + 1. The pager starts with one
 * page; addNextItem and removeFragment change count, and only removeFragment then notifies the
 * pager. setPrimaryItem records every position shown and the current one, which primaryPosition
 * reports.
 */
package app.stories

import android.content.Context
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import jp.qualalia.spica.nextviewer.api.response.Book

class StoriesPagerAdapter(
    private val context: Context,
    private val viewPager: ViewPager,
    private val book: Book
) : FragmentPagerAdapter((context as AppCompatActivity).supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Stays 1 until setPrimaryItem first runs.
     */
    private var currentPosition: Int = 1

    val fragments = mutableListOf<StoriesFragment>()

    private val visitedPages = mutableSetOf<Int>()

    private var count: Int = 1

    override fun getCount(): Int {
        return count
    }

    @Synchronized
    fun addNextItem() {
        // Builds the fragment for position count, then grows count by one: with one page, this
        // creates page 2 and count becomes 2.
        getItem(count++)
    }

    /**
     * After the pager destroys the item, onDetach is called on it directly, so a StoriesFragment
     * drops its host.
     */
    @Synchronized
    override fun destroyItem(container: ViewGroup, position: Int, fragment: Any) {
        super.destroyItem(container, position, fragment)
        (fragment as Fragment).onDetach()
    }

    @Synchronized
    fun getFragmentAt(position: Int): StoriesFragment {
        // An out-of-range position falls back to the first page; an empty list throws.
        return fragments.getOrNull(position) ?: fragments[0]
    }

    @Synchronized
    fun destroyAll() {
        // Walks backwards so removeAt never shifts an index still to be visited; count is left
        // unchanged.
        for (i in fragments.size - 1 downTo 0) {
            fragments.getOrNull(i)?.let { fragment ->
                destroyItem(viewPager, i, fragment)
                fragments.removeAt(i)
            }
        }
    }

    @Synchronized
    fun removeFragment(pager: ViewPager, position: Int) {
        // Later fragments shift down one index. count is resynced to the list size even when
        // nothing was removed, and then the pager is notified.
        fragments.getOrNull(position)?.apply {
            fragments.removeAt(position)
        }
        count = fragments.size
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        // New fragments are appended, so a cached index matches its position only while pages are
        // requested in ascending order.
        return if (fragments.getOrNull(position) == null) {
            val fragment = StoryPageFragment.newInstance(book, position + 1)
            fragments.add(fragment)
            fragment
        } else {
            fragments[position]
        }
    }

    @Synchronized
    fun clearVisitedPages() {
        visitedPages.clear()
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, fragment: Any) {
        // visitedPages is a set, so each position is stored once.
        if (!visitedPages.contains(position)) {
            visitedPages.add(position)
        }

        currentPosition = position
        super.setPrimaryItem(container, position, fragment)
    }

    val currentFragment: StoriesFragment
        @Synchronized get() {
        // instantiateItem returns the fragment the FragmentManager already holds for the current
        // item or else falls back to getItem; the cast throws if the result is not a
        // StoriesFragment.
        return instantiateItem(viewPager, viewPager.currentItem) as StoriesFragment
    }

    val primaryPosition: Int
        @Synchronized get() {
        return currentPosition
    }

}
