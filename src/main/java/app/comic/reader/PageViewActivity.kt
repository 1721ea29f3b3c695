/*
 * Displays a comic as single pages or as two-page spreads and turns pages in response to taps,
 * flings, drags, rotary strokes, pinches and the seek bar. Gesture callbacks funnel into
 * moveToDirection, which works out the target page number, clamps and aligns it, and then either
 * hands uncached pages to streaming or animates the turn through the page controller and saves
 * progress. setPageMode builds a matching FrameLoader, page controller and render view for the
 * chosen mode. Bitmaps then flow from the loader through onPageLoaded into the controller, and
 * each arrival triggers a redraw. Tags read from the content index set the reading direction and
 * decide whether a spread step moves one page or two. Lifecycle callbacks detach and reattach the
 * loader and pause the renderer, and a configuration change rebuilds the mode.
 */
package app.comic.reader

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import app.bitmapfont.Page
import app.comic.reader.ViewerFragment.MoveDirection as PageDirection
import app.comic.reader.ViewerFragment.SlideAction as SwipeType
import app.config.AppError
import app.config.FrameLoader
import app.config.LoadOptions
import app.config.ScreenUtils
import app.pager.scroll.PageController
import app.pager.scroll.PagerScroller
import app.pager.scroll.PagerView
import app.request.CaptureCallback
import app.request.ViewerIds
import app.touch.SinglePointerGeometry
import app.touch.TouchGeometry
import app.touch.TwoPointerGeometry
import gesture.StrokeDetector
import java.util.Timer
import java.util.TimerTask
import render.CanvasRenderView
import render.GlRenderView
import render.RenderView

class PageViewActivity : BasePageActivity(), FrameLoader.PageLoaderListener {
    /**
     * Stays null until setPageMode first runs. SPREAD doubles the page step, shortens turn
     * animations, blocks zoom and stops fling scrolling.
     */
    private var pageMode: PageMode? = null
    private var pageController: PageController? = null
    private var overlay: RenderView? = null
    private var loader: FrameLoader? = null
    /**
     * Refreshed on every down event. canGoForward takes the controller's isAtStart() result and
     * canGoBackward its isAtEnd() result, and both are false without a controller. Together they
     * gate fling turns and what onScroll reports as consumed.
     */
    private var canGoForward = false
    private var canGoBackward = false
    private var touchGeometry: TouchGeometry? = null
    private var wasPaused = false
    /**
     * Per-page tags taken from the content index, beginning at its first "rtl" or "ltr" entry.
     * They are read by position currentSceneNo, and a tag of "sc" makes a spread step move one
     * page instead of two.
     */
    private val pageTags = ArrayList<String>()
    private var directionFound = false
    private var isLtr = false
    /**
     * Non-null while a stroke's delayed swipe is waiting to fire. While it is set, rotary turns
     * are ignored, and a second stroke start cancels it instead of scheduling another.
     */
    private var turnTimer: Timer? = null
    /**
     * Stroke distance still to be swallowed after a rotary turn, so one long stroke does not run
     * through several pages. It is reset to zero when a stroke begins or updates.
     */
    private var scrollCooldown = 0
    /**
     * Set when a move runs past the last page or a forward scroll has no page to reach.
     * finishPageUpdate consumes it once and calls reloadPages.
     */
    private var pendingRefresh = false
    private var scrollEnabled = false
    private var zoomAllowed = false
    private var gestureActive = false
    private var currentZoom = 0.0f
    /**
     * Becomes startPage - 1 in loadPageTags. Its parity decides which page numbers a spread may
     * start on.
     */
    private var spreadOffset = 1
    private val baseDuration = 200
    private val pausedStateKey = "PageViewActivity_isPaused"

    /**
     * Controller update notifications ignore both numbers and post the end of the transition onto
     * the handler's thread.
     */
    private val pageUpdateListener = PageController.Listener { i, i2 -> onRendererUpdate(i, i2) }

    private fun onRendererUpdate(i: Int, i2: Int) {
        handler.post { this.finishPageTransition() }
    }

    /**
     * Clearing busy first matters because moveToDirection then re-settles on currentSceneNo, and
     * it does nothing while turns are locked.
     */
    private fun finishPageTransition() {
        setBusy(false)
        moveToDirection(PageDirection.CURRENT)
    }

    protected fun isZoomAllowed(): Boolean {
        return !isPageTurnLocked()
    }

