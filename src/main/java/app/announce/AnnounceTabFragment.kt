/*
 * Shows two announcement pages in a tabbed ViewPager, each an AnnounceFragment that loads a key
 * built from a URL and an MD5 hex of the app id. The adapter builds page 0 with the secondary key
 * and page 1 with the primary key. The page listener and updateFirstPage reload a page with that
 * same key. Tabs are shown only while connected, and updateFirstPageDelayed needs onViewCreated to
 * have set viewPager first.
 */
package app.announce

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import app.config.AppPrefs
import app.story2.ConnectivityHelper
import app.story2.UrlProvider
import com.google.android.material.tabs.TabLayout
import jp.qualalia.spica.nextviewer.announce.AnnounceFragment
import resources.IdRes
import resources.LayoutRes
import resources.StringRes
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Tabbed Fragment.
 */
class AnnounceTabFragment : Fragment() {
    /**
     * This field and announceViewPager are both looked up by the same id, so they point at one
     * ViewPager; this one carries the page listener.
     */
    private lateinit var viewPager: ViewPager
    private lateinit var announceViewPager: ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View {
        return inflater.inflate(LayoutRes.fragmentAnnounceTab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // タブの設定
        val tab = view.findViewById<TabLayout>(IdRes.tabs)

        announceViewPager = view.findViewById(IdRes.viewPager)
        // childFragmentManager makes the page fragments children of this fragment, saved and
        // restored with it.
        announceViewPager.adapter = AnnouncePagerAdapter(requireContext(), childFragmentManager)

        // タブUIの設定
        if (ConnectivityHelper.isConnected(requireActivity())) {
            tab.visibility = View.VISIBLE
            // Posted so the tabs are bound once the view has been laid out; the tabs then take
            // their titles from getPageTitle.
            tab.post { tab.setupWithViewPager(this.announceViewPager) }
            for (data in arrayOf(
                mapOf("name" to StringRes.announceFirstTabTitle),
                mapOf("name" to StringRes.announceSecondTabTitle)
            )) {
                val inflater = requireActivity().layoutInflater
                val inflated = inflater.inflate(LayoutRes.tabItem, null)
                val title = inflated.findViewById<TextView>(IdRes.tabTitle) ?: continue
                title.text = resources.getString(data["name"]!!)
            }
        }

        viewPager = view.findViewById(IdRes.viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Once detached there is no context, so no page is reloaded.
                val context = context ?: return

                val adapter = viewPager.adapter
                // The adapter returns the fragment it already holds for this position, or makes
                // one.
                val instantiatedItem = adapter?.instantiateItem(viewPager, position)
                val fragment = instantiatedItem as? Fragment

                // Keys mirror getItem: page 0 reloads with the secondary key and page 1 with the
                // primary key.
                if (position == 0) {
                    val i = fragment as? AnnounceFragment
                    i?.loadPage(buildSecondaryKey(context))
                }

                if (position == 1) {
                    val j = fragment as? AnnounceFragment
                    j?.loadPage(buildPrimaryKey(context))
                }
            }
        })
    }

    /**
     * With the flag set, the key is the URL, a slash and the app id hash; a null URL gives "/"
     * plus the hash. Otherwise the key is the default URL, or an empty string when that URL is
     * null.
     */
    private fun buildPrimaryKey(context: Context): String = if (AppPrefs.isInitialSplashVersionForAnnounceTab(context)) {
        (UrlProvider.getAnnounceUrl(context) ?: "") + "/" + md5Hex(ConnectivityHelper.getAppId(context))
    } else {
        UrlProvider.getDefaultUrl(context) ?: ""
    }

    private fun buildSecondaryKey(context: Context): String = if (AppPrefs.isInitialSplashVersionForAnnounceTab(context)) {
        (UrlProvider.getSecondaryAnnounceUrl(context) ?: "") + "/" + md5Hex(ConnectivityHelper.getAppId(context))
    } else {
        UrlProvider.getSecondaryDefaultUrl(context) ?: ""
    }

    /**
     * Returns 32 lowercase hex characters, two for each of the 16 digest bytes of the UTF-8 text.
     */
    private fun md5Hex(str: String): String {
        val hex = StringBuilder()
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(str.toByteArray(Charsets.UTF_8))
            for (b in md.digest()) {
                // %02X prints a Byte as unsigned, so -1 becomes "FF" and then "ff", and 10 becomes
                // "0a".
                hex.append("%02X".format(b).lowercase())
            }
        } catch (e: NoSuchAlgorithmException) {
            // Wraps the checked exception, so no partial hash is ever returned.
            throw RuntimeException(e)
        }
        return hex.toString()
    }

    inner class AnnouncePagerAdapter(
        private val context: Context,
        fm: FragmentManager
    ) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = 2

        override fun getPageTitle(position: Int): CharSequence {
            return context.getString(
                when (position) {
                    0 -> StringRes.announceFirstTabTitle
                    1 -> StringRes.announceSecondTabTitle
                    else -> throw RuntimeException("No page item at position $position")
                }
            )
        }

        /**
         * The page order here must match onPageSelected and updateFirstPage.
         */
        override fun getItem(position: Int) = when (position) {
            0 -> AnnounceFragment.newInstance(
                buildSecondaryKey(context),
                md5Hex(ConnectivityHelper.getAppId(context))
            )
            1 -> AnnounceFragment.newInstance(
                buildPrimaryKey(context),
                md5Hex(ConnectivityHelper.getAppId(context))
            )
            else -> throw RuntimeException("No item at position $position")
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs on every resume, not only on the first display.
        ScreenViewLogger().logScreenView(ScreenViewType.AnnounceScreen)
    }

    /**
     * Forces page 0 and reloads it with the secondary key. Coming from page 1, setting currentItem
     * can also fire onPageSelected, which loads the same key.
     */
    private fun updateFirstPage() {
        val context = context ?: return

        // インスタンス化だけされていないAnnounceFragmetの表示を更新する
        viewPager.currentItem = 0
        val adapter  = viewPager.adapter
        val instantiatedItem = adapter?.instantiateItem(viewPager, 0)
        val fragment = instantiatedItem as? Fragment

        val key = buildSecondaryKey(context)

        val s = fragment as? AnnounceFragment
        s?.loadPage(key)
    }

    fun updateFirstPageDelayed() {
        // Handler() uses the calling thread's Looper, so the caller needs one, normally the main
        // thread; the update runs at least 10 ms later.
        Handler().postDelayed({ updateFirstPage() }, 10)
    }

    companion object Factory {
        fun create(): AnnounceTabFragment = AnnounceTabFragment()
    }
}
