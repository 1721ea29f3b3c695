/*
 * Lays out the scenes of a vertically scrolling comic as a column of boxes around the current
 * scene, and keeps one render frame per visible scene, active overlay or loading placeholder.
 * Every position derives from currentScene, which sits at the viewport centre shifted by
 * dragOffset measured in half its height; layoutFor walks scene by scene from there. Drags, flings
 * and snaps only change dragOffset and then call updateVisibleScenes, which recomputes the
 * contiguous visible range and moves currentScene once the offset passes ±1. buildFrames reuses
 * frames by key, requests bitmaps for new ones and returns the bitmaps of dropped frames to the
 * shared pool. Most methods are synchronized on the viewer, so the frame maps, statuses and
 * dragOffset are read and changed under one lock.
 */
package app.scene

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import androidx.core.content.res.ResourcesCompat
import app.touch.HeaderCache
import app.bitmapfont.DataFactory
import app.config.BitmapPool
import app.config.FrameLoader
import app.config.LoadOptions
import app.config.ScreenUtils
import app.loupe.DefaultLoupeGeometry
import app.loupe.LoupeGeometry
import app.render.DefaultTransform
import app.render.FrameTimer
import app.render.Transform
import app.render.TransformGroup
import app.request.ViewerDrawables
import kotlin.math.min