    /**
     * Only controller state is read; the event itself is not used.
     */
    private fun updateEdgeFlags(event: MotionEvent) {
        val pageViewController = this.pageController
        canGoForward = if (pageViewController != null) pageViewController.isAtStart() else false
        canGoBackward = if (pageViewController != null) pageViewController.isAtEnd() else false
    }

    /**
     * The controller's displacement of the page, compared against ±0.5 and ±1.0 by the drag and
     * rotary code. It reads as 0 without a controller.
     */
    private val pageOffset: Float
        get() {
            val pageViewController = this.pageController
            if (pageViewController != null) {
                return pageViewController.getEdgeOffset()
            }
            return 0.0f
        }

    private val hasNextPage: Boolean
        get() {
            val pageViewController = this.pageController
            if (pageViewController != null) {
                return pageViewController.hasRightPage()
            }
            return false
        }

    /**
     * Decides where a finished drag lands. An offset above 0.5 turns forward if a right page
     * exists, and one below -0.5 turns backward if a left page exists. Otherwise a busy controller
     * is snapped back to the current page. For example, 0.7 with a right page moves forward, while
     * 0.3 only re-settles.
     */
    private fun onDragReleased(event: MotionEvent) {
        val f = this.pageOffset
        if (f > 0.5) {
            val pageViewController = this.pageController
            if (pageViewController != null && pageViewController.hasRightPage()) {
                moveToDirection(PageDirection.FORWARD)
                return
            }
        }
        if (f < -0.5) {
            val pageViewController = this.pageController
            if (pageViewController != null && pageViewController.hasLeftPage()) {
                moveToDirection(PageDirection.BACKWARD)
                return
            }
        }
        val pageViewController = this.pageController
        if (pageViewController != null && pageViewController.isBusy()) {
            moveToDirection(PageDirection.CURRENT)
        }
    }

    /**
     * Scrolls by (f, f2) over i milliseconds. The renderer draws continuously until the
     * controller's completion callback puts it back to on-demand rendering and clears busy.
     */
    private fun startFlingAnimation(f: Float, f2: Float, i: Int) {
        val pageViewController = this.pageController
        if (pageViewController != null) {
            pageViewController.animateScroll(f, f2, i) { a ->
                val renderView = this@PageViewActivity.overlay
                if (renderView != null) {
                    renderView.setOnDemandRender()
                }
                this@PageViewActivity.setBusy(false)
            }
        }
        val renderView = this.overlay
        if (renderView != null) {
            renderView.setContinuousRender()
        }
        setBusy(true)
    }

    /**
     * i is the page shown before the move and i2 the target page. Re-settling on a controller that
     * is not busy, or any call during a running page animation, jumps straight to i2 without
     * animating. Otherwise the turn animates from i.
     */
    private fun animatePageTurn(direction: PageDirection, i: Int, i2: Int) {
        val pageViewController = this.pageController
        var z = direction == PageDirection.CURRENT && !(pageViewController != null && pageViewController.isBusy())
        if (z || isPageAnimating()) {
            if (pageViewController != null) {
                pageViewController.setCurrentPage(i2)
            }
            finishPageUpdate()
            return
        }
        if (pageViewController != null) {
            pageViewController.setCurrentPage(i)
        }
        // Re-settling takes 200 ms and a real turn 300 ms. Spreads use two-thirds of that with
        // integer division, so 300 becomes 200 and 200 becomes 133.
        val turnDuration = if (isPageAnimating()) 50 else if (direction == PageDirection.CURRENT) 200 else 300
        val duration = if (this.pageMode == PageMode.SPREAD) turnDuration * 2 / 3 else turnDuration
        if (pageViewController != null) {
            pageViewController.animateDirection(direction, duration) { a ->
                val drView = this@PageViewActivity.overlay
                if (drView != null) {
                    drView.setOnDemandRender()
                }
                // The target is committed only if the controller still has a neighbour in the
                // direction of travel; otherwise it stays on the starting page.
                if ((direction == PageDirection.FORWARD && a.hasRightPage()) || (direction == PageDirection.BACKWARD && a.hasLeftPage())) {
                    a.setCurrentPage(i2)
                }
                this@PageViewActivity.finishPageUpdate()
                this@PageViewActivity.setBusy(false)
            }
        }
        val renderView = this.overlay
        if (renderView != null) {
            renderView.setContinuousRender()
        }
        setBusy(true)
    }

