package app.comic.reader

import android.widget.FrameLayout
import gesture.StrokeDetector

/**
 * Base of the page reader (PageViewActivity) and the panel reader (ComaSceneViewer): the frame
 * their render view lives in, and the page turns that a circular stroke ("guri-guri") starts.
 * While such a turn is under way the pages change without animation.
 */
abstract class BasePageActivity : ViewerFragment() {

    /** The content frame of the viewer, which holds the render view. */
    protected var overlayLayout: FrameLayout? = null

    /** The direction of the stroke that is turning pages, or null. */
    private var pendingSwipe: StrokeDetector.Direction? = null

    protected fun getPendingSwipe(): StrokeDetector.Direction? = pendingSwipe

    /**
     * A stroke in this direction has started (or turned back): one page turns that way, and the
     * guri-guri hint may show.
     */
    protected fun startPageSwipe(direction: StrokeDetector.Direction) {
        pendingSwipe = direction
        checkGuriGuriHint()
        moveToDirection(if (direction == StrokeDetector.Direction.FORWARD) MoveDirection.FORWARD else MoveDirection.BACKWARD)
    }

    protected fun finishPageSwipe(direction: StrokeDetector.Direction) {
        pendingSwipe = null
    }

    protected fun clearPendingState() {
        pendingSwipe = null
    }

    /** A page move or its animation is running. */
    protected fun isPageMoving(): Boolean = isBusy()

    /** A stroke is turning pages. */
    protected fun isPageAnimating(): Boolean = pendingSwipe != null

    /** The reader has shown its first page and takes input. */
    protected fun setReady(ready: Boolean) {
        setBusy(!ready)
    }

    /** Going on past the last page opens the end screen, unless it is open already. */
    protected fun canTurnPastEnd(): Boolean = !isEndActivityOpen()

    /** A move went past the last page: the end screen opens. */
    protected fun reloadPages() {
        val count = getViewer()?.dataFactory?.getSceneCount() ?: return
        if (currentSceneNo >= count && canTurnPastEnd()) {
            openEndScreen()
        }
    }

    /** Empties the frame before the render view is built again. */
    protected fun refreshPageView() {
        overlayLayout?.removeAllViews()
    }

    /** Reading has started: the reading-direction guide goes. */
    protected fun hideOverlays() {
        hideReadingDirectionIndicator()
    }

    override fun onGestureReset() {
    }
}
