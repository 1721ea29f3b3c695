/*
 * Shows the book's scenes as a vertical strip drawn on a GL canvas, and routes loading, gestures
 * and lifecycle events into a VerticalViewer model. initializeViews builds the parts in order: a
 * FrameLoader, the model (which is given that loader), the GlCanvasView that draws it, and a
 * SceneFrameLoader prefetcher. The loader and prefetcher callbacks always store their bitmaps in
 * the model, but redraw only when the affected scene is visible. Taps, flings, drags and strokes
 * start model animations, and updatePageView switches continuous rendering on or off to match.
 * Pause and resume detach and reattach the loader under its lock, and a switch to landscape either
 * rebuilds the views or hands control back to ViewerRouterFragment.
 */
package app.comic.reader

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import app.bitmapfont.Page
import app.config.AppPrefs
import app.config.FrameLoader
import app.config.LoadOptions
import app.config.ScreenUtils
import app.glview.GlCanvasView
import app.request.CaptureCallback
import app.request.ViewerIds
import app.scene.Direction
import app.scene.PlaybackListener
import app.scene.SceneFrameLoader
import app.scene.SceneStatus
import app.scene.SceneStatusUpdateResult as SceneStatusUpdate
import app.scene.VerticalViewer
import gesture.StrokeDetector.Direction as StrokeDirection
import gesture.SwipeTracker
import java.util.Timer
import java.util.TimerTask