    /**
     * Does nothing without a viewer or data factory, and in that case the previous loader,
     * controller and view stay in place. Otherwise it replaces all three together, so the loader,
     * controller and renderer always belong to the same mode.
     */
    private fun setPageMode(mode: PageMode) {
        val mViewer = this.getViewer()
        if (mViewer == null) {
            return
        }
        val mDataFactory = mViewer.dataFactory
        val dataFactory = mDataFactory ?: return
        val frameLoader = this.loader
        if (frameLoader != null) {
            // The old loader's listener and cancel flag are changed under the loader's own lock,
            // the same lock onPause and onResume take when they change its listener.
            synchronized(frameLoader) {
                frameLoader.setListener(null)
                frameLoader.setCancelled(true)
            }
        }
        val mOverlay = this.overlay
        if (mOverlay != null) {
            val mLayout = this.overlayLayout
            mLayout?.removeView(mOverlay.getSurfaceView())
        }
        this.loader = FrameLoader(dataFactory, this)
        // SINGLE_PAGE uses a pager that needs the reading direction, while SPREAD uses a scroller
        // that needs pageTags and spreadOffset. Both must therefore be loaded before this runs.
        if (mode == PageMode.SINGLE_PAGE) {
            this.pageController = PagerView(mViewer, dataFactory, this.loader, isLtr)
            this.overlay = CanvasRenderView(mViewer, pageController, overlayLayout, glVersion)
        } else {
            this.pageController = PagerScroller(mViewer, dataFactory, this.loader, pageTags, spreadOffset)
            this.overlay = GlRenderView(mViewer, pageController, overlayLayout, glVersion, pageTags)
        }
        this.pageMode = mode
        this.pageController?.onActivityAttached(this.getViewer())
        this.pageController?.setListener(this.pageUpdateListener)
        val mLoader = this.loader
        // Loading starts last, once the new controller is attached and listening, so onPageLoaded
        // has somewhere to deliver.
        mLoader?.execute()
    }

    /**
     * Index rows are skipped until the first one whose first field is "rtl" or "ltr". That row and
     * every row after it add their first field to pageTags. A missing or non-list index is treated
     * as empty, leaving isLtr false.
     */
    private fun loadPageTags() {
        val mViewer = this.getViewer()
        if (mViewer != null) {
            var index = mViewer.contentManager?.getIndex() as? MutableList<Array<String>>
            if (index == null) {
                index = ArrayList()
            }
            if (index.isNotEmpty()) {
                for (indx in index) {
                    if (directionFound) {
                        pageTags.add(indx[0])
                    } else if (indx[0] == "rtl" || indx[0] == "ltr") {
                        directionFound = true
                        pageTags.add(indx[0])
                    }
                }
            }
            if (pageTags.isNotEmpty()) {
                isLtr = pageTags.first() == "ltr"
            }
            // Example: a startPage of 1 gives spreadOffset 0.
            spreadOffset = mViewer.startPage - 1
        }
    }

    private fun applyZoom(f: Float, f2: Float, f3: Float) {
        pageController?.zoomBy(f, f2, f3)
        overlay?.requestRender()
    }

    private fun applyScroll(f: Float, f2: Float) {
        pageController?.scrollBy(f, f2)
        overlay?.requestRender()
    }

    /**
     * False only when both edge flags are set.
     */
    private val canScrollPage: Boolean
        get() = !canGoForward || !canGoBackward

    private val isForwardAllowed: Boolean
        get() = canGoForward

    /**
     * Needs both the flag from the last down event and a left page in the controller.
     */
    private val hasPreviousPage: Boolean
        get() = canGoBackward && pageController?.hasLeftPage() ?: false

    private fun invalidateOverlay() {
        overlay?.requestRender()
    }

    /**
     * Only acts in SPREAD mode. It steps back one page when the current page is above 1, its
     * parity differs from spreadOffset's, and its tag is not "sc". Example: with spreadOffset 0,
     * page 5 becomes 4, while page 4 and page 1 stay as they are.
     */
    private fun alignSpreadPage() {
        val z = if (pageTags.isNotEmpty() && currentSceneNo < pageTags.size) pageTags[currentSceneNo] else ""
        if (pageMode == PageMode.SPREAD && currentSceneNo > 1 && currentSceneNo % 2 != spreadOffset % 2 && z != "sc") {
            currentSceneNo = currentSceneNo - 1
        }
    }