/** 세로(수직 스크롤) 만화 데이터를 표시한다 */
class VerticalViewer(
    private val context: Activity,
    private val dataFactory: DataFactory,
    private val content: HeaderCache,
    private val loader: FrameLoader,
    private val webToon: Boolean,
    private val portrait: Boolean,
    private val listener: PlaybackListener) {

    /**
     * Shared pool: a frame acquires every bitmap it stores and releases it when the bitmap is
     * replaced or the frame is dropped.
     */
    private val bitmapPool = BitmapPool.getInstance()

    /**
     * One-based scene number; statusOf reads statuses[currentScene - 1]. Only moveToScene assigns
     * it after init, so changing it also marks layout as needed and may notify the listener.
     */
    var currentScene: Int
        private set

    /**
     * Upper bound on image scale in the non-mode-two branches: shorter view side over
     * dataFactory.width, e.g. 1080 / 720 = 1.5 on a 1080x1920 view.
     */
    private var fitScale = 1.0f
    /**
     * Read only by LoupeRenderer.isLocked.
     */
    private var locked = false
    /**
     * Stays false until the first moveToScene, and until then updateVisibleScenes returns false
     * without touching sceneNumbers.
     */
    private var needsLayout = false
    /**
     * Set by updateVisibleScenes just before it calls moveToScene; moveToScene then skips its own
     * updateVisibleScenes and settle notification, which would re-enter the caller, and clears the
     * flag.
     */
    private var pendingScroll = false

    /**
     * Indexed by scene number minus one. It is empty until setSceneStatuses, so any statusOf
     * before then fails with an index error.
     */
    private var statuses = arrayOf<SceneStatus>()

    /**
     * Always a contiguous ascending run startScene, startScene+1, …; layoutFor indexes it as
     * sceneNumbers[n - sceneNumbers[0]] and relies on that.
     */
    private var sceneNumbers: MutableList<Int> = ArrayList()

    /**
     * IdleAnimation when nothing runs; hasAnimation and stopAnimation test its label against
     * noneStateName.
     */
    private var animation: FrameTimer = IdleAnimation()

    /**
     * RGB565 decoding, used for every load that does not go through the mode-one page and overlay
     * requests.
     */
    private val decodeOptions: LoadOptions = LoadOptions()

    /**
     * Square spinner image, one tenth of the shorter view side, shared by every LoadingFrame.
     */
    private val loadingBitmap: Bitmap

    /**
     * Exposed so the renderer can draw the magnified view; its children are rebuilt from getFrames
     * on each call.
     */
    val loupe: LoupeRenderer = LoupeRenderer(DefaultLoupeGeometry())

    /**
     * Page frames keyed by the scene number as a string.
     */
    private var sceneFrames: MutableMap<String, Frame> = LinkedHashMap()

    /**
     * Mode-one overlay frames, keyed "<scene>_N_<index>" for overlay images and
     * "<scene>_O_<target>" for divider frames that draw another scene.
     */
    private var overlayFrames: MutableMap<String, Frame> = LinkedHashMap()

    /**
     * Loading placeholders for dummy scenes, keyed by scene number.
     */
    private var otherFrames: MutableMap<String, Frame> = LinkedHashMap()

    /**
     * Starts at the screen size and is replaced by onSizeChanged; a zero width or height makes
     * computeSceneMetrics return all zeros.
     */
    private var viewWidth: Int

    private var viewHeight: Int

    /**
     * Displacement of the current scene in half its height. Its top sits at viewHeight/2 - (1 +
     * dragOffset) * h/2, so 0 centres it, +1 puts its bottom edge at the viewport centre and -1
     * puts its top edge there.
     */
    private var dragOffset = 0f

    private val topInset: Float

    /**
     * Also sets the magnitude of the fling deceleration.
     */
    private val bottomInset: Float

    init {
        currentScene = 1
        viewWidth = ScreenUtils.getScreenWidth(context)
        viewHeight = ScreenUtils.getScreenHeight(context)
        topInset = ScreenUtils.statusBarHeight(context).toFloat()
        bottomInset = ScreenUtils.navigationBarHeight(context).toFloat()
        // Example: a 1080x1920 screen with a 540-wide data factory gives 1080 / 540 = 2.0.
        fitScale = min(viewWidth, viewHeight).toFloat() / dataFactory.width
        decodeOptions.pixelFormat = LoadOptions.PixelFormat.RGB565

        // 초기 로딩 비트맵 생성
        val drawable = ResourcesCompat.getDrawable(context.resources, ViewerDrawables.verticalLoadingStatic, null)!!
        // Example: on a 1080x1920 screen the spinner is (1080 * 0.1).toInt() = 108 pixels square.
        val bitmapSize = (min(viewWidth, viewHeight) * 0.1).toInt()
        loadingBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.RGB_565)
        drawable.bounds = Rect(0, 0, bitmapSize, bitmapSize)
        drawable.draw(Canvas(loadingBitmap))
        // Registered in the pool under a fixed key; each LoadingFrame later acquires and releases
        // this same bitmap.
        bitmapPool.put("verticalLoading", loadingBitmap)
    }

    /** 현재 표시 대상 장면의 모든 렌더링 프레임 목록을 반환한다 */
    @Synchronized
    fun getFrames(): Array<Frame> {
        // Each call runs buildFrames in full, so reading frames can create frames, request loads
        // and release frames that left the range.
        return buildFrames()
    }

    /**
     * 장면과 오버레이 프레임 인스턴스를 관리한다.
     * 이미 있는 프레임 인스턴스는 재사용한다.
     * 보이지 않게 된 프레임의 비트맵을 해제하고 풀에 반환한다.
     */
    @Synchronized
    private fun buildFrames(): Array<Frame> {
        val frameList = ArrayList<Frame>()

        // 추적되는 모든 맵을 복사하고, 사용된 키를 지워 남은 프레임을 나중에 해제한다
        val staleFrames = HashMap<String, Frame?>(sceneFrames)
        // Keys still left in these copies after the loop were not used this pass, and their frames
        // are released at the end.
        val unusedOverlays = HashMap<String, Frame?>(overlayFrames)
        val unusedOther = HashMap<String, Frame?>(otherFrames)

        // Invisible or melted scenes get no frame, so an existing frame for them stays in the
        // stale copy and loses its bitmap.
        for (sceneNumber in sceneNumbers) {
            val status = statusOf(sceneNumber)
            if (status.invisible || status.melted) continue

            val sceneKey = sceneNumber.toString()

            // A dummy scene shows a rotating placeholder instead of a page, using the shared
            // loading bitmap.
            if (status.isDummy) {
                val frame = if (otherFrames.containsKey(sceneKey)) {
                    unusedOther.remove(sceneKey)
                    otherFrames[sceneKey]!!
                } else {
                    val newFrame = LoadingFrame(sceneNumber)
                    // setBitmap acquires the shared bitmap once per new placeholder;
                    // releaseBitmaps gives that acquisition back when the placeholder goes.
                    newFrame.setBitmap(loadingBitmap)
                    otherFrames[sceneKey] = newFrame
                    newFrame
                }
                frame.setLayout(layoutFor(sceneNumber))
                frameList.add(frame)
                continue
            }

            // A new PageFrame has no bitmap yet; it stays empty until setFrameBitmap or
            // setLoadedBitmap delivers the requested bitmap.
            val frame = if (sceneFrames.containsKey(sceneKey)) {
                staleFrames.remove(sceneKey)
                sceneFrames[sceneKey]!!
            } else {
                val newFrame = PageFrame(sceneNumber)
                sceneFrames[sceneKey] = newFrame
                // 비트맵 로드 요청
                if (content.isModeOne) {
                    loader.requestPage(sceneNumber)
                } else {
                    loader.loadBitmap(sceneNumber, decodeOptions, -1, -1)
                }
                newFrame
            }
            // Layout is assigned on every pass, reused frames included, because currentScene and
            // dragOffset move the positions between calls.
            frame.setLayout(layoutFor(sceneNumber))
            frameList.add(frame)

            // mode1 오버레이 처리
            if (content.isModeOne) {
                // At most one overlay per scene is active, chosen by how far the scene has
                // scrolled.
                val overlay = overlayFor(sceneNumber)
                var overlayFrame: Frame? = null

                if (overlay.type == OverlayType.NORMAL) {
                    val overlayData = overlay.value as OverlayNormal
                    // The index is part of the key, so when overlayFor switches to another overlay
                    // the previous frame stays unused and is released below.
                    val overlayKey = "${sceneNumber}_N_${overlayData.index}"

                    overlayFrame = if (overlayFrames.containsKey(overlayKey)) {
                        unusedOverlays.remove(overlayKey)
                        overlayFrames[overlayKey]!!
                    } else {
                        val newFrame = OverlayFrame(sceneNumber, overlayData)
                        overlayFrames[overlayKey] = newFrame
                        // 오버레이 로드 요청
                        loader.requestOverlay(sceneNumber, overlayData.index)
                        newFrame
                    }
                } else if (overlay.type == OverlayType.OTHER_FRAME) {
                    // For OTHER_FRAME the overlay value holds the scene number to draw over this
                    // scene.
                    val targetScene = overlay.value as Int
                    val overlayKey = "${sceneNumber}_O_${targetScene}"

                    overlayFrame = if (overlayFrames.containsKey(overlayKey)) {
                        unusedOverlays.remove(overlayKey)
                        overlayFrames[overlayKey]!!
                    } else {
                        // DividerFrame is a PageFrame of the target scene; setFrameBitmap finds it
                        // by that scene number when the bitmap arrives.
                        val newFrame = DividerFrame(targetScene)
                        overlayFrames[overlayKey] = newFrame
                        // 타겟 장면의 비트맵 로드 요청
                        loader.requestPage(targetScene)
                        newFrame
                    }
                }

                // OverlayType.NONE and any unhandled type leave this null, so nothing is added for
                // the scene.
                if (overlayFrame != null) {
                    overlayFrame.setLayout(layoutFor(sceneNumber))
                    frameList.add(overlayFrame)
                }
            }
        }

        // 미사용 프레임 정리
        for (key in staleFrames.keys) {
            // remove returns the frame only if still tracked, then its bitmaps go back to the
            // pool.
            sceneFrames.remove(key)?.releaseBitmaps()
        }
        for (key in unusedOverlays.keys) {
            overlayFrames.remove(key)?.releaseBitmaps()
        }
        for (key in unusedOther.keys) {
            otherFrames.remove(key)?.releaseBitmaps()
        }

        // Order is per scene: placeholder, or page followed by its active overlay in mode one.
        return frameList.toTypedArray()
    }

    /** 모든 프레임을 정리한다 */
    @Synchronized
    private fun clearFrames() {
        // Releases every bitmap and empties all three maps; frames held elsewhere keep their
        // objects but lose their bitmaps.
        for (frames in arrayOf(sceneFrames, overlayFrames, otherFrames)) {
            for (key in frames.keys) {
                val frame = frames[key]
                frame?.releaseBitmaps()
            }
            frames.clear()
        }
    }

    /** 지정 장면의 세로 위치에 따라 활성 오버레이를 반환한다 */
    @Synchronized
    private fun overlayFor(frameNumber: Int): Overlay {
        // Invisible scenes and scenes without overlays report NONE with a value of 0.
        val status = statusOf(frameNumber)
        if (status.invisible || status.overlays.isEmpty()) {
            return Overlay(OverlayType.NONE, 0)
        }

        // The image's travel range is split into overlays.size + 1 bands; the first band shows no
        // overlay.
        val overlaySize = status.overlays.size + 1
        val layout = layoutFor(frameNumber)
        // Equals viewHeight minus the scaled image height, because the layout height adds the
        // vertical offset twice. (effectiveHeight - imageTop) / effectiveHeight runs from 0 with
        // the image bottom on the screen bottom to 1 with the image top on the screen top.
        val effectiveHeight = viewHeight - layout.height + layout.imageOffsetY * 2
        // Example: 2 overlays, viewHeight 1000, scaled image 500 (effectiveHeight 500), image top
        // at 250: 3 * 250 / 500 = 1.5, truncated to 1, minus 1 gives overlay 0. With the image top
        // at 450 the result is -1 and NONE.
        var overlayIndex = (
                overlaySize *
                (effectiveHeight - (layout.y + layout.imageOffsetY)) / effectiveHeight).toInt() - 1

        // Past the top of the screen the band index can exceed the list, so it stays on the last
        // overlay.
        if (overlayIndex >= status.overlays.size) overlayIndex = status.overlays.size - 1
        if (overlayIndex < 0) return Overlay(OverlayType.NONE, 0)
        return status.overlays[overlayIndex]
    }

    /** 이미지 배율과 오프셋을 계산한다 */
    @Synchronized
    private fun computeSceneMetrics(frameNumber: Int): Map<String, Float> {
        val status = statusOf(frameNumber)
        // The zero map keeps computeLayout from dividing by a zero view size or using an invisible
        // scene's size.
        if (status.invisible || viewWidth == 0 || viewHeight == 0) {
            return hashMapOf(
                "scale" to 0f, "offsetX" to 0f, "offsetY" to 0f,
                "imageWidth" to 0f, "imageHeight" to 0f)
        }

        val imageInfo = imageSizeOf(frameNumber)
        val imageWidth = imageInfo["imageWidth"] ?: 0f
        val imageHeight = imageInfo["imageHeight"] ?: 0f
        // Horizontal margin and vertical padding come from the constants noneStateValue and
        // defaultDuration, used as they stand.
        val margin = noneStateValue
        val padding = defaultDuration

        // Starts from a width fit: the image spans the view width minus the margin on both sides.
        var scale = (viewWidth - margin * 2) / imageWidth

        // Portrait: mode two only keeps the whole image within the view height. Other modes also
        // keep padding above and below, cap the image at 70% of the view height when the scene has
        // overlays, and never exceed fitScale. Example: view height 2000, image 1000 tall,
        // width-fit scale 1.6: 1600 > 1400, so scale becomes 1.4.
        if (isPortrait()) {
            if (content.isModeTwo) {
                if (scale * imageHeight > viewHeight) scale = viewHeight / imageHeight
            } else {
                if (scale * imageHeight + padding * 2 > viewHeight) {
                    scale = (viewHeight - padding * 2) / imageHeight
                }

                if (status.overlays.isNotEmpty() && scale * imageHeight > viewHeight * 0.7) {
                    scale = viewHeight * 0.7f / imageHeight
                }

                if (scale > fitScale) scale = fitScale
            }
        } else {
            // Landscape checks the opposite dimensions from portrait: scaled width against
            // viewHeight in mode two, scaled height against viewWidth otherwise.
            if (content.isModeTwo) {
                if (scale * imageWidth > viewHeight) scale = viewHeight / imageWidth
            } else {
                if (scale * imageHeight + padding * 2 > viewWidth) {
                    scale = (viewWidth - padding * 2) / imageHeight
                }

                if (status.overlays.isNotEmpty() && scale * imageHeight > viewWidth * 0.7) {
                    scale = viewWidth * 0.7f / imageHeight
                }

                if (scale > fitScale) scale = fitScale
            }
        }

        val imageWidthScaled = imageWidth * scale
        val imageHeightScaled = imageHeight * scale
        // Outside webtoon mode, a scaled image wider than 1.5:1 gets extra vertical offset until
        // its box reaches that ratio. Example: 900x300 scaled gives (900 / 1.5 - 300) / 2 = 150
        // added on each side.
        val offset = if (!isWebToon()) {
            if (imageWidthScaled / imageHeightScaled > 1.5) {
                (imageWidthScaled / 1.5f - imageHeightScaled) / 2
            } else 0f
        } else 0f

        // offsetX centres the image horizontally. In webtoon mode offsetY is 0, so scenes butt
        // against each other with no padding.
        return hashMapOf(
                "imageWidth" to imageWidth,
                "imageHeight" to imageHeight,
                "scale" to scale,
                "offsetX" to (viewWidth - imageWidthScaled) / 2,
                "offsetY" to if (!isWebToon()) padding + offset else 0f)
    }

    /** 현재 이후 방문 가능한 장면 번호를 찾는다 */
    @Synchronized
    private fun findNextVisible(): Int {
        // Steps forward from currentScene, skipping invisible scenes, and stops only at a visible
        // one. Callers need one to exist past currentScene.
        var frameNumber = currentScene
        do {
            frameNumber++
        } while (statusOf(frameNumber).invisible)
        return frameNumber
    }

    /** 현재 이전 방문 가능한 장면 번호를 찾는다 */
    @Synchronized
    private fun findPrevVisible(): Int {
        // Mirror of findNextVisible going backwards; a visible scene must exist before
        // currentScene.
        var frameNumber = currentScene - 1
        while (statusOf(frameNumber).invisible) --frameNumber
        return frameNumber
    }

    /** 정지 상태가 아닌 애니메이션이 실행 중이면 true */
    val hasAnimation: Boolean
        /**
         * True for fling and snap runs, whose labels differ from noneStateName.
         */
        @Synchronized
        get() = animation.label != noneStateName

    /** 표시 대상 장면 중 dummy 장면이 하나라도 있으면 true */
    @Synchronized
    fun hasLoadedScene(): Boolean {
        // Checks only scenes in the current range, and reports true when any of them is a dummy.
        return sceneNumbers.any { statusOf(it).isDummy }
    }

    /** 해당 장면이 현재 화면에 표시 가능한 장면 목록에 있는지 확인 */
    @Synchronized
    fun isSceneVisible(frameNumber: Int): Boolean {
        // Means inside the current layout range, not the status visibility flag.
        return sceneNumbers.contains(frameNumber)
    }

    /** 드래그 오프셋을 초기화하고 지정 장면으로 이동 */
    fun jumpToScene(frameNumber: Int) {
        // Resetting the offset first makes the target land centred; moveToScene then refreshes the
        // range and notifies the listener.
        dragOffset = 0f
        moveToScene(frameNumber)
    }

    /** 프레임의 비트맵 로드를 다시 요청한다 */
    fun requestFrame(frame: Frame) {
        // In mode one any frame that is not a PageFrame is cast to OverlayFrame, so callers pass
        // only page (including divider) and overlay frames there.
        if (content.isModeOne) {
            if (frame is PageFrame) loader.requestPage(frame.getSceneNumber())
            else {
                val overlayFrame = frame as OverlayFrame
                loader.requestOverlay(overlayFrame.getSceneNumber(), overlayFrame.getOverlay().index)
            }
        } else {
            loader.loadBitmap(frame.getSceneNumber(), decodeOptions, -1, -1)
        }
    }

    /** 로드된 비트맵을 장면 프레임과 같은 장면을 가리키는 오버레이 쪽 장면 프레임에 전달 */
    @Synchronized
    fun setFrameBitmap(sceneNumber: Int, bitmap: Bitmap?) {
        // A null bitmap is ignored. Divider frames for the same scene get the same bitmap, and
        // each holder acquires it separately in the pool.
        if (bitmap != null) {
            val status = sceneFrames[sceneNumber.toString()]
            status?.setBitmap(bitmap)

            for (frame in overlayFrames.values) {
                if (frame is PageFrame && sceneNumber == frame.getSceneNumber()) {
                    frame.setBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Overlay frames need both the colour bitmap and its mask; if either is null nothing changes.
     * The mask becomes the second bitmap, which isReady requires for overlays.
     */
    @Synchronized
    fun setOverlayBitmaps(sceneNumber: Int, index: Int,
                          rgba: Bitmap?, mask: Bitmap?) {
        if (rgba != null && mask != null) {
            for (frame in overlayFrames.values) {
                if (frame !is OverlayFrame
                        || frame.getSceneNumber() != sceneNumber
                        || (frame.getOverlay().index != index)) continue
                frame.setBitmaps(rgba, mask)
            }
        }
    }

    /** 비트맵 로드 완료 시 해당 장면의 프레임에 전달 */
    @Synchronized
    fun setLoadedBitmap(sceneNumber: Int, bitmap: Bitmap?) {
        // Unlike setFrameBitmap, only the scene's own page frame is updated; divider frames
        // showing that scene keep their old bitmap.
        if (bitmap != null) {
            val status = sceneFrames[sceneNumber.toString()]
            status?.setBitmap(bitmap)
        }
    }

    /**
     * Forwards to the current animation's onStop; for a finished fling or snap that is where the
     * callback and listener notifications fire.
     */
    @Synchronized
    fun attachLoupeView(view: View) {
        animation.onStop(view)
    }

    /**
     * Forwards to the current animation's measureFrame; for fling and snap each call advances the
     * motion by one frame's time.
     */
    @Synchronized
    fun detachLoupeView(view: View) {
        animation.measureFrame(view)
    }

    /** 모든 프레임을 정리하고 표시 대상 장면의 비트맵을 다시 불러온다 */
    @Synchronized
    fun rebuildBitmaps() {
        // Overlay frames are not recreated here; the next buildFrames creates them again because
        // overlayFrames is now empty.
        clearFrames()

        for (frameNumber in sceneNumbers) {
            val sceneKey = frameNumber.toString()
            val frame = PageFrame(frameNumber)

            // A fresh frame has no bitmap, so isReady is always false here; the check in effect
            // only skips dummy scenes, which buildFrames later fills with placeholders.
            if (frame.isNotUnloaded() && !frame.isReady()) {
                // Unlike buildFrames, this loads each bitmap on the calling thread while holding
                // the lock.
                val bitmap = if (content.isModeOne) loader.loadPage(frameNumber)
                else loader.loadBitmap(frameNumber, decodeOptions)

                frame.setBitmap(bitmap)
                frame.setLayout(layoutFor(frameNumber))
                sceneFrames[sceneKey] = frame
            }
        }
    }

    /** 현재 장면을 기준으로 지정 장면의 위치를 포함한 레이아웃을 계산한다 */
    @Synchronized
    fun layoutFor(targetSceneNumber: Int): SceneGeometry {
        // Places the current scene first, then walks one scene at a time to the target. Going down
        // adds the height of the scene just left; going up subtracts the height of the scene
        // entered. Example: viewHeight 1000, current height 600 and dragOffset 0 give y 200; a
        // next scene of 400 sits at 800 and a previous one of 500 at -300.
        var frameNumber = currentScene
        var layout = computeLayout(frameNumber)
        var offsetY =
                viewHeight / 2 -
                        (1 + dragOffset) * layout.height / 2

        while (targetSceneNumber != frameNumber) {
            val upward = targetSceneNumber < frameNumber
            if (upward) --frameNumber else ++frameNumber
            // Within a contiguous range this maps a number to itself; a target or current scene
            // outside sceneNumbers indexes out of bounds.
            frameNumber = sceneNumbers[frameNumber - sceneNumbers[0]]

            val nextLayout = computeLayout(frameNumber)
            offsetY += if (upward) -nextLayout.height else layout.height
            layout = nextLayout
        }

        // computeLayout returns a new object on each call, so setting x and y here changes no
        // shared layout.
        layout.x = 0f
        layout.y = offsetY
        return layout
    }

    /** 장면의 크기와 이미지 배치를 담은 레이아웃을 계산한다 */
    private fun computeLayout(frameNumber: Int): SceneGeometry =
            synchronized(this) {
                // Width works out to viewWidth, since offsetX is half the unused width. Height is
                // the scaled image plus offsetY above and below, e.g. 1000 * 0.8 + 2 * 50 = 900.
                val metrics = computeSceneMetrics(frameNumber)
                val imageInfo = imageSizeOf(frameNumber)
                val imageWidth = imageInfo["imageWidth"] ?: 0f
                val imageHeight = imageInfo["imageHeight"] ?: 0f
                return@synchronized SceneGeometry(
                    x = 0f, y = 0f,
                    width = imageWidth * metrics["scale"]!! + metrics["offsetX"]!! * 2,
                    height = imageHeight * metrics["scale"]!! + metrics["offsetY"]!! * 2,
                    imageWidth = metrics["imageWidth"]!!,
                    imageHeight = metrics["imageHeight"]!!,
                    imageScale = metrics["scale"]!!,
                    imageOffsetX = metrics["offsetX"]!!,
                    imageOffsetY = metrics["offsetY"]!!)
            }

    @Synchronized
    fun setLocked(locked: Boolean) {
        // Only LoupeRenderer.isLocked reads this.
        this.locked = locked
    }

    @Synchronized
    fun moveLoupe(x: Float, y: Float) {
        // Coordinates are truncated to whole pixels before reaching the loupe geometry.
        loupe.moveLoupe(x.toInt(), y.toInt())
    }

    @Synchronized
    fun onSizeChanged(width: Int, height: Int) {
        // Order matters: size and fitScale first, then the visible range, then bitmaps are
        // reloaded with layouts from the new range, and the loupe is resized last.
        viewWidth = width
        viewHeight = height
        fitScale = min(width, height).toFloat() / dataFactory.width
        updateVisibleScenes()
        rebuildBitmaps()
        loupe.resizeLoupe(width, height)
    }

    @Synchronized
    fun startFlingAnimation(velocityY: Float, animationListener: SceneCallback) {
        // Only replaces the animation object; the motion advances through measureFrame calls. When
        // the run finishes, onStop calls this callback, which returns to idle and posts
        // animationListener on the main thread.
        animation = FlingAnimation(velocityY, object : SceneCallback {
            override fun accept(model: VerticalViewer) {
                this@VerticalViewer.animation = IdleAnimation()
                runOnMainThread {
                    animationListener.accept(this@VerticalViewer)
                }
            }
        })
    }

    @Synchronized
    fun startSnapAnimation(direction: Direction, animationListener: SceneCallback) {
        // Same wiring as startFlingAnimation, for a 200-unit eased snap to the neighbouring scene
        // or back to centre.
        this.animation = SnapAnimation(direction, object : SceneCallback {
            override fun accept(model: VerticalViewer) {
                this@VerticalViewer.animation = IdleAnimation()
                runOnMainThread {
                    animationListener.accept(this@VerticalViewer)
                }
            }
        })
    }

    @Synchronized
    fun updateVisibleScenes(): Boolean {
        // 장면이 지정되고 데이터가 준비되기 전에는 레이아웃 계산을 수행하지 않는다
        if (!needsLayout || !dataFactory.isReady()) return false

        var frameNumber: Int
        // Same starting offset as layoutFor, so both agree on where the current scene's top lies.
        val currentLayout = computeLayout(currentScene)
        val offsetY = viewHeight / 2 - (1 + dragOffset) * currentLayout.height / 2
        var startScene = currentScene
        var totalOffset = offsetY

        // 화면 위로 빠져나간 장면은 제외한다
        if (currentScene > 1) {
            var startSc = currentScene
            var i = currentScene - 1
            // A scene is included while the scene below it starts at or below half a viewport
            // above the screen. Example: viewHeight 1000, current top 200, scenes above 600 and
            // 300 tall: totals -400 and -700, so both are kept and the walk stops at -700.
            while (i >= 1) {
                if (totalOffset < -viewHeight / 2) break

                totalOffset -= computeLayout(i).height
                startSc = i
                --i
            }
            startScene = startSc
        }

        // Downward the walk begins at the current scene's bottom and adds scenes while their top
        // lies within 1.5 viewports of the screen top.
        totalOffset = offsetY + currentLayout.height
        var sceneCount = currentScene - startScene + 1

        // 아래로 뷰포트 1.5개 분량까지 장면을 추가한다
        if (currentScene < dataFactory.sceneCount) {
            frameNumber = currentScene + 1
            val maxScene = dataFactory.sceneCount

            while (frameNumber <= maxScene) {
                if (totalOffset > viewHeight * 1.5) break

                totalOffset += computeLayout(frameNumber).height
                ++sceneCount
                ++frameNumber
            }
        }

        var scenesChanged = false
        // The range is contiguous, so count and first number fully describe it; the size check
        // comes first, which also covers an empty list.
        if (sceneNumbers.size != sceneCount || sceneNumbers[0] != startScene) {
            sceneNumbers.clear()

            for (i in 0 until sceneCount) {
                sceneNumbers.add(i + startScene)
            }
            scenesChanged = true
        }

        // dragOffset 이 ±1 을 넘으면 뷰포트 중심에 걸친 장면으로 currentScene 을 갱신한다
        if (dragOffset > 1f || dragOffset < -1f) {
            var prevOffset = 0f
            for (sceneNumber in sceneNumbers) {
                // layoutFor measures from the old currentScene; the loop breaks right after
                // moveToScene changes it.
                val sceneLayout = layoutFor(sceneNumber)

                // Near the end of a webtoon, the span tested is the previous scene's height rather
                // than this scene's; prevOffset is 0 for the first scene in the list.
                if (isWebToon() && currentScene >= dataFactory.sceneCount - 1) {
                    // 웹툰의 마지막 부근에서는 직전 장면의 높이를 기준으로 판정한다
                    if (sceneLayout.y <= viewHeight / 2
                            && sceneLayout.y + prevOffset >= viewHeight / 2) {
                        pendingScroll = true
                        moveToScene(sceneNumber)
                        // Re-expresses the offset relative to the new current scene, in half of
                        // that span.
                        dragOffset = (viewHeight / 2 - prevOffset / 2 - sceneLayout.y) /
                                    (prevOffset / 2)
                        break
                    }
                } else if (sceneLayout.y <= viewHeight / 2
                            && sceneLayout.y + sceneLayout.height >= viewHeight / 2) {
                    pendingScroll = true
                    moveToScene(sceneNumber)
                    // Example: viewHeight 1000, matched scene at y 300 with height 800: (500 - 400
                    // - 300) / 400 = -0.5, which puts the new current scene back at y 300.
                    dragOffset = (viewHeight / 2 -
                                sceneLayout.height / 2 - sceneLayout.y) /
                                (sceneLayout.height / 2)
                    break
                }
                prevOffset = sceneLayout.height
            }
            // Returns true whenever the offset passed ±1, even if no scene covered the centre.
            return true
        }

        return scenesChanged
    }

    @Synchronized
    fun setSceneStatuses(newStatuses: Array<SceneStatus>) {
        // The whole array is replaced, so the scene count follows newStatuses.
        statuses = newStatuses

        // If the current scene became invisible, the view moves forward to the next visible scene.
        if (statusOf(currentScene).invisible) {
            moveToScene(findNextVisible())
            runOnMainThread { listener.onCurrentSceneSettled() }
        }

        updateVisibleScenes()
    }

    @Synchronized
    fun statusOf(frameNumber: Int): SceneStatus {
        // Scene numbers are one-based; 0 or a number above statuses.size throws
        // ArrayIndexOutOfBoundsException.
        return statuses[frameNumber - 1]
    }

    /** 현재 장면을 바꾸고, 보이지 않는 장면이면 다음 장면으로 넘긴다 */
    @Synchronized
    fun moveToScene(value: Int) {
        // Before statuses arrive, only the number and needsLayout are stored.
        currentScene = value
        needsLayout = true
        if (statuses.isNotEmpty()) {
            // Recursion lands on the next visible scene; findNextVisible starts from the value
            // just stored.
            if (statusOf(value).invisible) {
                moveToScene(findNextVisible())
            }
            if (!pendingScroll) {
                updateVisibleScenes()
                runOnMainThread { listener.onCurrentSceneSettled() }
            }
            pendingScroll = false
        }
    }

    @Synchronized
    fun imageSizeOf(frameNumber: Int): Map<String, Float> {
        val status = statusOf(frameNumber)

        // A dummy scene is laid out as a square of the shorter view side, e.g. 1080x1080 on a
        // 1080x1920 view.
        return if (status.isDummy) {
            // Dummy 장면 크기는 뷰어의 짧은 쪽을 사용한다
            val sideLength = min(viewWidth, viewHeight).toFloat()
            hashMapOf("imageWidth" to sideLength, "imageHeight" to sideLength)
        } else {
            hashMapOf(
                "imageWidth" to status.cachedSceneImageWidth,
                "imageHeight" to status.cachedSceneImageHeight)
        }
    }

    @Synchronized
    fun applyResults(results: Array<SceneStatusUpdateResult>) {
        var visibleChanged = false

        // Each result replaces one status in place; the array length never changes here.
        for ((sceneNumber, sceneStatus) in results) {
            statuses[sceneNumber - 1] = sceneStatus
            // The range and frames are rebuilt only when a changed scene lies in the current
            // range.
            if (isSceneVisible(sceneNumber)) visibleChanged = true
        }

        if (visibleChanged) {
            updateVisibleScenes()
            // Called for its effects, creating and releasing frames now; the returned array is
            // discarded.
            buildFrames()
        }

        // Same fallback as setSceneStatuses when the current scene was hidden by these results.
        if (statusOf(currentScene).invisible) {
            moveToScene(findNextVisible())
            runOnMainThread { listener.onCurrentSceneSettled() }
        }
    }

    @Synchronized
    fun canMove(direction: Direction): Boolean {
        return when (direction) {
            // On the last scene, moving next is still allowed while dragOffset is negative, that
            // is, while the scene sits below centre; PREVIOUS and any other direction use the
            // mirrored test on scene 1.
            Direction.NEXT -> currentScene < dataFactory.sceneCount || dragOffset < 0f
            else -> currentScene > 1 || dragOffset > 0f
        }
    }

    @Synchronized
    fun stopAnimation() {
        // Stopping a fling that changed scenes notifies the listener here, because its onStop path
        // is skipped; the fling callback itself is not called.
        if (animation.label != noneStateName) {
            if (animation.label == swipeStateName) {
                val fling = animation as FlingAnimation
                if (fling.startScene != currentScene) {
                    runOnMainThread { listener.onCurrentSceneSettled() }
                }
            }
            this.animation = this.IdleAnimation()
            updateVisibleScenes()
        }
    }

    /** 드래그 이동량에 따라 dragOffset 을 갱신한다 */
    @Synchronized
    fun onDrag(delta: PointF) {
        // Turns a pixel delta into a new offset for the current scene. Example: viewHeight 1000,
        // height 600, y 200, delta.y -60: (500 - 300 - 140) / 300 = 0.2, so dragging up raises the
        // offset.
        val layout = layoutFor(currentScene)
        val halfHeight = layout.height / 2

        dragOffset = (viewHeight / 2 -
                halfHeight - (layout.y + delta.y)) / halfHeight

        // The first scene cannot be pulled below centre and the last cannot be pushed above it.
        if (currentScene == 1 && dragOffset < 0f) {
            dragOffset = 0f
        } else if (currentScene == dataFactory.sceneCount && dragOffset > 0f) {
            dragOffset = 0f
        }

        // During a fling the settle notice comes from the fling's onStop instead, so it is skipped
        // here.
        val previousScene = currentScene
        updateVisibleScenes()

        if (previousScene != currentScene
                && animation.label != swipeStateName) {
            runOnMainThread { listener.onCurrentSceneSettled() }
        }
    }

    /** 장면 1개의 렌더링 상태를 캡슐화 */
    abstract inner class Frame(private val sceneNumber: Int) : DefaultTransform() {
        /**
         * One quad: four vertices, used with the index list 0..3. Layout is null until setLayout,
         * and the draw helpers then return empty arrays.
         */
        private val indices = shortArrayOf(0, 1, 2, 3)
        private var layout: SceneGeometry? = null
        private var bitmap: Bitmap? = null
        private var secondBitmap: Bitmap? = null

        fun getSceneNumber(): Int {
            return sceneNumber
        }

        fun getIndices(): ShortArray {
            return indices
        }

        fun getLayout(): SceneGeometry? {
            return layout
        }

        fun setLayout(value: SceneGeometry) {
            layout = value
        }

        fun getBitmap(): Bitmap? {
            return bitmap
        }

        fun getSecondBitmap(): Bitmap? {
            return secondBitmap
        }

        /** 보관 중인 비트맵을 풀에 반환한다 */
        fun releaseBitmaps() {
            // Each held bitmap is released once and cleared, so calling this twice does not
            // release twice.
            if (bitmap != null) {
                bitmapPool.release(bitmap!!)
                bitmap = null
            }
            if (secondBitmap != null) {
                bitmapPool.release(secondBitmap!!)
                secondBitmap = null
            }
        }

        /** 기존 비트맵을 반환하고 새 비트맵을 풀에 등록해 보관한다 */
        fun setBitmaps(bitmap: Bitmap, secondBitmap: Bitmap?) {
            // Releasing first means the old bitmaps go back to the pool before the new ones are
            // acquired.
            releaseBitmaps()

            bitmapPool.acquire(bitmap)
            this.bitmap = bitmap

            // With no second bitmap the field stays null, since releaseBitmaps has just cleared
            // it.
            if (secondBitmap != null) {
                bitmapPool.acquire(secondBitmap)
                this.secondBitmap = secondBitmap
            }
        }

        fun setBitmap(bitmap: Bitmap) {
            setBitmaps(bitmap, null)
        }

        /** 해당 장면이 dummy 가 아닌지 */
        fun isNotUnloaded(): Boolean {
            // True for any scene whose status is not a dummy.
            return !statusOf(sceneNumber).isDummy
        }

        /** 필요한 모든 비트맵이 준비되었는지 */
        fun isReady(): Boolean {
            // Page and loading frames need one bitmap; overlay frames also need the mask.
            return bitmap != null && (!isOverlay() || secondBitmap != null)
        }

        override fun getIndexCount(): Int {
            return indices.size
        }

        abstract val isDrawable: Boolean

        abstract fun isOverlay(): Boolean

        abstract fun getOrder(): Int

        abstract fun getContentHeight(): Float

        abstract fun getContentWidth(): Float

        abstract fun buildTexCoords(
                textureWidth: Int, textureHeight: Int,
                textureImageScale: Float): FloatArray

        abstract fun buildVertexes(): FloatArray

        /**
         * Zero for pages and placeholders; OverlayFrame returns its negated position.
         */
        open fun getCustomX(): Float {
            return 0f
        }

        open fun getCustomY(): Float {
            return 0f
        }
    }

    // ── 만화 프레임 ─────────────────────────────────────────────────

    /** 만화 장면 1프레임의 렌더링 정보 — 만화 1장면 = 1프레임 */
    open inner class PageFrame(sceneNumber: Int) : Frame(sceneNumber) {
        /**
         * The image origin is the box origin plus the centring offsets from computeSceneMetrics.
         */
        override fun getTranslateX(): Float {
            return getLayout()?.let { layout ->
                layout.imageOffsetX + layout.x
            } ?: 0f
        }

        override fun getTranslateY(): Float {
            return getLayout()?.let { layout ->
                layout.imageOffsetY + layout.y
            } ?: 0f
        }

        override val isDrawable: Boolean
            get() = true

        override fun getScale4(): Float {
            return 1f
        }

        override fun isOverlay(): Boolean {
            return false
        }

        override fun getContentHeight(): Float {
            return getLayout()?.imageHeight ?: 0f
        }

        override fun getContentWidth(): Float {
            return getLayout()?.imageWidth ?: 0f
        }

        override fun getOrder(): Int {
            return getSceneNumber()
        }

        /**
         * Texture coordinates cover only the image's share of a possibly larger texture. Example:
         * image 700 wide, texture 1024, scale 1: 700 / 1024 ≈ 0.684. Pairs follow the vertex order
         * in buildVertexes.
         */
        override fun buildTexCoords(
                textureWidth: Int,
                textureHeight: Int,
                textureImageScale: Float): FloatArray {
            val layout = getLayout() ?: return FloatArray(0)
            val texCoordWidth = textureImageScale * layout.imageWidth / textureWidth
            val texCoordHeight = textureImageScale * layout.imageHeight / textureHeight
            return floatArrayOf(
                    0f, texCoordHeight, 0f, 0f,
                    texCoordWidth, texCoordHeight, texCoordWidth, 0f)
        }

        /**
         * Four (x, y, z) vertices in screen pixels at the image's scaled size, all with z 0.
         */
        override fun buildVertexes(): FloatArray {
            val layout = getLayout() ?: return FloatArray(0)
            val width = layout.imageWidth * layout.imageScale
            val height = layout.imageHeight * layout.imageScale

            return floatArrayOf(
                    0f, height, 0f, 0f, 0f, 0f,
                    width, height, 0f, width, 0f, 0f)
        }
    }

    /** 다른 장면을 그리는 프레임 — 정점의 z값을 0.1로 둔다 */
    inner class DividerFrame(sceneNumber: Int) : PageFrame(sceneNumber) {
        /**
         * Every third value is a z coordinate; setting it to 0.1 keeps the vertices of a divider
         * frame apart from those of plain pages at 0. An empty array stays empty.
         */
        override fun buildVertexes(): FloatArray {
            val vertexes = super.buildVertexes()
            return vertexes.mapIndexed { index, vertexFloat ->
                if (index % 3 == 2) 0.1f else vertexFloat }.toFloatArray()
        }
    }

    /** dummy 장면에 회전하는 로딩 이미지를 표시 */
    inner class LoadingFrame(sceneNumber: Int) : Frame(sceneNumber) {
        /**
         * The spinner is centred in the scene's box, not in the image area.
         */
        override fun getTranslateX(): Float {
            return getLayout()?.let { layout ->
                (layout.width.toFloat() - loadingBitmap.width) / 2 + layout.x
            } ?: 0f
        }

        override fun getTranslateY(): Float {
            return getLayout()?.let { layout ->
                (layout.height.toFloat() - loadingBitmap.height) / 2 + layout.y
            } ?: 0f
        }

        /**
         * The pivot is the box centre, matching the centred spinner, so it turns in place.
         */
        override fun getPivotX(): Float {
            return getLayout()?.let { layout ->
                layout.width.toFloat() / 2 + layout.x
            } ?: 0f
        }

        override fun getPivotY(): Float {
            return getLayout()?.let { layout ->
                layout.height.toFloat() / 2 + layout.y
            } ?: 0f
        }

        /**
         * Placeholders are skipped by LoupeRenderer.getChildren.
         */
        override val isDrawable: Boolean
            get() = false

        override fun getRotationAngle(): Float {
            // One full turn per second of uptime, e.g. 12250 ms → 250 / 1000 * 360 = 90 degrees.
            return SystemClock.uptimeMillis() % 1000 / 1000f * 360
        }

        override fun getRotationAxisZ(): Float {
            return 1f
        }

        override fun getRotationAxisX(): Float {
            return 0f
        }

        override fun getScale4(): Float {
            return 1f
        }

        override fun getRotationAxisY(): Float {
            return 0f
        }

        fun getTranslateZ(): Float {
            return 0f
        }

        override fun isOverlay(): Boolean {
            return false
        }

        override fun getContentHeight(): Float {
            return loadingBitmap.height.toFloat()
        }

        override fun getContentWidth(): Float {
            return loadingBitmap.width.toFloat()
        }

        /**
         * Negative scene number, distinct from the positive orders of page frames.
         */
        override fun getOrder(): Int {
            return -getSceneNumber()
        }

        /**
         * Sizes come from the loading bitmap; the layout is only checked for presence.
         */
        override fun buildTexCoords(
                textureWidth: Int,
                textureHeight: Int,
                textureImageScale: Float): FloatArray {
            getLayout() ?: return FloatArray(0)
            val texCoordWidth =
                    textureImageScale * loadingBitmap.width / textureWidth
            val texCoordHeight =
                    textureImageScale * loadingBitmap.height / textureHeight

            return floatArrayOf(
                    0f, texCoordHeight, 0f, 0f,
                    texCoordWidth, texCoordHeight, texCoordWidth, 0f)
        }

        override fun buildVertexes(): FloatArray {
            getLayout() ?: return FloatArray(0)
            val width = loadingBitmap.width.toFloat()
            val height = loadingBitmap.height.toFloat()

            return floatArrayOf(
                    0f, height, 0f, 0f, 0f, 0f,
                    width, height, 0f, width, 0f, 0f)
        }
    }

    // ── 오버레이 프레임 ─────────────────────────────────────────────

    /** 오버레이 프레임의 렌더링 정보 */
    inner class OverlayFrame(sceneNumber: Int, private val overlay: OverlayNormal) :
            Frame(sceneNumber) {

        fun getOverlay(): OverlayNormal {
            return overlay
        }

        override fun getScale4(): Float {
            return 1f
        }

        /**
         * Overlay position is in image pixels, so it is scaled and added to the image origin.
         */
        override fun getTranslateX(): Float {
            return getLayout()?.let { layout ->
                layout.x + layout.imageOffsetX + overlay.posX * layout.imageScale
            } ?: 0f
        }

        override fun getTranslateY(): Float {
            return getLayout()?.let { layout ->
                layout.y + layout.imageOffsetY + overlay.posY * layout.imageScale
            } ?: 0f
        }

        /**
         * The negated overlay position, unlike the zero default of other frames.
         */
        override fun getCustomX(): Float {
            return -overlay.posX.toFloat()
        }

        override fun getCustomY(): Float {
            return -overlay.posY.toFloat()
        }

        override val isDrawable: Boolean
            get() = true

        override fun isOverlay(): Boolean {
            return true
        }

        override fun getContentHeight(): Float {
            return overlay.height.toFloat()
        }

        override fun getContentWidth(): Float {
            return overlay.width.toFloat()
        }

        /**
         * Example: scene 12, overlay 3 gives 12003.
         */
        override fun getOrder(): Int {
            return getSceneNumber() * 1000 + overlay.index
        }

        /**
         * z 0.2 keeps overlay vertices apart from pages (0) and dividers (0.1).
         */
        override fun buildVertexes(): FloatArray {
            val layout = getLayout() ?: return FloatArray(0)
            val width = overlay.width * layout.imageScale
            val height = overlay.height * layout.imageScale

            return floatArrayOf(
                    0f, height, 0.2f, 0f, 0f, 0.2f,
                    width, height, 0.2f, width, 0f, 0.2f)
        }

        /**
         * Texture extent comes from the overlay's own size, not from the scene image.
         */
        override fun buildTexCoords(
                textureWidth: Int,
                textureHeight: Int,
                textureImageScale: Float): FloatArray {
            getLayout() ?: return FloatArray(0)
            val texCoordWidth =
                textureImageScale * overlay.width / textureWidth
            val texCoordHeight =
                textureImageScale * overlay.height / textureHeight

            return floatArrayOf(
                    0f, texCoordHeight, 0f, 0f,
                    texCoordWidth, texCoordHeight, texCoordWidth, 0f)
        }
    }

    // ── 루페 렌더러 ─────────────────────────────────────────────

    /** 화면 확대 보기(loupe) 표시를 담당한다 */
    inner class LoupeRenderer(private val loupeGeometry: LoupeGeometry) :
            TransformGroup() {

        /**
         * Draws one frame through the loupe: position, index count and draw mode come from the
         * loupe, while texture placement comes from the frame.
         */
        inner class LoupeFrameRenderer(private val frame: Frame) :
                DefaultTransform() {

            fun getFrame(): Frame {
                return frame
            }

            override fun getTranslateY(): Float {
                return this@LoupeRenderer.getTranslateY()
            }

            override fun getIndexCount(): Int {
                return this@LoupeRenderer.getIndexCount()
            }

            override fun getTranslateX(): Float {
                return this@LoupeRenderer.getTranslateX()
            }

            override fun getDrawMode(): Int {
                return this@LoupeRenderer.getDrawMode()
            }

            fun getIndices(): ShortArray {
                return loupeGeometry.getIndices()
            }

            fun getImageVertexes(): FloatArray {
                return loupeGeometry.getVertices()
            }

            /**
             * Hands the frame's screen position, content size, combined scale and texture extent
             * to loupeGeometry to build the magnified coordinates.
             */
            fun getTexCoords(
                    textureWidth: Int, textureHeight: Int,
                    textureImageScale: Float): FloatArray {
                val frameTranslateX = frame.getTranslateX()
                val frameTranslateY = frame.getTranslateY()
                val frameContentWidth = frame.getContentWidth()
                val frameContentHeight = frame.getContentHeight()
                val layout = frame.getLayout()
                // getScale4 is 1 for every frame kind here; without a layout the scale falls back
                // to 1.
                val imageScale =
                    frame.getScale4() * (layout?.imageScale
                    ?: 1f)
                val texCoordWidth = textureImageScale * frameContentWidth / textureWidth
                val texCoordHeight = textureImageScale * frameContentHeight / textureHeight

                return loupeGeometry.buildVertices(
                        frameTranslateX, frameTranslateY, frameContentWidth, frameContentHeight,
                        imageScale, texCoordWidth, texCoordHeight)
            }
        }

        override fun getTranslateX(): Float {
            return loupeGeometry.getTranslateX()
        }

        override fun getTranslateY(): Float {
            return loupeGeometry.getTranslateY()
        }

        override fun getDrawMode(): Int {
            return loupeGeometry.getDrawMode()
        }

        override fun getIndexCount(): Int {
            return loupeGeometry.getIndexCount()
        }

        /**
         * Reflects the viewer's locked flag set through setLocked.
         */
        fun isLocked(): Boolean {
            return locked
        }

        fun getLoupeGeometry(): LoupeGeometry {
            return loupeGeometry
        }

        fun moveLoupe(x: Int, y: Int) {
            loupeGeometry.setOffset(x, y)
        }

        fun resizeLoupe(width: Int, height: Int) {
            loupeGeometry.setViewSize(width, height)
        }

        fun getIndices(): ShortArray {
            return loupeGeometry.getIndices()
        }

        fun getInnerVertexes(): FloatArray {
            return loupeGeometry.getVertexData()
        }

        /**
         * Returns the same index array as getIndices.
         */
        fun getOuterIndices(): ShortArray {
            return loupeGeometry.getIndices()
        }

        /**
         * Taken from the geometry's texture-coordinate data.
         */
        fun getOuterVertexes(): FloatArray {
            return loupeGeometry.getTexCoordData()
        }

        /**
         * Calls getFrames, so enumerating children runs buildFrames with all its loads and
         * releases; placeholders are left out.
         */
        override fun getChildren(): Array<Transform> {
            val transforms = ArrayList<Transform>()
            for (frame in getFrames()) {
                if (!frame.isDrawable) continue
                transforms.add(LoupeFrameRenderer(frame))
            }
            return transforms.toTypedArray()
        }
    }

    // ── 애니메이션 ────────────────────────────────────────────

    /** 정지 상태 애니메이션 */
    private inner class IdleAnimation : FrameTimer() {
        /**
         * Its label marks the viewer as not animating.
         */
        override fun getLabel(): String {
            return noneStateName
        }
    }

    /** 관성 스크롤(fling) 애니메이션 */
    private inner class FlingAnimation(
            velocityY: Float, private val callback: SceneCallback) :
            FrameTimer() {
        /**
         * Captured at construction so onStop can tell whether the fling changed scenes.
         */
        val startScene: Int = currentScene
        private var elapsedTime: Long = 0
        private val velocity: Float
        private val acceleration: Float
        private var previousOffset = 0f
        private var atEnd = false
        private var finished = false

        init {
            // The fling starts 1.4 times faster than the measured velocity.
            velocity = velocityY * 1.4f
            // Acceleration always opposes the velocity, with magnitude bottomInset * 100. With a
            // zero inset nothing decelerates, and the fling ends only at the first or last scene.
            acceleration =
                    (if (this.velocity > 0f) -1 else 1) *
                            (bottomInset * 100)
        }

        /**
         * Reports reaching the end first, then runs the callback, which resets to idle, and
         * notifies if the scene changed.
         */
        public override fun onStop(view: View) {
            super.onStop(view)
            if (atEnd) {
                // Reaching the last scene also calls listener.onReachedEnd.
                runOnMainThread { listener.onReachedEnd() }
            }
            if (finished) {
                callback.accept(this@VerticalViewer)

                if (startScene != currentScene) {
                    runOnMainThread { listener.onCurrentSceneSettled() }
                }
            }
        }

        /**
         * A frame delta longer than a positive averageFrame is capped to it, so one long pause
         * does not jump the scroll.
         */
        public override fun measureFrame(view: View) {
            super.measureFrame(view)

            var deltaTime = lastFrameTime - previousFrameTime
            val avgTime = averageFrame
            if (avgTime > 0f && deltaTime > avgTime) deltaTime = avgTime.toLong()

            elapsedTime += deltaTime

            // Position is velocity * t / 2 + acceleration * t². Example: velocity 1000,
            // acceleration -5000: at t = 0.05 the offset is 12.5 and at 0.1 it is 0. Motion turns
            // back after 0.05 s, which ends the fling.
            val t = elapsedTime.toFloat() / 1000
            val offsetY = velocity * t * 0.5f + acceleration * t * t
            val deltaY = offsetY - previousOffset
            previousOffset = offsetY

            // 오프셋 변화 방향이 초기 속도와 반대가 되면 애니메이션을 종료한다
            if (velocity <= 0f && deltaY > 0f || velocity >= 0f && deltaY < 0f) {
                updateVisibleScenes()
                finished = true
                return
            } else {
                // Each step is applied as a drag, which can move currentScene through
                // updateVisibleScenes.
                onDrag(PointF(0f, deltaY))
            }

            // 첫 장면 상단 또는 마지막 장면 하단에 도달했는지 확인
            val sceneNum = currentScene
            val sceneTotal = dataFactory.sceneCount
            // A zero offset at either edge comes from onDrag's clamp; only the last scene sets
            // atEnd.
            if ((sceneNum == 1 || sceneNum == sceneTotal) && dragOffset == 0f) {
                if (sceneNum == sceneTotal) atEnd = true
                finished = true
            }
        }

        override fun getLabel(): String {
            return swipeStateName
        }
    }

    /** 이전/다음 장면으로 스냅하는 애니메이션 */
    private inner class SnapAnimation(
            direction: Direction,
            private val callback: SceneCallback) :
            FrameTimer() {
        /**
         * Start scene and offset are fixed at construction; the target is chosen once from
         * direction and offset sign.
         */
        private val startScene: Int = currentScene
        private val startOffset: Float = dragOffset
        private val targetScene: Int
        private var elapsedTime: Long = 0
        private val duration = 200f
        private var targetStartOffset = 0f
        private var targetEndOffset = 0f
        private var endOffset: Float
        private var finished = false

        init {
            // NEXT from a non-negative offset moves the current scene up by both half heights.
            // Example: heights 600 and 400 give an end offset of 1000 / 600 ≈ 1.67.
            // targetStartOffset is the next scene's own offset at snap start, used once it becomes
            // current.
            if (direction == Direction.NEXT && dragOffset >= 0f) {
                val currentLayout = computeLayout(currentScene)
                val frameNumber = findNextVisible()
                val nextLayout = layoutFor(frameNumber)
                endOffset = (currentLayout.height + nextLayout.height) / currentLayout.height
                targetScene = frameNumber
                targetStartOffset = (viewHeight / 2 - (nextLayout.y + nextLayout.height / 2)) / (nextLayout.height / 2)
                targetEndOffset = 0f
            } else if (direction == Direction.PREVIOUS && dragOffset <= 0f) {
                val currentLayout = computeLayout(currentScene)
                val frameNumber = findPrevVisible()
                val prevLayout = layoutFor(frameNumber)
                endOffset = -(currentLayout.height + prevLayout.height) / currentLayout.height
                targetScene = frameNumber
                targetStartOffset = (viewHeight / 2 - (prevLayout.y + prevLayout.height / 2)) / (prevLayout.height / 2)
                targetEndOffset = 0f
            } else {
                // A snap against the drag direction, or at zero offset in the wrong sign, returns
                // the current scene to centre.
                endOffset = 0f
                targetScene = currentScene
                targetStartOffset = dragOffset
                targetEndOffset = 0f
            }
        }

        override fun onStop(view: View) {
            super.onStop(view)

            if (finished) {
                callback.accept(this@VerticalViewer)
                if (currentScene != startScene) {
                    runOnMainThread { listener.onCurrentSceneSettled() }
                }
            }
        }

        override fun measureFrame(view: View) {
            super.measureFrame(view)

            var deltaTime = lastFrameTime - previousFrameTime
            val avgTime = averageFrame
            if (avgTime > 0f && deltaTime > avgTime) deltaTime = avgTime.toLong()

            elapsedTime += deltaTime

            // Progress is elapsed time over a duration of 200, in the same units as the frame
            // times, clamped to 0..1.
            val progress = when {
                elapsedTime / duration > 1f -> 1f
                elapsedTime / duration < 0f -> 0f
                else -> elapsedTime / duration
            }
            // Quadratic ease-out: progress 0.5 gives 0.75.
            val easing = 1f - (1f - progress) * (1f - progress)

            // Once updateVisibleScenes has switched currentScene, the offset is measured against
            // the target, so interpolation uses the target's start and end values.
            val (startOffsetVal, endOffsetVal) =
                if (currentScene == startScene) startOffset to endOffset
                else targetStartOffset to targetEndOffset

            dragOffset = startOffsetVal + (endOffsetVal - startOffsetVal) * easing

            // This re-centres on the target when the offset passes ±1, changing currentScene
            // mid-snap.
            updateVisibleScenes()

            // finished only takes effect in onStop, which runs the callback and any settle notice.
            if (progress >= 1f) finished = true
        }

        override fun getLabel(): String {
            return transitionStateName
        }
    }

    /**
     * Portrait chooses which view side limits the image in computeSceneMetrics.
     */
    fun isPortrait(): Boolean = portrait
    /**
     * Webtoon mode drops vertical padding and switches updateVisibleScenes to the previous-scene
     * test near the end.
     */
    fun isWebToon(): Boolean = webToon

    fun getContent(): HeaderCache = content
    fun getDataFactory(): DataFactory = dataFactory
    fun getListener(): PlaybackListener = listener
    fun getLoader(): FrameLoader = loader
}
