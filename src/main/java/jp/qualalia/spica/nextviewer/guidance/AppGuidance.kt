/*
 * Runs a two-page, full-screen onboarding pager with a close button and a next button.
 * PagePagerAdapter supplies one page fragment per position. updateButtons keeps the buttons in
 * step with the current page: they are hidden during drags and re-synced when scrolling goes idle,
 * plus once in onPostCreate. The next button advances a page or, on the last page, finishes the
 * activity, as the close button does. Each resume logs a tutorial screen view.
 */
package jp.qualalia.spica.nextviewer.guidance

import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import guidance.GuidancePageFactory
import resources.IdRes
import resources.LayoutRes
import resources.StringRes

/**
 * Activity for swipe-able onboarding view.
 */
class AppGuidance : AppCompatActivity() {
    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches the
     * resumed state; the others stay started.
     */
    inner class PagePagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            // Position 0 gets the first layout and every other position the second, so raising
            // pageCount would repeat the second layout.
            val layoutId = if (position == 0) {
                LayoutRes.app_guidance_page_first
            } else {
                LayoutRes.app_guidance_page_second
            }
            return GuidancePageFactory.createPage(layoutId)
        }

        override fun getCount() = pageCount
    }

    /**
     * Assigned in onCreate; updateButtons and the click and page listeners rely on that having
     * happened first.
     */
    private lateinit var appGuidancePager: ViewPager
    private lateinit var appGuidanceCloseButton: ImageButton
    private lateinit var appGuidanceNextButton: Button

    /**
     * Drives both the adapter's page count and the last-page checks; with 2 pages, the last index
     * is 1.
     */
    val pageCount = 2

    /**
     * With pageCount 2, page 0 hides close and shows the next label, and page 1 shows close and
     * the last-page label. The next button is always made visible here, undoing the hide applied
     * while dragging.
     */
    private fun updateButtons() {
        val isLastPage = appGuidancePager.currentItem == pageCount - 1
        appGuidanceCloseButton.visibility = if (isLastPage) View.VISIBLE else View.INVISIBLE
        appGuidanceNextButton.visibility = View.VISIBLE
        appGuidanceNextButton.setText(
            if (isLastPage) StringRes.app_guidance_button_last else StringRes.app_guidance_button_next
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_app_guidance)

        appGuidancePager = findViewById(IdRes.app_guidance_pager)
        appGuidanceCloseButton = findViewById(IdRes.app_guidance_close_button)
        appGuidanceNextButton = findViewById(IdRes.app_guidance_next_button)

        appGuidancePager.adapter = PagePagerAdapter(supportFragmentManager)
        appGuidancePager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // SCROLL_STATE_SETTLING is not handled, so after a drag the buttons stay hidden
                // until the pager reaches idle.
                when (state) {
                    // Both buttons are hidden while the user drags. On idle, updateButtons shows the
                    // next button again and re-syncs the close button and the next label.
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        appGuidanceCloseButton.visibility = View.INVISIBLE
                        appGuidanceNextButton.visibility = View.INVISIBLE
                    }
                    ViewPager.SCROLL_STATE_IDLE -> {
                        updateButtons()
                    }
                }
            }
        })

        appGuidanceCloseButton.setOnClickListener { finish() }
        appGuidanceNextButton.setOnClickListener {
            val currentItem = appGuidancePager.currentItem
            // On page 0 this moves to page 1 with animation; on the last page it finishes, as the
            // close button does.
            if (currentItem < pageCount - 1) {
                appGuidancePager.setCurrentItem(currentItem + 1, true)
            } else {
                finish()
            }
        }
    }

    /**
     * Runs after onCreate has set up the views and the adapter, so the pager's current item is
     * available for the first button sync.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // hide existing action bar
        supportActionBar?.hide()

        // hide system ui
        appGuidancePager.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE)

        // sync the buttons with the current page
        updateButtons()
    }

    /**
     * Logged on every resume, not only the first, so returning to this screen counts again.
     */
    override fun onResume() {
        super.onResume()

        // --- CUSTOM ANALYTICS ---
        ScreenViewLogger().logScreenView(ScreenViewType.TutorialScreen)
    }
}