    /**
     * Turns rotary stroke distance into horizontal scrolling and turns the page once the offset
     * reaches a full page. It is ignored while a swipe is pending or a stroke timer runs.
     */
    override fun onRotateTurn(direction: StrokeDetector.Direction, position: PointF, f: Float) {
        super.onRotateTurn(direction, position, f)
        var distance = f
        if (getPendingSwipe() == null && turnTimer == null) {
            val cooldown = scrollCooldown
            var turned = false
            // The cooldown absorbs distance first. With a cooldown of 100, a distance of 30 leaves
            // 70 and scrolls nothing. A distance of 130 leaves -30, so 30 is scrolled and the
            // cooldown drops to 0.
            if (cooldown > 0) {
                val remaining = cooldown - distance.toInt()
                scrollCooldown = remaining
                if (remaining < 0) {
                    distance = -remaining.toFloat()
                    scrollCooldown = 0
                } else {
                    distance = 0.0f
                }
            }
            if (distance == 0.0f) {
                return
            }
            val point = Point()
            getViewer()?.windowManager?.defaultDisplay?.getSize(point)
            val x = point.x
            val dpi = ScreenUtils.getDpi(getViewer())
            // Converts the stroke distance into a page offset relative to the screen width
            val offset = distance * x / dpi / 15.0f
            // Example: width 1080 px, dpi 480 and distance 30 give 30 * 1080 / 480 / 15 = 4.5. A
            // FORWARD stroke scrolls by -4.5.
            applyScroll(if (direction == StrokeDetector.Direction.FORWARD) -offset else offset, 0.0f)
            // In left-to-right books a negative offset heads forward. With no next page and no
            // turning past the end, only a refresh is queued. Otherwise the turn happens once the
            // offset reaches -1. The right-to-left branch mirrors the signs.
            if (isLtr) {
                if (pageOffset < 0.0f) {
                    if (!hasNextPage && !canTurnPastEnd()) {
                        pendingRefresh = true
                    } else if (pageOffset <= -1.0f) {
                        moveToDirection(PageDirection.FORWARD)
                        turned = true
                    }
                } else if (pageOffset >= 1.0f) {
                    moveToDirection(PageDirection.BACKWARD)
                    turned = true
                }
            } else if (pageOffset > 0.0f) {
                if (!hasNextPage && !canTurnPastEnd()) {
                    pendingRefresh = true
                } else if (pageOffset >= 1.0f) {
                    moveToDirection(PageDirection.FORWARD)
                    turned = true
                }
            } else if (pageOffset <= -1.0f) {
                moveToDirection(PageDirection.BACKWARD)
                turned = true
            }
            if (turned) {
                // Example: at 480 dpi the next 4800 units of stroke distance are swallowed.
                scrollCooldown = dpi * 10
            }
        }
    }

    /**
     * Focus updates are dropped while a page is moving; otherwise the controller is marked as
     * touched so it tracks the pinch centre.
     */
    override fun onPinchMove(f: Float, f2: Float) {
        if (isPageMoving()) {
            return
        }
        super.onPinchMove(f, f2)
        pageController?.setTouching(true)
        pageController?.setFocus(f, f2)
        overlay?.requestRender()
    }

    /**
     * The gesture dispatcher gets the event first. An unconsumed ACTION_UP then settles the drag,
     * provided turns are not locked, no page is moving and the action bar is hidden.
     */
    override fun handleTouch(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        // Masking with 0xff keeps the action code and drops the pointer index bits.
        val action = event.action and 0xff
        if (gestureDispatcher?.onTouchEvent(event) ?: false) {
            return true
        }
        if (action == MotionEvent.ACTION_UP && !isPageTurnLocked() && !isPageMoving() && !isActionBarShowing()) {
            onDragReleased(event)
            return true
        }
        return false
    }

    /**
     * The zoom permission is fixed for the whole gesture at its start, and f becomes the baseline
     * for the ratios passed on in onRotateMove.
     */
    override fun onRotateStart(point: PointF?, f: Float) {
        super.onRotateStart(point, f)
        zoomAllowed = isZoomAllowed()
        if (zoomAllowed) {
            currentZoom = f
        }
        gestureActive = true
    }


    /**
     * Decodes in RGB565 with maxSize 512.
     */
    override fun decodePageBitmap(sceneData: Page): Bitmap {
        val options = LoadOptions()
        options.pixelFormat = LoadOptions.PixelFormat.RGB565
        options.maxSize = 512
        var decode: Bitmap = sceneData.buildPageSceneBitmap(options)
        return decode
    }