class VerticalViewerFragment : BasePageActivity(),
    FrameLoader.PageLoaderListener,
    SceneFrameLoader.FrameLoaderListener,
    PlaybackListener {

    /**
     * Key under which the paused flag is kept across recreation; onSaveInstanceState writes it and
     * onCreate reads it back.
     */
    private val pausedStateKey = "ViewerMainVerticalState_isPaused"

    /**
     * Set in onPause only when a canvas exists; the next onResume uses it to rebuild bitmaps and
     * reattach the loader listener, then clears it.
     */
    private var paused = false // pause/resume判定用
    private var loader: FrameLoader? = null
    private var prefetcher: SceneFrameLoader? = null
    private var model: VerticalViewer? = null
    private var pageView: GlCanvasView? = null
    /**
     * Delays requestScene for an uncached settled scene by 300 ms; it is cancelled on every settle
     * and in onPause, so only the latest settled scene is requested.
     */
    private var pageTimer: Timer? = null

    /**
     * While non-null, a stroke page turn is pending, and onRotateTurn ignores rotation input.
     */
    private var pressTimer: Timer? = null // ストローク後のページ送り遅延用タイマー
    private var swipeTracker: SwipeTracker? = null
    /**
     * Rotation distance summed since the last turn or stroke; it is reset whenever a stroke begins
     * or updates.
     */
    private var scrollAccumulator = 0f
    /**
     * Zero means not yet computed; onRotateTurn sets it lazily to ten scroll units.
     */
    private var scrollThreshold = 0

    /**
     * 描画の開始・停止を制御する
     */
    private fun updatePageView() {
        val vm = model ?: return
        val canvas = pageView ?: return

        // Continuous rendering is needed while the model animates or reports a loaded scene.
        val isAnimating = vm.hasAnimation || vm.hasLoadedScene()

        // Three cases: start continuous rendering; stop it and request one last frame so the final
        // state is drawn; or request a single frame.
        if (isAnimating && !canvas.isContinuous) {
            canvas.startContinuousRender()
        } else if (!isAnimating && canvas.isContinuous) {
            canvas.stopContinuousRender()
            canvas.requestRender2()
        } else {
            canvas.requestRender2()
        }
    }

    /**
     * Scene numbers run from 1 to sceneCount. For example, with 10 scenes and currentSceneNo 10,
     * FORWARD opens the end screen and leaves the number at 10. BACKWARD at 1 does nothing, and
     * any other direction keeps the number and only resyncs the model.
     */
    override fun moveToDirection(direction: MoveDirection) {
        val df = getViewer()?.dataFactory ?: return
        val totalPages = df.sceneCount

        when (direction) {
            MoveDirection.FORWARD -> {
                if (currentSceneNo < totalPages) currentSceneNo = currentSceneNo + 1 else openEndScreen()
            }
            MoveDirection.BACKWARD -> if (currentSceneNo > 1) currentSceneNo = currentSceneNo - 1
            else -> {
            }
        }

        // The model jumps only when it differs, which is how CURRENT from the seek bar (which has
        // already set currentSceneNo) moves the view.
        if (model?.currentScene != currentSceneNo) {
            model?.jumpToScene(currentSceneNo)
            pageView?.requestRender2()
        }
    }

    override fun onPreviewReady(
        frameNo: Int, bmIndex: Int,
        bitmap: Bitmap?, bgBitmap: Bitmap?
    ) {
        // The bitmaps are stored even for off-screen scenes; the redraw is skipped unless the
        // scene is visible.
        model?.setOverlayBitmaps(frameNo, bmIndex, bitmap, bgBitmap)
        if (model?.isSceneVisible(frameNo) == true) {
            updatePageView()
        }
    }

    override fun onPageLoaded(frameNo: Int, tile: Bitmap?, x: Int, y: Int) {
        model?.setLoadedBitmap(frameNo, tile)
        if (model?.isSceneVisible(frameNo) == true) {
            updatePageView()
        }
    }

    // プリローダー用の画像作成
    override fun decodePageBitmap(sceneData: Page): Bitmap {
        // Mode one builds a coma bitmap. Other modes decode a reduced RGB565 bitmap capped at size
        // 512 for preloading.
        val isMode1 = getViewer()?.contentManager?.isModeOne == true
        return if (isMode1) {
            sceneData.buildComaSceneBitmap()
        } else {
            val config = LoadOptions()
            config.pixelFormat = LoadOptions.PixelFormat.RGB565
            config.maxSize = 512
            sceneData.buildPageSceneBitmap(config)
        }
    }

    override fun onUpdate(statuses: Array<SceneStatusUpdate>) {
        model?.applyResults(statuses)

        // 先頭の更新シーンが画面内なら再描画
        if (statuses.isNotEmpty()) {
            // Only the first updated scene's visibility decides whether to redraw.
            if (model?.isSceneVisible(statuses[0].sceneNumber) == true) {
                updatePageView()
            }
        }
    }

    override fun onInitialStatuses(initial: Array<SceneStatus>) {
        model?.setSceneStatuses(initial)
    }

    override fun onPageDecoded(pageIndex: Int, bitmap: Bitmap?) {
        // 取得した画像を model に渡す
        model?.setFrameBitmap(pageIndex, bitmap)
        if (model?.isSceneVisible(pageIndex) == true) {
            updatePageView()
        }
    }


    /**
     * 表示シーンが確定したときの処理。未キャッシュなら遅延して読み込む
     */
    override fun onCurrentSceneSettled() {
        // Returns without doing anything if the model has no current scene or there is no data
        // factory.
        val nextPage = model?.currentScene ?: return
        val df = getViewer()?.dataFactory ?: return

        // 前のタイマーキャンセル
        pageTimer?.cancel()
        pageTimer = null

        val path = getViewer()?.contentManager?.dataDirPath
        // Uncached scenes are requested after 300 ms from the Timer's own thread, so a quick run
        // of settles only loads the last one.
        if (!df.isSceneCached(nextPage, path)) {
            pageTimer = Timer()
            pageTimer?.schedule(object : TimerTask() {
                override fun run() {
                    requestScene(nextPage)
                    pageTimer = null
                }
            }, 300)
        }

        // The position is recorded and saved whether or not the scene was cached.
        currentSceneNo = nextPage
        saveProgress()
    }

    override fun onFileReady(metaFileName: String) {
        super.onFileReady(metaFileName)

        val df = getViewer()?.dataFactory
        val ci = df?.index ?: return

        val fileInfo = ci.fileInfoByName(metaFileName) ?: return

        // The range is inclusive, so every scene of the ready file, from firstScene to lastScene,
        // is queued for prefetch.
        for (i in fileInfo.firstScene..fileInfo.lastScene) {
            prefetcher?.prefetchScene(i)
        }
    }
    /**
     * スクロール移動
     */
    override fun onScrollMove(frameNo: Float, offsetY: Float) {
        super.onScrollMove(frameNo, offsetY)
        model?.moveLoupe(frameNo, offsetY)
        pageView?.requestRender2()
    }

    /**
     * ピンチ移動
     */
    override fun onPinchMove(moveX: Float, moveY: Float) {
        super.onPinchMove(moveX, moveY)
        // The model stays locked for the whole pinch; onGestureReset unlocks it.
        model?.setLocked(true)
        model?.moveLoupe(moveX, moveY)
        pageView?.requestRender2()
    }

    /**
     * ピンチ・スクロール操作の終了通知
     */
    override fun onGestureReset() {
        super.onGestureReset()
        model?.setLocked(false)
        pageView?.requestRender2()
    }

    override fun onMultiTouchEnd() {
        super.onMultiTouchEnd()
        hidePageNumberBar()

        // Ending a multi-touch resumes autoplay at once and cancels any pending stroke page turn.
        autoPlayController?.resumeFromSuspend(immediately = true)

        // タイマーを止める
        pressTimer?.cancel()
        pressTimer = null
    }

    override fun handleTouch(event: MotionEvent?): Boolean {
        if (event == null) return false
        // A null event, or a missing dispatcher, reports the touch as unhandled.
        return gestureDispatcher?.onTouchEvent(event) ?: false
    }

    override fun onDown(e: MotionEvent): Boolean {
        // The swipe history restarts at each touch-down, with the down point as its first sample.
        swipeTracker?.clear()
        swipeTracker?.addPoint(e.x, e.y)
        // アニメーション中なら停止させる
        if (isAnimating()) {
            model?.stopAnimation()
            updatePageView()
        }
        return false
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        hideOverlays()
        // Only the vertical velocity drives the fling. The callback goes through updatePageView,
        // which ends continuous rendering once the model no longer animates.
        model?.startFlingAnimation(velocityY) { _ ->
            updatePageView()
        }
        pageView?.startContinuousRender()
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Taps are ignored while animating or busy, and fall through to the caller.
        if (isAnimating() || isBusy()) return false

        // Example with width 900: x below 300 goes NEXT, x below 600 toggles the action bar, and
        // anything else depends on the display mode. With no overlay layout the width is 0, so
        // every tap takes the last branch.
        val width = overlayLayout?.width ?: 0
        val direction = when {
            // 左 1/3 → 次ページ
            e.x < width / 3 -> Direction.NEXT

            // 中央 1/3 → トグル
            e.x < width * 2 / 3 -> {
                getViewer()?.toggleActionBar(true)
                return true
            }

            // 右 1/3 → 表示モードが 1 なら前へ、それ以外は次へ
            else -> {
                if (getDisplayMode() == 1) Direction.PREVIOUS else Direction.NEXT
            }
        }

        // If the move is blocked, NEXT opens the end screen, while PREVIOUS does nothing but still
        // consumes the tap.
        if (model?.canMove(direction) == true) {
            model?.startSnapAnimation(direction) { _ ->
                updatePageView()
            }
            pageView?.startContinuousRender()
        } else if (direction == Direction.NEXT) {
            // 進めない場合は終了画面へ遷移
            openEndScreen()
        }

        return true
    }

    // --- 長押しリスナー ---
    override fun onLongPress(e: MotionEvent) {
    }

    // --- プレスリスナー (タップして離す前) ---
    override fun onShowPress(e: MotionEvent) {
    }

    override fun onStrokeBegin(direction: StrokeDirection, end: PointF) {
        super.onStrokeBegin(direction, end)
        // 既にストロークタイマーが動いてる場合はキャンセル（連打対策）
        if (pressTimer != null) {
            pressTimer?.cancel()
            pressTimer = null
        } else {
            // 0.3秒後にページ送りを予約
            pressTimer = Timer()
            pressTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The timer is cleared before posting, and the page turn itself runs through
                    // the handler's thread rather than on the Timer thread.
                    pressTimer = null
                    handler.post {
                        animatePageTurn(direction)
                    }
                }
            }, 300)
        }
        scrollAccumulator = 0f
    }

    /**
     * ストローク移動量を積算し、閾値を超えたらページ送りする
     */
    override fun onRotateTurn(direction: StrokeDirection, position: PointF, distance: Float) {
        super.onRotateTurn(direction, position, distance)
        // Rotation is ignored during animation or while a stroke turn is pending.
        if (!isAnimating() && pressTimer == null) {
            if (scrollThreshold == 0) {
                scrollThreshold = ScreenUtils.getScrollUnit(getViewer()) * 10
            }
            scrollAccumulator += distance
            // Example: with a scroll unit of 20 the threshold is 200. Distances of 150 and then 80
            // reach 230, which triggers one turn and carries 30 forward. Each call turns at most
            // once, even when more than twice the threshold has built up.
            if (scrollAccumulator > scrollThreshold) {
                scrollAccumulator -= scrollThreshold
                // Any direction other than FORWARD counts as PREVIOUS.
                val dir = if (direction == StrokeDirection.FORWARD) Direction.NEXT else Direction.PREVIOUS
                if (model?.canMove(dir) == true) {
                    model?.startSnapAnimation(dir) { _ ->
                        updatePageView()
                    }
                    pageView?.startContinuousRender()
                }
            }
        }
    }

    override fun onStrokeUpdate(direction: StrokeDirection, end: PointF) {
        super.onStrokeUpdate(direction, end)
        // A stroke update turns the page at once, without the 300 ms delay used on stroke begin.
        animatePageTurn(direction)
        scrollAccumulator = 0f
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, dx: Float, dy: Float): Boolean {
        swipeTracker?.addPoint(e2.x, e2.y)

        // During an active gesture the point is still recorded, but the drag is not applied.
        if (isGestureActive()) return false

        // The scroll distances measure the previous position minus the current one, so they are
        // negated to give the finger's movement.
        model?.onDrag(PointF(-dx, -dy))

        // An empty path is used when there is no content manager.
        val path = getViewer()?.contentManager?.dataDirPath ?: ""
        val df = getViewer()?.dataFactory

        if (df != null && model != null) {
            // The current scene is prefetched only when the data factory reports it as cached.
            if (df.isSceneCached(currentSceneNo, path)) {
                prefetcher?.prefetchScene(currentSceneNo)
            }
        }
        updatePageView()
        return false
    }

    override fun onReachedEnd() {
        openEndScreen()
    }

    /**
     * Returns early, creating nothing, when the viewer, data factory or content manager is
     * missing. It is also called again to rebuild after a webtoon rotation.
     */
    override fun initializeViews() {
        val currentViewer = getViewer() ?: return
        val df = currentViewer.dataFactory ?: return
        val cm = currentViewer.contentManager ?: return
        // --- Loader セットアップ ---
        val loader = FrameLoader(df, this)
        // The loader is started before the model is built, because the model takes the loader as
        // an argument.
        loader.execute(null)

        val layout = currentViewer.findViewById<FrameLayout>(ViewerIds.CONTENT_FRAME)
        // The content frame is made to fill its parent and be centred; without it, overlayLayout
        // becomes null and the GL view is never attached.
        if(layout != null) {
            val rlp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT)
            layout.layoutParams = rlp
        }
        overlayLayout = layout
        // Along with the webtoon flag, the model receives whether the current orientation is
        // portrait.
        val activityCtx = requireActivity()

        // webtoon/端末状態を渡す（別フラグ）
        val vm = VerticalViewer(
            activityCtx,
            df,
            cm,
            loader,
            currentViewer.isWebtoon,
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT,
            this
        )

        pageView = GlCanvasView(
            currentViewer,
            vm,
            currentViewer.isWebtoon,
            glVersion
        )
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        pageView?.glView?.layoutParams = params

        overlayLayout?.addView(pageView?.glView)

        // The model field is set only after the GL view is attached, and it then jumps to the
        // scene currently shown.
        model = vm

        // --- 初期ページ設定 ---
        model?.jumpToScene(getDisplayedSceneNo())
        this.loader = loader

        createTicket()
        // The prefetcher starts from the same displayed scene as the model.
        prefetcher = SceneFrameLoader(df, cm, getDisplayedSceneNo(), this)

        setPageIndicatorEnabled(true)
    }

    override fun requestTicket(callback: CaptureCallback) {
        pageView?.requestCapture(callback)
    }

    fun setUiVisible(uiVisible: Boolean) {
        // 何もしない
    }

    override fun getSeekBarListener(): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Seek bar progress is 0-based and scenes are 1-based, so progress 0 means scene
                // 1. Dragging only updates the indicator; the model moves when tracking stops,
                // through CURRENT.
                currentSceneNo = progress + 1
                updatePageIndicator()
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {
                moveToDirection(MoveDirection.CURRENT)
            }
        }
    }

    fun isAnimating(): Boolean {
        return model?.hasAnimation == true
    }

    fun supportsZoom(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 復元
        paused = savedInstanceState?.getBoolean(pausedStateKey) ?: false

        // ビューを非表示
        val latch = getViewer()?.findViewById<View>(ViewerIds.c)
        // Hidden here and made visible again in onDestroy.
        latch?.visibility = View.GONE

        val gesture = SwipeTracker(requireActivity(), SwipeTracker.Axis.VERTICAL)
        swipeTracker = gesture
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(pausedStateKey, paused)
    }

    override fun onResume() {
        super.onResume()
        // Before initializeViews has created the canvas there is nothing to resume.
        val canvas = pageView ?: return

        if (paused) {
            // 復帰時はビットマップを再構築する
            model?.rebuildBitmaps()

            loader?.let {
                // The listener is reattached under the loader's lock, the same lock onPause uses
                // to detach it.
                synchronized(it) {
                    it.setListener(this)
                }
            }
            paused = false
        }
        canvas.resume()
    }

    override fun onPause() {
        super.onPause()
        val canvas = pageView
        if (canvas != null) {
            paused = true

            loader?.let {
                synchronized(it) {
                    // Loading is paused and the listener detached together, so the loader does not
                    // call back while the fragment is paused.
                    it.pauseLoading()
                    it.setListener(null)
                }
            }
            canvas.release()
        }

        pageTimer?.cancel()
        pageTimer = null

        // The loader is cancelled outright only when the activity is finishing; otherwise it stays
        // paused for resume.
        if (getViewer()?.isFinishing == true) {
            loader?.isCancelled = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        loader?.isCancelled = true
        // Teardown cancels the loader and shuts down the prefetcher.
        prefetcher?.shutdown()

        // 非表示にしたビューを戻す
        val latch = getViewer()?.findViewById<View>(ViewerIds.c)
        latch?.visibility = View.VISIBLE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only a change to landscape is handled; a change to portrait is ignored here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横向きへ変更の場合
            val currentViewer = getViewer()
            // For a webtoon, the loader, prefetcher and GL view are torn down and the views are
            // built again in place.
            if (currentViewer != null && currentViewer.isWebtoon) {
                // Webtoon の場合は setupViewer が処理
                loader?.isCancelled = true
                prefetcher?.shutdown()
                pageView?.release()
                overlayLayout?.removeView(pageView?.glView)
                initializeViews()
            } else {
                // Webtoon以外の場合は設定と現在位置を保存してルーターに戻す
                context?.let { AppPrefs.setReadingDirection(it, 1) }
                currentViewer?.contentManager?.setVersion(currentSceneNo)
                currentViewer?.replaceStateFragment(ViewerRouterFragment.newInstance())
                currentViewer?.extraEventListener?.logOrientation(currentViewer, false)
            }
        }
    }

    companion object {
        fun newInstance(): VerticalViewerFragment {
            return VerticalViewerFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
