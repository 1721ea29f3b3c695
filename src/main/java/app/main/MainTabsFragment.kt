/*
 * Builds the main screen as a ViewPager of child fragments under a TabLayout, choosing the page
 * set once, from connectivity, when the view is created. When connected, FullTabsAdapter supplies
 * up to five content pages and every tab gets a custom icon-and-title view; otherwise
 * LoginOnlyAdapter supplies one login page and the tabs are hidden. In both cases a page-change
 * listener hides the keyboard, refreshes some pages on selection, and forwards selection and
 * scroll state to the host activity if it implements TabCallback. The pager is set in
 * onViewCreated, so getViewPager and the listener depend on that having run.
 */
package app.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import android.content.Context
import app.announce.AnnounceTabFragment
import app.bookshelf.BookshelfFragment
import app.config.AppResources
import app.config.getDrawableCompat
import app.story2.CarouselPageTransformer
import app.story2.ConnectivityHelper
import calvevan.FreeGroupsFragment2
import jp.qualalia.spica.nextviewer.campaign.CampaignFragment
import jp.qualalia.spica.nextviewer.loginandresistration.LoginFragment
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.search.SearchFragment
import jp.qualalia.spica.nextviewer.widget.BookShelfViewPager
import resources.IdRes
import resources.LayoutRes
import resources.NotificationDrawableRes
import resources.StringRes

class MainTabsFragment : Fragment() {

    /**
     * The host activity is found by casting, so an activity that does not implement this gets no
     * notifications and nothing fails.
     */
    interface TabCallback {
        fun onTabSelected(position: Int)
        fun onScrollStateChanged(state: Int)
    }

    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var pager: ViewPager

    /**
     * Looks only among fragments already added by the pager adapter, so it returns null in
     * login-only mode or before the bookshelf page has been created.
     */
    fun findHomeFragment(): BookshelfFragment? =
        childFragmentManager.fragments.filterIsInstance<BookshelfFragment>().firstOrNull()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabs = view.findViewById<TabLayout>(IdRes.tabs)
        val tabShadow = view.findViewById<View>(IdRes.tabShadow)
        pager = view.findViewById(IdRes.mainViewPager)

        (pager as? BookShelfViewPager)?.setEmptyViewId(IdRes.emptyView)

        // Connectivity is checked only here; the adapter chosen stays for the life of this view.
        if (ConnectivityHelper.isConnected(requireActivity())) {
            pager.adapter = FullTabsAdapter(requireContext(), childFragmentManager)
            // With five pages and a limit of 4, every page stays attached whichever one is
            // selected, so swiping does not destroy and recreate them.
            pager.offscreenPageLimit = 4
            tabs.setupWithViewPager(pager)

            data class TabCfg(val icon: Int, val name: Int)
            val tabConfigs = listOf(
                TabCfg(NotificationDrawableRes.iconBookshelf, StringRes.titleBookshelf),
                TabCfg(NotificationDrawableRes.iconFree, StringRes.titleFree),
                TabCfg(NotificationDrawableRes.iconCampaign, StringRes.titleCampaign),
                TabCfg(NotificationDrawableRes.iconAnnounce, StringRes.titleAnnounce),
                TabCfg(NotificationDrawableRes.iconSearch, StringRes.titleSearch)
            )

            // Tab index i matches adapter position because setupWithViewPager creates tabs in
            // adapter order. When getCount is 4, getTabAt(4) is null, so the fifth view is
            // inflated but dropped by the let.
            for (i in tabConfigs.indices) {
                val cfg = tabConfigs[i]
                // A null root makes the layout ignore its root layout params; TabLayout applies
                // its own when the view becomes the custom view.
                val tabView = requireActivity().layoutInflater.inflate(LayoutRes.tabItem, null)
                tabView.findViewById<TextView?>(IdRes.unwatchCount)?.visibility = View.GONE
                tabView.findViewById<TextView?>(IdRes.tabTitle)?.setText(resources.getString(cfg.name))
                tabView.findViewById<ImageView?>(IdRes.tabIcon)
                    ?.setImageDrawable(resources.getDrawableCompat(cfg.icon))
                tabs.getTabAt(i)?.let {
                    it.customView = tabView
                    it.id = i
                }
            }

            (activity as? MainActivity)?.subscribePointCount()
            tabShadow.visibility = View.GONE
        } else {
            pager.adapter = LoginOnlyAdapter(requireContext(), childFragmentManager)
            tabs.visibility = View.GONE
            tabShadow.visibility = View.GONE
        }

        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Positions follow FullTabsAdapter.getItem order; in login-only mode only position 0
            // occurs, so only the keyboard hide and the callback run.
            override fun onPageSelected(i: Int) {
                // The search tab (position 4) keeps the keyboard open
                if (i != 4) {
                    (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.hideSoftInputFromWindow(pager.windowToken, 0)
                }
                // For a position already created, instantiateItem returns the existing fragment,
                // so this reloads the live campaign page each time it is selected.
                if (i == 2) {
                    (pager.adapter?.instantiateItem(pager, i) as? Fragment)
                        ?.let { it as? CampaignFragment }?.reload()
                }
                if (i == 3) {
                    (pager.adapter?.instantiateItem(pager, i) as? Fragment)
                        ?.let { it as? AnnounceTabFragment }?.updateFirstPageDelayed()
                }
                (activity as? TabCallback)?.onTabSelected(i)
            }
            override fun onPageScrollStateChanged(state: Int) {
                (activity as? TabCallback)?.onScrollStateChanged(state)
            }
        })

        // Passing true draws pages from last to first, which this transformer is given to expect.
        pager.setPageTransformer(true, CarouselPageTransformer())
    }

    fun getViewPager(): ViewPager = pager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(LayoutRes.fragmentMainTabs, container, false)

    /**
     * Only the selected page is resumed; the other attached pages stay at most STARTED.
     */
    inner class FullTabsAdapter(
        private val context: Context,
        fragmentManager: FragmentManager
    ) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment = when (position) {
            0 -> BookshelfFragment.newInstance()
            1 -> FreeGroupsFragment2.newInstance()
            2 -> CampaignFragment.newInstance()
            3 -> AnnounceTabFragment.create()
            4 -> SearchFragment.newInstance()
            else -> throw RuntimeException("No item at position $position")
        }

        // With the flag true, position 4 (search) is never requested, though getItem and
        // getPageTitle still handle it.
        override fun getCount(): Int = if (AppResources.isDistributedOnGooglePlay) 4 else 5

        // setupWithViewPager takes tab text from here; in connected mode the custom views then
        // replace it.
        override fun getPageTitle(position: Int): CharSequence {
            val resId = when (position) {
                0 -> StringRes.titleBookshelf
                1 -> StringRes.titleFree
                2 -> StringRes.titleCampaign
                3 -> StringRes.titleAnnounce
                4 -> StringRes.titleSearch
                else -> throw RuntimeException("No page item at position $position")
            }
            return context.getString(resId)
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
        }
    }

    /**
     * Used when offline; its title is never shown because the tabs are hidden in that branch.
     */
    inner class LoginOnlyAdapter(
        private val context: Context,
        fragmentManager: FragmentManager
    ) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment = LoginFragment.newInstance()

        override fun getCount(): Int = 1

        override fun getPageTitle(position: Int): CharSequence =
            context.getString(StringRes.titleFree)

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
        }
    }

    companion object {
        fun newInstance(): MainTabsFragment = MainTabsFragment()
    }
}