    /**
     * Central page-turn path; it returns at once while turns are locked or without a viewer or
     * data factory. The tag of the page being left decides the step. FORWARD adds 1, or 2 in
     * SPREAD unless the tag is "sc", and BACKWARD subtracts the same way.
     */
    override fun moveToDirection(pageDirection: PageDirection) {
        var currentPageArr: PageDirection = pageDirection
        if (isPageTurnLocked()) {
            return
        }
        val mViewer = this.getViewer()
        if (mViewer == null) {
            return
        }
        val mDataFactory = mViewer.dataFactory
        val dataFactory = mDataFactory ?: return
        val mCurrentPage = this.currentSceneNo
        var tag: String? = ""
        if (pageTags.isNotEmpty() && this.currentSceneNo < pageTags.size) {
            tag = pageTags[this.currentSceneNo]
        }
        when (currentPageArr) {
            PageDirection.FORWARD -> {
                currentSceneNo = currentSceneNo + 1
                if (pageMode == PageMode.SPREAD && tag != "sc") {
                    currentSceneNo = currentSceneNo + 1
                }
            }
            PageDirection.BACKWARD -> {
                currentSceneNo = currentSceneNo - 1
                if (pageMode == PageMode.SPREAD && tag != "sc") {
                    currentSceneNo = currentSceneNo - 1
                }
            }
            else -> {}
        }
        // Clamps to 1..pageCount and turns a clamped move into a re-settle. Example: in SPREAD at
        // page 4 of 5, forward gives 6, which clamps to 5, and alignment may then bring it back to
        // 4.
        val pageCount = dataFactory.getSceneCount()
        if (currentSceneNo < 1) {
            currentSceneNo = 1
            currentPageArr = PageDirection.CURRENT
        } else if (currentSceneNo > pageCount) {
            currentSceneNo = pageCount
            currentPageArr = PageDirection.CURRENT
            if (!isPageAnimating()) {
                pendingRefresh = true
            }
        }
        alignSpreadPage()
        val res = ArrayList<Int>()
        val pageIndex = currentSceneNo
        // Collects the target page, plus its right-hand partner in SPREAD when one exists, if the
        // data factory does not report them as cached in the content's data directory.
        val dataDir = this.getViewer()?.contentManager?.getDataDirPath()
        if (!dataFactory.isSceneCached(pageIndex, dataDir)) {
            res.add(Integer.valueOf(currentSceneNo))
        }
        val nextPageIndex = currentSceneNo + 1
        if (currentSceneNo < pageCount && this.pageMode == PageMode.SPREAD) {
            val dataDirPath = this.getViewer()?.contentManager?.getDataDirPath()
            if (!dataFactory.isSceneCached(nextPageIndex, dataDirPath)) {
                res.add(Integer.valueOf(nextPageIndex))
            }
        }
        // When pages are missing, the move goes to startStreaming with the direction and page
        // list, and currentSceneNo returns to the old page, so no animation or progress save
        // happens now.
        if (res.size != 0) {
            startStreaming(currentPageArr, res)
            currentSceneNo = mCurrentPage
            return
        }
        // A turn starts the auto-play interval again; auto-play goes on (a suspended one stays so).
        if (this.isAutoPlayRunning()) {
            this.autoPlayController?.restoreState(this.autoPlayController?.getStateSerializable())
        }
        // The old page and the new page are passed separately so the controller can animate from
        // one to the other.
        this.animatePageTurn(currentPageArr, mCurrentPage, this.currentSceneNo)
        saveProgress()
    }

    override fun onGestureEnd() {
        super.onGestureEnd()
        gestureActive = false
    }

    override fun onScrollMove(f: Float, f2: Float) {
        super.onScrollMove(f, f2)
        pageController?.setFocus(f, f2)
        overlay?.requestRender()
    }

    /**
     * A first stroke start schedules startPageSwipe after 300 ms. A second start inside that
     * window cancels the timer and schedules nothing. The timer thread posts to the handler so the
     * swipe runs on the handler's thread.
     */
    override fun onStrokeBegin(
        newDirection: StrokeDetector.Direction,
        point: PointF
    ) {
        super.onStrokeBegin(newDirection, point)
        scrollCooldown = 0
        val timer = this.turnTimer
        if (timer != null) {
            timer.cancel()
            turnTimer = null
            return
        }
        val newTimer = Timer()
        turnTimer = newTimer
        newTimer.schedule(object : TimerTask() {
            override fun run() {
                turnTimer = null
                handler.post {
                    this@PageViewActivity.startPageSwipe(newDirection)
                }
            }
        }, 300)
    }

