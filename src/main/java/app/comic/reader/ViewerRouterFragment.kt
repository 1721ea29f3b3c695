/*
 * Acts as an intermediate fragment that picks which viewer to show. On first creation it shows a
 * progress spinner, and it always empties the content frame. Each resume schedules a choice 700 ms
 * later on the main handler: reading direction 2 gives VerticalViewerFragment, otherwise isModeTwo
 * gives PageViewActivity or ComaSceneViewer. onPause cancels the timer, so a paused router never
 * swaps fragments.
 */
package app.comic.reader

import android.os.Bundle
import android.os.Handler
import android.widget.FrameLayout
import app.config.AppPrefs
import app.dialog3.ProgressDialogFragment
import app.request.ViewerIds
import java.util.Timer
import java.util.TimerTask

/**
 * 設定値（縦：2）に応じて VerticalViewerFragment か、それ以外のビューアを表示する
 */
class ViewerRouterFragment : BaseViewerFragment() {

    private var refreshTimer: Timer? = null

    /**
     * Created without a looper argument, so it posts to the thread that built the fragment; the
     * choice and replacement below run there rather than on the Timer thread.
     */
    private val mainHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            ProgressDialogFragment.showMkSpinnerWithDefaultTag(childFragmentManager, false)
        }

        val layout = getViewer()?.findViewById<FrameLayout>(ViewerIds.CONTENT_FRAME)
        layout?.removeAllViews()
    }

    override fun onPause() {
        super.onPause()
        if (refreshTimer != null)
            refreshTimer!!.cancel()
        refreshTimer = null
    }

    override fun onResume() {
        super.onResume()

        refreshTimer = Timer()
        refreshTimer!!.schedule(object : TimerTask() {

            override fun run() {
                mainHandler.post {
                    val ctx = context
                    // With no context the reading direction is treated as not vertical.
                    val isVertical = ctx != null && AppPrefs.getReadingDirection(ctx) == 2

                    // If the viewer is gone by the time the task runs, no fragment is swapped in.
                    val currentViewer = getViewer() ?: return@post

                    val fragment: ViewerFragment
                    if (isVertical) {
                        fragment = VerticalViewerFragment.newInstance()
                    } else {
                        // When the mode cannot be read it defaults to true, giving
                        // PageViewActivity.
                        val isModeTwo = getViewer()?.contentManager?.isModeTwo ?: true
                        fragment = if (isModeTwo) {
                            PageViewActivity.create()
                        } else {
                            ComaSceneViewer.newInstance()
                        }
                    }
                    currentViewer.replaceStateFragment(fragment)
                }
            }
        }, 700)
    }

    companion object {
        fun newInstance(): ViewerRouterFragment {
            return ViewerRouterFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