    /**
     * In landscape the mode flips: SINGLE_PAGE becomes SPREAD and anything else becomes
     * SINGLE_PAGE. Portrait always gets SINGLE_PAGE. Auto-play is paused around the rebuild, and
     * the final re-settle shows the current page in the new views.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.autoPlayController?.pause()
        refreshPageView()
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            alignSpreadPage()
            val currentMode = pageMode
            setPageMode(if (currentMode == PageMode.SINGLE_PAGE) PageMode.SPREAD else PageMode.SINGLE_PAGE)
        } else {
            setPageMode(PageMode.SINGLE_PAGE)
        }
        moveToDirection(PageDirection.CURRENT)
        this.autoPlayController?.resumeFromSuspend()
    }

    override fun onCreate(bundle: Bundle?) {
        // Busy is set before super.onCreate.
        setBusy(true)
        super.onCreate(bundle)
        scrollEnabled = false
        try {
            // Reflection probes for MotionEvent.ACTION_POINTER_1_DOWN. If the field is found,
            // two-pointer geometry is used; any exception falls back to single-pointer geometry.
            Class.forName(MotionEvent::class.java.getName()).getField("ACTION_POINTER_1_DOWN")
            this.touchGeometry = TwoPointerGeometry.getInstance()
        } catch (e: Exception) {
            this.touchGeometry = SinglePointerGeometry.getInstance()
        }
        // Restores the paused flag that onSaveInstanceState stored, so onResume knows to reattach
        // the loader.
        this.wasPaused = bundle != null && bundle.getBoolean(pausedStateKey)
    }

    override fun onDestroy() {
        super.onDestroy()
        val frameLoader = this.loader
        frameLoader?.setCancelled(true)
    }

    /**
     * Only refreshes the edge flags and reports the event as unhandled.
     */
    override fun onDown(motionEvent: MotionEvent): Boolean {
        updateEdgeFlags(motionEvent)
        return false
    }

    /**
     * A mostly horizontal fling becomes a page turn in reading direction, gated by the edge flags.
     * A fling that does not turn a page scrolls in single-page mode and is reported as unhandled
     * in spread mode.
     */
    override fun onFling(
        motionEvent: MotionEvent,
        motionEvent2: MotionEvent,
        f: Float,
        f2: Float
    ): Boolean {
        hideOverlays()
        if (isPageMoving() || isPageTurnLocked() || isActionBarShowing()) {
            return false
        }
        val dx = motionEvent2.x - motionEvent.x
        // The slope is |dy / dx|. Example: dx 200 and dy 50 give 0.25, which counts as horizontal.
        // With dx 0 the float division yields infinity or NaN, neither is below 1, and the result
        // is NO_ACTION.
        val slope = Math.abs((motionEvent2.y - motionEvent.y) / dx)
        var swipeType = SwipeType.NO_ACTION
        if (slope < 1.0f) {
            swipeType = if (dx > 0.0f) SwipeType.L_TO_R else SwipeType.R_TO_L
        }
        var direction = mapSwipeToDirection(swipeType)
        if (direction == PageDirection.FORWARD && !isForwardAllowed) {
            direction = PageDirection.NODIRECTION
        }
        if (direction == PageDirection.BACKWARD && !hasPreviousPage) {
            direction = PageDirection.NODIRECTION
        }
        if (direction != PageDirection.NODIRECTION) {
            moveToDirection(direction)
        } else if (pageMode == PageMode.SINGLE_PAGE) {
            // Velocity times 0.3 gives the distance covered in 300 ms. Example: 2000 px/s scrolls
            // 600 px.
            startFlingAnimation((f * 300.0f) / 1000.0f, (f2 * 300.0f) / 1000.0f, 300)
        } else if (pageMode == PageMode.SPREAD) {
            return false
        }
        return true
    }

    override fun onPause() {
        // Without a render view nothing is paused or marked. Otherwise the loader is paused and
        // detached under its lock before the renderer pauses, and a finishing viewer also cancels
        // the loader.
        super.onPause()
        val renderView = this.overlay
        if (renderView != null) {
            wasPaused = true
            val frameLoader = this.loader
            if (frameLoader != null) {
                synchronized(frameLoader) {
                    frameLoader.pauseLoading()
                    frameLoader.setListener(null)
                }
            }
            renderView.pause()
        }
        val mViewer = this.getViewer()
        if (mViewer != null && mViewer.isFinishing) {
            this.loader?.setCancelled(true)
        }
    }

    override fun onLongPress(motionEvent: MotionEvent) {
    }

    override fun onResume() {
        super.onResume()
        val renderView = this.overlay
        if (renderView != null) {
            // After a pause the controller reloads the current page only if the data factory
            // reports it available, and the loader gets this activity back as its listener under
            // the same lock.
            if (wasPaused) {
                val mViewer = this.getViewer()
                val mDataFactory = mViewer?.dataFactory
                val pageReady = mDataFactory?.isSceneAvailable(currentSceneNo) ?: false
                if (pageReady) pageController?.reloadPage()
                val frameLoader = this.loader
                if (frameLoader != null) {
                    synchronized(frameLoader) { frameLoader.setListener(this) }
                }
                wasPaused = false
            }
            pageController?.onActivityAttached(this.getViewer())
            renderView.onResume()
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putBoolean(pausedStateKey, wasPaused)
    }

    /**
     * Returns true to swallow the scroll while turns are locked, or while a page moves and
     * scrolling is disabled. Scrolling applies only when nothing is animating or moving. The
     * return value then comes from canScrollPage.
     */
    override fun onScroll(
        motionEvent: MotionEvent,
        motionEvent2: MotionEvent,
        f: Float,
        f2: Float
    ): Boolean {
        if ((!scrollEnabled && isPageMoving()) || isPageTurnLocked()) {
            return true
        }
        if (!isPageAnimating() && !isPageMoving()) {
            applyScroll(f, f2)
        }
        return canScrollPage
    }

    override fun onShowPress(motionEvent: MotionEvent) {
    }

    /**
     * The tap's x position is split into thirds of the overlay width using integer division.
     * Example: for width 900, x below 300 is the left zone, below 600 toggles the action bar, and
     * anything else is the right zone. Without a layout the width is 0, so every tap lands in the
     * right zone.
     */
    override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
        if (this.isPageTurnLocked() || this.isActionBarShowing()) {
            return false
        }
        val f = motionEvent.x
        val overlayLayout = this.overlayLayout
        val width = if (overlayLayout != null) overlayLayout.width else 0
        if (f < width / 3) {
            if (!isPageMoving()) {
                // The left zone goes backward in left-to-right books and forward otherwise.
                if (this.isLtr) moveToDirection(PageDirection.BACKWARD)
                else moveToDirection(PageDirection.FORWARD)
            }
        } else if (f < (width * 2) / 3) {
            getViewer()?.toggleActionBar(true)
        } else if (!isPageMoving()) {
            // The right zone's direction also depends on whether getDisplayMode() returns 1, which
            // reverses it.
            if (isLtr) {
                if (getDisplayMode() == 1) {
                    moveToDirection(PageDirection.FORWARD)
                } else {
                    moveToDirection(PageDirection.BACKWARD)
                }
            } else if (getDisplayMode() == 1) {
                moveToDirection(PageDirection.BACKWARD)
            } else {
                moveToDirection(PageDirection.FORWARD)
            }
        }
        return true
    }

    /**
     * Passes the ratio of successive rotate values as the zoom factor. Example: going from 1.0 to
     * 1.2 zooms by 1.2 around the gesture point. It then moves the baseline forward.
     */
    override fun onRotateMove(point: PointF?, f: Float) {
        super.onRotateMove(point, f)
        if (zoomAllowed) {
            if (point != null) {
                handleZoom(f / this.currentZoom, point.x, point.y)
            }
            currentZoom = f
        }
        gestureActive = true
    }

    /**
     * Loader callback: the controller takes the bitmap and the overlay redraws.
     */
    override fun onPageLoaded(i: Int, bitmap: Bitmap?, i2: Int, i3: Int) {
        pageController?.onPageLoaded(i, bitmap, i2, i3)
        overlay?.requestRender()
    }

    /**
     * Undoes what a stroke set up: clears pending state, resumes suspended auto-play, drops any
     * waiting stroke timer and unpauses the renderer.
     */
    override fun onMultiTouchEnd() {
        super.onMultiTouchEnd()
        this.clearPendingState()
        this.autoPlayController?.resumeFromSuspend(true)
        this.turnTimer?.cancel()
        this.turnTimer = null
        overlay?.setPaused(false)

    }

    override fun onStrokeFinish(direction: StrokeDetector.Direction) {
        super.onStrokeFinish(direction)
        finishPageSwipe(direction)
    }

    /**
     * Starts the swipe at once, bypassing the 300 ms timer of onStrokeBegin. The renderer stays
     * paused until onMultiTouchEnd.
     */
    override fun onStrokeUpdate(
        direction: StrokeDetector.Direction,
        centerPoint: PointF
    ) {
        super.onStrokeUpdate(direction, centerPoint)
        scrollCooldown = 0
        startPageSwipe(direction)
        if (scrollEnabled && isPageMoving()) {
            autoPlayController?.pause()
        }
        overlay?.setPaused(true)
    }

    override fun onGestureReset() {
        super.onGestureReset()
        pageController?.setTouching(false)
        overlay?.requestRender()
    }

    /**
     * Left-to-right books treat a right-to-left swipe as forward, and right-to-left books mirror
     * this. Any other swipe type maps to NODIRECTION.
     */
    protected fun mapSwipeToDirection(swipeType: SwipeType): PageDirection {
        val direction: PageDirection
        if (isLtr) {
            direction = when (swipeType) {
                SwipeType.L_TO_R -> PageDirection.BACKWARD
                SwipeType.R_TO_L -> PageDirection.FORWARD
                else -> PageDirection.NODIRECTION
            }
        } else {
            direction = when (swipeType) {
                SwipeType.L_TO_R -> PageDirection.FORWARD
                SwipeType.R_TO_L -> PageDirection.BACKWARD
                else -> PageDirection.NODIRECTION
            }
        }
        return direction
    }

    override fun getSeekBarListener(): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // Seek bar progress is zero-based, so progress 0 shows page 1. Only the page
                // indicator updates while dragging.
                currentSceneNo = i + 1
                updatePageIndicator()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The page turn happens only when the thumb is released, after spread alignment
                // and a step reset.
                alignSpreadPage()
                stepNo = 0
                moveToDirection(PageDirection.CURRENT)
            }
        }
    }


    override fun onPreviewReady(i: Int, i2: Int, bitmap: Bitmap?, bitmap2: Bitmap?) {

    }

    /**
     * Returns false with no zoom in SPREAD mode or while turns are locked; otherwise applies the
     * zoom and redraws.
     */
    protected fun handleZoom(f: Float, f2: Float, f3: Float): Boolean {
        if (pageMode == PageMode.SPREAD || isPageTurnLocked()) {
            return false
        }
        applyZoom(f, f2, f3)
        return true
    }

    /**
     * Runs after every settled or animated turn. It consumes a queued refresh, then redraws. An
     * OutOfMemoryError during the redraw shows a system error dialog and skips resuming auto-play.
     */
    protected fun finishPageUpdate() {
        if (pendingRefresh) {
            pendingRefresh = false
            reloadPages()
        }
        try {
            invalidateOverlay()
        } catch (unused: OutOfMemoryError) {
            showErrorDialog(AppError(AppError.ErrorType.SYSTEM_ERROR, "400"))
            return
        }

        autoPlayController?.resumeIfWaiting()
    }

    /**
     * Stretches the content frame to fill a RelativeLayout parent, centred, and uses it as the
     * overlay container. Tags must load before setPageMode because the new controller reads isLtr,
     * pageTags and spreadOffset. The view is marked ready only after the first page is requested.
     */
    override fun initializeViews() {
        var res: FrameLayout? = null
        val mViewer = this.getViewer()
        if (mViewer != null) {
            val frameLayout = mViewer.findViewById<View>(ViewerIds.CONTENT_FRAME) as FrameLayout?
            if (frameLayout != null) {
                val layoutParams =
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                frameLayout.layoutParams = layoutParams
            }
            res = frameLayout
        }
        overlayLayout = res
        this.loadPageTags()
        val mPageMode: PageMode
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.alignSpreadPage()
            mPageMode = PageMode.SPREAD
        } else {
            mPageMode = PageMode.SINGLE_PAGE
        }
        this.setPageMode(mPageMode)
        this.moveToDirection(PageDirection.CURRENT)
        this.setReady(true)
    }

    /**
     * Selects between showing one page at a time and two-page spreads.
     */
    protected enum class PageMode {
        SINGLE_PAGE, SPREAD
    }

    companion object {
        fun create(): PageViewActivity {
            return PageViewActivity()
        }
    }

    /**
     * Capture requests go to the render view and are dropped when none exists yet.
     */
    override fun requestTicket(captureCallback: CaptureCallback) {
        setPageCallback(captureCallback)
    }

    fun setPageCallback(captureCallback: CaptureCallback) {
        overlay?.requestCapture(captureCallback)
    }

    override fun onPageDecoded(
        currentPage: Int,
        imgBitmap: Bitmap?
    ) {

    }

}
