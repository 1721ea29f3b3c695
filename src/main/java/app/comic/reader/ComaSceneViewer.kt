/*
 * Shows a comic as numbered scenes, where each scene (a Page) is split into steps (its runs) and
 * each step can carry a series of overlay images. The position is kept in currentSceneNo, stepNo
 * and pendingSceneNo, where -1 means no overlay is shown. moveToDirection sets the busy flag and
 * dispatches to loadFirstScene, advance or retreat. These update the position, clear overlays and
 * draw through a TransitionRenderer shown by a TransitionView, then run the step's anchor effect:
 * blackout or vibration, a timed delay, or an automatic move. If a scene cannot be loaded, the
 * position is restored and the scene is requested for streaming. Taps, flings, strokes and scroll
 * turns are mapped onto the same three moves.
 */
package app.comic.reader

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import app.bitmapfont.Anchor
import app.bitmapfont.Glyph
import app.bitmapfont.Line
import app.bitmapfont.Page
import app.comic.reader.ViewerFragment.AutoPlayController
import app.comic.reader.ViewerFragment.MoveDirection as PageDirection
import app.config.AnimationEndListener
import app.config.AppPrefs
import app.config.BitmapPool
import app.config.ScreenUtils
import app.mesh.ShapeConfig
import app.request.CaptureCallback
import app.request.ViewerIds
import app.transition.TransitionView
import gesture.StrokeDetector.Direction as SwipeDirection
import jp.co.brirovia.android.nextviewer.core.Viewer
import transition.TransitionRenderer
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class ComaSceneViewer : BasePageActivity() {
	private var isPanning: Boolean = false
	private var isFirstCreate: Boolean = false
	private var scaledHeight: Int = 0
	private var scaledWidth: Int = 0
	/**
	 * Set only in onCreate when the content is fit-to-screen, otherwise it stays 0; it is passed
	 * to every renderer call and to composeScaledBitmap when scaling is enabled.
	 */
	private var sceneScale: Float = 0.toFloat()
	/**
	 * The content area's bottom margin captured after super.onCreate; slideBottomBar compares
	 * against it so the bar height is added at most once and taken off only when the margin is
	 * above it.
	 */
	private var bottomMarginBase: Int = 0
	/**
	 * Non-null while a stroke start waits its 300 ms window; while it is set, onRotateTurn does no
	 * scroll stepping.
	 */
	private var autoTurnTimer: Timer? = null
	/**
	 * Scroll distance carried between onRotateTurn calls; stroke begin and update reset it to
	 * zero.
	 */
	private var accumulatedScroll: Float = 0.toFloat()
	private var scrollThreshold: Int = 0
	private var transitionView: TransitionView? = null
	private var sceneRenderer: TransitionRenderer? = null

	/**
	 * Bit flags read from an anchor's x value: 0 is no effect, 1 blackout, 2 vibration, 3 both.
	 */
	private var noEffectFlag = 0
	private val flagBlackout = 1
	private val flagVibrate = 2
	private val flagBlackoutAndVibrate = flagBlackout or flagVibrate

	/**
	 * Number of runs in currentScene, reset whenever a scene is loaded; advance and retreatScene
	 * use it to find the last step.
	 */
	private var stepCount = 0
	private var currentScene: Page? = null

	/**
	 * Raised when the viewer or its data factory is absent.
	 */
	private class MissingDataException : Exception()
	/**
	 * Raised when loadScene returns null; moveToDirection catches it, restores the position and
	 * requests the scene.
	 */
	private class NoNextSceneException : Exception()

	// ── Bitmap composition ──────────────────────────────────

	@Throws(MissingDataException::class)
	private fun composeScaledBitmap(bit: Bitmap, posX: Int, posY: Int, color: Int, enableScaling: Boolean): Bitmap {
		/**
		 * Fills a new RGB_565 bitmap with color and draws bit onto it. The translate is applied
		 * before the scale, so the offset is scaled too: posX 10 with scale 2 lands at x 20.
		 */
		val factory = getViewer()?.dataFactory ?: throw MissingDataException()

		val width = if (enableScaling) scaledWidth else factory.width
		val height = if (enableScaling) scaledHeight else factory.height

		/**
		 * A zero size, such as scaledWidth when fit-to-screen never set it, returns the input
		 * bitmap itself instead of a new one.
		 */
		if (width <= 0 || height <= 0) return bit

		val composed = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
		val canvas = Canvas(composed)
		canvas.drawColor(color)

		val matrix = Matrix()
		matrix.setTranslate(posX.toFloat(), posY.toFloat())
		if (enableScaling) matrix.postScale(sceneScale, sceneScale)

		val paint = Paint()
		paint.isFilterBitmap = true
		canvas.drawBitmap(bit, matrix, paint)

		return composed
	}

	// ── Overlay / transition helpers ────────────────────────

	private val imageCache: BitmapPool = BitmapPool.create()

	protected val cache: BitmapPool
		get() = imageCache

	private fun getOverlayImageIndex(step: Line, index: Int): Int {
		// An empty list gives 0, so callers still read glyphs[pageGlyphCount]. Out-of-range indices
		// are clamped to the ends, so the pendingSceneNo of -1 maps to the first entry.
		if (step.glyphIndices.isEmpty()) return 0
		val safe = if (index < 0) 0
		else if (index >= step.glyphIndices.size) step.glyphIndices.size - 1
		else index
		return step.glyphIndices[safe]
	}

	/**
	 * Precedence is a position effect first, then a spacing delay, then a marked automatic move,
	 * else the page is finished. The first two are skipped while a gesture is active, and a marked
	 * anchor reached with CURRENT moves forward.
	 */
	private fun applyEffect(effect: Anchor, direction: PageDirection) {
		// The layout background takes the scene colour before any effect, so area the image does
		// not cover matches the scene.
		overlayLayout?.setBackgroundColor(currentScene?.color ?: throw MissingDataException())
		if (effect.hasPosition && !isGestureActive()) applyStepEffect(effect)
		else if (effect.hasSpacing && !isGestureActive()) scheduleEffectDelay(effect)
		else if (effect.isMarked) {
			if (direction == PageDirection.CURRENT || direction == PageDirection.FORWARD) moveToDirection(PageDirection.FORWARD)
			else if (direction == PageDirection.BACKWARD) moveToDirection(PageDirection.BACKWARD)
		} else
			finishPage()
	}

	/**
	 * Passing true asks for a redraw straight away; the navigation methods pass false because they
	 * draw again right after.
	 */
	private fun releaseOverlays(update: Boolean) {
		sceneRenderer?.clearEffect()
		if (update) transitionView?.requestRender()
	}

	/**
	 * Used when stepping back from overlay 0: the step returns to having no overlay, and its own
	 * anchor runs again.
	 */
	private fun reshowCurrentStep(direction: PageDirection) {
		val scene = currentScene ?: return
		pendingSceneNo = -1
		releaseOverlays(true)
		val effect = scene.getRun(stepNo).anchor
		applyEffect(effect, direction)
	}

	/**
	 * Scrolls the renderer from the step the caller left to the step now at stepNo. A forward move
	 * times the scroll by the origin's lineEnd and a backward move by the destination's, so A to B
	 * and B to A both use A.lineEnd; during a gesture the scroll takes 30.
	 */
	private fun transitionToStep(from: Line, direction: PageDirection) {
		val scene = currentScene ?: return
		val to = scene.getRun(stepNo)
		val duration = when {
			isGestureActive() -> 30
			direction == PageDirection.FORWARD -> from.lineEnd
			direction == PageDirection.BACKWARD -> to.lineEnd
			else -> 0
		}
		startSceneTransition(from, to, duration, object : OnSceneDoneListener {
			override fun onDone() {
				// Returns when the getViewer() is null as well as when it is finishing.
				if (getViewer()?.let { it.isFinishing } != false) return
				// Going back lands on the step's final state: retreatStep has set pendingSceneNo
				// to its last overlay, which is drawn here and has its anchor applied.
				if (direction == PageDirection.BACKWARD && to.glyphIndices.isNotEmpty()) {
					val imgIndex = getOverlayImageIndex(to, pendingSceneNo)
					val g = scene.glyphs[scene.pageGlyphCount + imgIndex]
					drawOverlay(scene, to, g, imgIndex)
					applyEffect(g.anchor, direction)
				} else {
					applyEffect(to.anchor, direction)
				}
			}
		})
	}

	/**
	 * Reloads the scene by currentSceneNo, draws the overlay at pendingSceneNo on the current step
	 * and runs that overlay's anchor; the overlay moves use it.
	 */
	private fun showStepFromScene(direction: PageDirection) {
		val scene = loadScene(currentSceneNo) ?: return
		currentScene = scene
		val step = scene.getRun(stepNo)
		val g = step.let { s -> s.let { step2 -> getOverlayImageIndex(step2, pendingSceneNo) }.let { imgIdx -> scene.glyphs[scene.pageGlyphCount + imgIdx].also { img -> drawOverlay(scene, s, img, imgIdx) } } }
		applyEffect(g.anchor, direction)
	}

	/**
	 * Draws the base page at the step's position, then either the pending overlay or the step's
	 * own anchor. On a fresh start at step 0 it runs the scene's entry transition from black
	 * instead.
	 */
	private fun showCurrentStep(direction: PageDirection) {
		val scene = currentScene ?: return
		val step = scene.getRun(stepNo)
		drawNormalScene(scene, step)

		var handled = false
		if (pendingSceneNo != -1 && step.let { it.glyphIndices.isNotEmpty() }) {
			val imgIndex = getOverlayImageIndex(step, pendingSceneNo)
			val g = scene.glyphs[scene.pageGlyphCount + imgIndex]
			drawOverlay(scene, step, g, imgIndex)
			applyEffect(g.anchor, direction)
			handled = true
		}

		if (!handled) {
			if (isFirstCreate && stepNo == 0) {
				showSceneWithNext(null, Color.BLACK, null)
			} else {
				applyEffect(step.anchor, direction)
			}
		}
		saveProgress()
	}

	/**
	 * Scene numbers start at 1, so a lower number is raised to 1 before loading.
	 */
	private fun loadFirstScene() {
		if (currentSceneNo < 1) currentSceneNo = 1
		val scene = loadScene(currentSceneNo) ?: throw NoNextSceneException()
		currentScene = scene
		stepCount = scene.runs.size
		releaseOverlays(false)
		showCurrentStep(PageDirection.CURRENT)
	}

	private fun advanceOverlay() {
		++pendingSceneNo
		releaseOverlays(false)
		showStepFromScene(PageDirection.FORWARD)
	}

	/**
	 * The outgoing scene's colour, step and rendered bitmap are taken before currentSceneNo
	 * changes, so showSceneWithNext can blend from the old view into the new scene. A failed load
	 * throws after the increment, and moveToDirection puts the number back.
	 */
	private fun advanceScene() {
		val scene = currentScene ?: return
		val nextColor = scene.color
		val nextStep = scene.getRun(stepNo)
		val snapshot = captureBitmap()
		++currentSceneNo
		val next = loadScene(currentSceneNo) ?: throw NoNextSceneException()
		currentScene = next
		pendingSceneNo = -1
		stepNo = 0
		stepCount = next.runs.size
		releaseOverlays(false)
		showSceneWithNext(nextStep, nextColor, snapshot)
		saveProgress()
	}

	/**
	 * Tries the next overlay, then the next step, then the next scene, else the end screen. With
	 * two overlays, pendingSceneNo -1 and 0 step through overlays; at 1 the check 2 < 2 fails and
	 * the step advances. A missing factory counts as one scene.
	 */
	private fun advance() {
		val scene = currentScene ?: throw NoNextSceneException()
		val step = scene.getRun(stepNo)
		val totalScenes = getViewer()?.dataFactory?.sceneCount ?: 1
		if (pendingSceneNo + 1 < step.glyphIndices.size) {
			advanceOverlay()
		} else if (stepNo + 1 < stepCount) {
			advanceStep()
		} else if (currentSceneNo + 1 <= totalScenes) {
			advanceScene()
		} else {
			setBusy(false)
			stepNo = stepCount - 1
			openEndScreen()
		}
	}

	private fun advanceStep() {
		val scene = currentScene ?: return
		val from = scene.getRun(stepNo)
		++stepNo
		pendingSceneNo = -1
		releaseOverlays(false)
		transitionToStep(from, PageDirection.FORWARD)
	}

	/**
	 * The overlay's position is the parent step's lineNumber and lineStart plus the glyph's
	 * advance and height, so a step at x 100 with advance 20 places the image at x 120.
	 */
	private fun drawOverlay(scene: Page, parent: Line, glyph: Glyph, index: Int) {
		// The overlay key combines the scene's sceneNo and the overlay index, so every overlay
		// is cached apart from the page image.
		val cacheKey = scene.sceneNo.toString() + ":overlay:" + index
		var bitmap = imageCache.get(cacheKey)
		if (bitmap == null)
			bitmap = imageCache.add(cacheKey, scene.renderGlyph(index))
		val imageX = parent.lineNumber + glyph.advance
		val imageY = parent.lineStart + glyph.height
		sceneRenderer?.setEffectImage(scene.sceneNo, index, bitmap, scene.color, imageX, imageY, sceneScale)
		transitionView?.requestRender()
		// Each get or add on the pool is paired with a release once the renderer has been given
		// the bitmap.
		imageCache.release(bitmap)
	}

	private fun retreatOverlay() {
		--pendingSceneNo
		releaseOverlays(false)
		showStepFromScene(PageDirection.BACKWARD)
	}

	/**
	 * Lands on the previous scene's last step and last overlay with no blend; if that step has no
	 * overlays, pendingSceneNo becomes -1 and only the page is drawn.
	 */
	private fun retreatScene() {
		--currentSceneNo
		val prev = loadScene(currentSceneNo) ?: throw NoNextSceneException()
		currentScene = prev
		stepCount = prev.runs.size
		stepNo = stepCount - 1
		pendingSceneNo = prev.getRun(stepNo).glyphIndices.size - 1
		releaseOverlays(false)
		showCurrentStep(PageDirection.BACKWARD)
		saveProgress()
	}

	/**
	 * With pendingSceneNo 2 the overlay drops to 1; at 0 the check hits -1 and the step is shown
	 * without an overlay; at -1 it falls through to the previous step, then the previous scene. On
	 * scene 1, step 0 only the busy flag is cleared.
	 */
	private fun retreat() {
		if (pendingSceneNo - 1 > -1) {
			retreatOverlay()
		} else if (pendingSceneNo - 1 == -1) {
			reshowCurrentStep(PageDirection.BACKWARD)
		} else if (stepNo - 1 >= 0) {
			retreatStep()
		} else if (currentSceneNo - 1 >= 1) {
			retreatScene()
		} else {
			setBusy(false)
		}
	}

	/**
	 * The previous step's last overlay is made pending so the scroll's done handler shows it.
	 */
	private fun retreatStep() {
		val scene = currentScene ?: return
		val to = scene.getRun(stepNo)
		val from = scene.getRun(stepNo - 1)
		--stepNo
		pendingSceneNo = from.glyphIndices.size - 1
		releaseOverlays(false)
		transitionToStep(to, PageDirection.BACKWARD)
	}

	/**
	 * The page image is cached per scene number and placed at the step's lineNumber and lineStart.
	 */
	private fun drawNormalScene(scene: Page, step: Line) {
		val cacheKey = scene.sceneNo.toString() + ":normal"
		var bitmap = imageCache.get(cacheKey)
		if (bitmap == null)
			bitmap = imageCache.add(cacheKey, scene.renderPage())
		sceneRenderer?.setImage(scene.sceneNo, bitmap, scene.color, step.lineNumber, step.lineStart, sceneScale)
		transitionView?.requestRender()
		imageCache.release(bitmap)
	}

	/**
	 * During auto-play the page is finished so the controller keeps the timing; otherwise a
	 * forward move is posted through handler after spacing milliseconds, since the TimerTask runs
	 * on the timer's own thread.
	 */
	private fun scheduleEffectDelay(effect: Anchor) {
		if (isAutoPlayRunning()) {
			finishPage()
		} else {
			Timer().schedule(object : TimerTask() {
				override fun run() {
					handler.post { moveToDirection(PageDirection.FORWARD) }
				}
			}, effect.spacing.toLong())
		}
	}

	/**
	 * Returns null when the viewer, its factory or the requested scene is absent.
	 */
	private fun loadScene(sceneNo: Int): Page? {
		var contentId: String? = null
		var scene: Page? = null
		val factory = getViewer()?.dataFactory
		if (factory != null) {
			contentId = getViewer()?.uniqueId
			scene = factory.getScene(sceneNo)
		}
		return scene
	}

	// ── Scene transitions ───────────────────────────────────

	private interface OnSceneDoneListener {
		fun onDone()
	}

	/**
	 * Input stays locked until the renderer reports the scroll done; onSceneTransitionDone unlocks
	 * it before the listener runs, so the listener may start another transition.
	 */
	private fun startSceneTransition(from: Line, to: Line, duration: Int, listener: OnSceneDoneListener) {
		sceneRenderer?.startScroll(
				from.lineNumber.toFloat(), from.lineStart.toFloat(),
				to.lineNumber.toFloat(), to.lineStart.toFloat(),
				duration
		) { renderer -> onSceneTransitionDone(listener, renderer) }
		transitionView?.lockInput()
	}

	private fun onSceneTransitionDone(listener: OnSceneDoneListener, renderer: TransitionRenderer) {
		transitionView?.unlockInput()
		listener.onDone()
	}

	/**
	 * Can be null, and then the outgoing side of a blend becomes a solid colour page.
	 */
	private fun captureBitmap(): Bitmap? {
		return sceneRenderer?.imageLayer?.bitmap
	}

	private interface OnTransitionDoneListener {
		fun onDone()
	}

	/**
	 * The outgoing side is the captured bitmap placed at the outgoing step's offset, or a
	 * page-sized fill of currentColor when either is missing. Both sides are composed unscaled,
	 * and sceneScale goes to the renderer instead.
	 */
	@Throws(MissingDataException::class)
	private fun runTransition(sceneId: Int, nextStep: Line, nextColor: Int, nextBitmap: Bitmap, currentStep: Line?, currentColor: Int, currentBitmap: Bitmap?, shape: ShapeConfig, listener: OnTransitionDoneListener) {
		// Both sides are composed from the step, colour and bitmap arguments on every call and
		// stored under fixed keys.
		val fromComposed = when {
			currentStep != null && currentBitmap != null ->
				composeScaledBitmap(currentBitmap, currentStep.lineNumber, currentStep.lineStart, currentColor, false)
			else -> {
				val factory = getViewer()?.dataFactory ?: throw MissingDataException()
				val bitmap = Bitmap.createBitmap(factory.width, factory.height, Bitmap.Config.RGB_565)
				Canvas(bitmap).drawColor(currentColor, PorterDuff.Mode.SRC)
				overlayLayout?.setBackgroundColor(currentColor)
				bitmap
			}
		}
		val fromBitmap = imageCache.add("transition:from", fromComposed)

		val toComposed = composeScaledBitmap(nextBitmap, nextStep.lineNumber, nextStep.lineStart, nextColor, false)
		val toBitmap = imageCache.add("transition:to", toComposed)

		sceneRenderer?.startBlend(fromBitmap, sceneId, toBitmap, nextColor, sceneScale, shape) { r -> onTransitionDone(listener, r) }
		transitionView?.lockInput()
		imageCache.release(fromBitmap)
		imageCache.release(toBitmap)
	}

	/**
	 * The arguments describe the outgoing view; a null step and bitmap with black, as on a fresh
	 * start, blend in from a black page. After the blend the page is drawn and its first step's
	 * anchor runs.
	 */
	private fun showSceneWithNext(currentStep: Line?, color: Int, bitmap: Bitmap?) {
		val scene = currentScene ?: return
		val nextStep = scene.getRun(stepNo)
		val cacheKey = scene.sceneNo.toString() + ":normal"
		var newBitmap = imageCache.get(cacheKey)
		if (newBitmap == null)
			newBitmap = imageCache.add(cacheKey, scene.renderPage())

		// Without a transition type, or during a gesture, the scene is drawn at once with no
		// transition.
		if (scene.transitionType != 0 && !isGestureActive()) {
			val factory = getViewer()?.dataFactory ?: throw MissingDataException()
			val shape = ShapeConfig(scene, 0, sceneScale, factory.width, factory.height)
			runTransition(scene.sceneNo, nextStep, scene.color, newBitmap, currentStep, color, bitmap, shape, object : OnTransitionDoneListener {
				override fun onDone() {
					drawNormalScene(scene, nextStep)
					applyEffect(nextStep.anchor, PageDirection.FORWARD)
				}
			})
		} else {
			drawNormalScene(scene, nextStep)
			applyEffect(nextStep.anchor, PageDirection.FORWARD)
		}
		imageCache.release(newBitmap)
	}

	private fun onTransitionDone(listener: OnTransitionDoneListener, renderer: TransitionRenderer) {
		transitionView?.unlockInput()
		listener.onDone()
	}

	// ── Effect handling ───────────────────────────────────────

	private fun postToggleChrome(hide: Boolean, animate: Boolean) {
		// The chrome slide is posted with the viewer's no-delay value; loading changes hide the
		// bar and progress visibility shows it.
		handler.postDelayed({ slideBottomBar(hide, animate) }, Viewer.getNoDelay().toLong())
	}

	private fun stopEffects() {
		// The blackout path starts the renderer effect and locks input; endEffects resets the
		// renderer and unlocks.
		sceneRenderer?.startVibration()
		transitionView?.lockInput()
	}

	/**
	 * effect.x holds the flags and effect.y the length in milliseconds. With vibration off in
	 * preferences the vibrate bit is cleared, so 3 becomes 1 (blackout only) and 2 becomes 0,
	 * which skips the timer and goes straight on.
	 */
	private fun applyStepEffect(effect: Anchor) {
		var effectType = effect.x

		if (getViewer()?.let { AppPrefs.isVibrationEnabled(it) } != true) {
			effectType = effectType and flagVibrate.inv()
		}

		if (effectType == noEffectFlag) {
			runEffectOrFinish(effect)
			return
		}

		if (effectType == flagBlackout || effectType == flagBlackoutAndVibrate) {
			stopEffects()
		}

		if (effectType == flagVibrate || effectType == flagBlackoutAndVibrate) {
			val vibrator = getViewer()?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
			if (vibrator != null) {
				// The vibration is started long and is cancelled by the timer below after effect.y
				// milliseconds.
				val duration = 100000L
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
				} else {
					vibrator.vibrate(duration)
				}
			}
		}

		// The effect (and any vibration) ends after the effect's duration
		Timer().schedule(object : TimerTask() {
			override fun run() {
				// Runs on handler: it stops any vibration and ends the blackout, then continues
				// with the spacing delay or finishes the page.
				handler.post {
					val vib = getViewer()?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
					vib?.cancel()
					endEffects()
					runEffectOrFinish(effect)
				}
			}
		}, effect.y.toLong())
	}

	private fun endEffects() {
		sceneRenderer?.reset()
		transitionView?.unlockInput()
		transitionView?.requestRender()
	}

	/**
	 * Slides the content area by the bar's height, up to hide and down to show. When the animation
	 * ends it is cleared and the bottom margin is changed instead, with bottomMarginBase keeping
	 * the change from being applied twice.
	 */
	private fun slideBottomBar(hide: Boolean, animate: Boolean) {
		if (activity == null)
			return
		val rootLayout = getViewer()?.findViewById<View>(ViewerIds.contentArea)
		if (rootLayout == null) return

		rootLayout.requestLayout()
		val dashboard = getViewer()?.findViewById<View>(ViewerIds.BOTTOM_BAR)
		val offset = dashboard?.height ?: 0
		val slideOffset = (if (hide) -offset else offset).toFloat()

		val slide = TranslateAnimation(0f, 0f, 0f, slideOffset)
		slide.duration = (if (animate) Viewer.getAnimationDuration() else 0).toLong()
		slide.fillAfter = true
		val d = dashboard
		slide.setAnimationListener(object : AnimationEndListener() {
			override fun onAnimationEnd(animation: Animation) {
				rootLayout.clearAnimation()
				val params = rootLayout.layoutParams as RelativeLayout.LayoutParams
				if (hide && params.bottomMargin == bottomMarginBase) {
					params.bottomMargin += d?.height ?: 0
				} else if (!hide && params.bottomMargin > bottomMarginBase) {
					params.bottomMargin -= d?.height ?: 0
				}
				rootLayout.layoutParams = params
			}
		})
		rootLayout.startAnimation(slide)
	}

	/**
	 * Closes a move: clears busy and lets a waiting auto-play continue.
	 */
	private fun finishPage() {
		if (getViewer() == null || getViewer()!!.isFinishing) return
		setBusy(false)
		if (autoPlayController != null) (autoPlayController as AutoPlayController).resumeIfWaiting()
	}

	private fun runEffectOrFinish(effect: Anchor) {
		if (effect.hasSpacing) scheduleEffectDelay(effect)
		else finishPage()
	}

	// ── Lifecycle and setup ─────────────────────────────────

	override fun onCreate(bundle: Bundle?) {
		// Runs before super.onCreate so scale and sizes are set before any drawing. In portrait it
		// uses display width over page width, in landscape display width over page height: a 1080
		// display and a 720 page give 1.5, and scaled sizes are rounded with +0.5.
		val factory = getViewer()?.dataFactory
		if (factory != null && factory.isFitToScreen) {
			val point = Point()
			getViewer()?.windowManager?.defaultDisplay?.getSize(point)
			val orientation = resources.configuration.orientation
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				sceneScale = point.x.toFloat() / factory.width
			} else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				sceneScale = point.x.toFloat() / factory.height
			}
			scaledWidth = (factory.width * sceneScale + 0.5).toInt()
			scaledHeight = (factory.height * sceneScale + 0.5).toInt()
			// True only on a fresh start with no saved state and only for fit-to-screen content;
			// cleared once super.onCreate returns.
			isFirstCreate = bundle == null
		}
		super.onCreate(bundle)
		isFirstCreate = false
		isPanning = false
		val params = getViewer()?.findViewById<View>(ViewerIds.contentArea)?.layoutParams as? RelativeLayout.LayoutParams
		bottomMarginBase = params?.bottomMargin ?: 0
	}

	/**
	 * Centres the content frame, sizes the renderer to the page and adds its surface. If the
	 * content margin holds the bar height it is taken off, and then the current scene is shown.
	 */
	override fun initializeViews() {
		val layout = getViewer()?.findViewById<FrameLayout>(ViewerIds.CONTENT_FRAME)
		if (layout != null) {
			val frameParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
			frameParams.addRule(RelativeLayout.CENTER_IN_PARENT)
			layout.layoutParams = frameParams
		}
		overlayLayout = layout
		sceneRenderer = TransitionRenderer()
		val factory = getViewer()?.dataFactory
		if (factory != null) {
			sceneRenderer?.setPageSize(factory.width, factory.height)
		}
		val view = TransitionView(getViewer(), sceneRenderer, glVersion)
		view.surfaceView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		transitionView = view
		overlayLayout?.addView(transitionView?.surfaceView)

		val dashboard = getViewer()?.findViewById<View>(ViewerIds.BOTTOM_BAR) ?: return
		val content = getViewer()?.findViewById<View>(ViewerIds.contentArea) ?: return
		val params = content.layoutParams as? RelativeLayout.LayoutParams
		if (params != null && params.bottomMargin >= dashboard.height) {
			params.bottomMargin -= dashboard.height
			content.layoutParams = params
		}
		moveToDirection(PageDirection.CURRENT)
	}

	/**
	 * Busy stays set until finishPage, the end of the content or a failed load clears it. The
	 * position is saved first so a failed load can be undone.
	 */
	override fun moveToDirection(pageDirection: PageDirection) {
		if (getViewer()?.isFinishing != false) return
		setBusy(true)
		getViewer()?.setVisible(true)
		val sceneNo = currentSceneNo
		val stepNo = this.stepNo
		val overlayNo = pendingSceneNo
		try {
			if (pageDirection == PageDirection.CURRENT) {
				loadFirstScene()
			} else if (pageDirection == PageDirection.FORWARD) {
				advance()
			} else if (pageDirection == PageDirection.BACKWARD) {
				retreat()
			}
			if (isActionBarShowing()) {
				getViewer()?.hideActionBar(true)
			}
		} catch (e: NoNextSceneException) {
			// The scene is not available yet: request it and restore the previous position
			setBusy(false)
			// currentSceneNo is the number that failed to load here, because the scene moves
			// change it before loading.
			val list = ArrayList<Int>()
			list.add(currentSceneNo)
			startStreaming(pageDirection, list)
			this.stepNo = stepNo
			currentSceneNo = sceneNo
			pendingSceneNo = overlayNo
			currentScene = loadScene(currentSceneNo)
		}
	}

	override fun onPause() {
		super.onPause()
		transitionView?.onPause()
	}

	override fun onResume() {
		super.onResume()
		transitionView?.onResume()
	}

	override fun decodePageBitmap(sceneData: Page): Bitmap {
		return sceneData.renderPage()
	}

	override fun getSeekBarListener(): SeekBar.OnSeekBarChangeListener {
		return object : SeekBar.OnSeekBarChangeListener {
			/**
			 * Progress is 0-based and scenes 1-based; while dragging only the indicator changes.
			 */
			override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
				currentSceneNo = progress + 1
				updatePageIndicator()
			}

			override fun onStopTrackingTouch(seekBar: SeekBar) {
				// On release the chosen scene opens at step 0 with no overlay.
				stepNo = 0
				pendingSceneNo = -1
				moveToDirection(PageDirection.CURRENT)
			}

			override fun onStartTrackingTouch(seekBar: SeekBar) {}
		}
	}

	override fun requestTicket(callback: CaptureCallback) {
		setCaptureCallback(callback)
	}

	fun setCaptureCallback(callback: CaptureCallback) {
		transitionView?.setCaptureCallback(callback)
	}

	// ── Touch / scroll handling ─────────────────────────────

	override fun handleTouch(event: MotionEvent?): Boolean {
		return gestureDispatcher?.onTouchEvent(event) ?: false
	}

	/**
	 * Works only outside double-page mode, with no pending swipe and no stroke timer. Example: a
	 * scroll unit of 8 gives a threshold of 80; 70 carried plus 25 makes 95, so one step turns and
	 * 15 is kept.
	 */
	override fun onRotateTurn(direction: SwipeDirection, position: PointF, distance: Float) {
		super.onRotateTurn(direction, position, distance)
		if (!isDoublePageMode() && getPendingSwipe() == null && autoTurnTimer == null) {
			if (scrollThreshold == 0) {
				scrollThreshold = ScreenUtils.getScrollUnit(getViewer()) * 10
			}
			val total = accumulatedScroll + distance
			accumulatedScroll = total
			// Turn one step each time the accumulated scroll passes the threshold
			if (total > scrollThreshold) {
				accumulatedScroll = total - scrollThreshold
				if (direction == SwipeDirection.FORWARD) {
					moveToDirection(PageDirection.FORWARD)
				} else {
					moveToDirection(PageDirection.BACKWARD)
				}
			}
		}
	}

	/**
	 * Ignored during auto-play; the renderer pauses and follows the offset until onGestureReset
	 * unpauses it.
	 */
	override fun onPinchMove(x: Float, y: Float) {
		if (isAutoPlayRunning()) return
		super.onPinchMove(x, y)
		sceneRenderer?.setPaused(true)
		sceneRenderer?.setOffset(x, y)
		transitionView?.requestRender()
	}

	override fun onScrollMove(x: Float, y: Float) {
		super.onScrollMove(x, y)
		sceneRenderer?.setOffset(x, y)
		transitionView?.requestRender()
	}

	override fun onGestureReset() {
		super.onGestureReset()
		sceneRenderer?.setPaused(false)
		transitionView?.requestRender()
	}

	override fun onProgressVisibilityChanged(animate: Boolean) {
		super.onProgressVisibilityChanged(animate)
		postToggleChrome(false, animate)
	}

	override fun onLoadingChanged(animate: Boolean) {
		super.onLoadingChanged(animate)
		postToggleChrome(true, animate)
	}

	/**
	 * The first stroke starts a 300 ms window that then posts startPageSwipe.
	 */
	override fun onStrokeBegin(newDirection: SwipeDirection, point: PointF) {
		super.onStrokeBegin(newDirection, point)
		val timer = autoTurnTimer
		if (timer != null) {
			// A second tap within the delay cancels the pending direction change
			timer.cancel()
			autoTurnTimer = null
		} else {
			val newTimer = Timer()
			autoTurnTimer = newTimer
			newTimer.schedule(object : TimerTask() {
				override fun run() {
					autoTurnTimer = null
					handler.post { startPageSwipe(newDirection) }
				}
			}, 300L)
		}
		accumulatedScroll = 0f
	}

	override fun onStrokeUpdate(direction: SwipeDirection, centerPoint: PointF) {
		super.onStrokeUpdate(direction, centerPoint)
		startPageSwipe(direction)
		if (isPanning && isAutoPlayRunning()) {
			autoPlayController?.pause()
		}
		accumulatedScroll = 0f
	}

	/**
	 * Ending a multi-touch clears pending state, lets auto-play resume and drops any stroke timer.
	 */
	override fun onMultiTouchEnd() {
		super.onMultiTouchEnd()
		clearPendingState()
		autoPlayController?.resumeFromSuspend(true)
		autoTurnTimer?.cancel()
		autoTurnTimer = null
	}

	override fun onRotateStart(center: PointF?, scale: Float) {
		super.onRotateStart(center, scale)
	}

	override fun onRotateMove(center: PointF?, scale: Float) {
		super.onRotateMove(center, scale)
	}

	override fun onGestureEnd() {
		super.onGestureEnd()
	}

	override fun onDown(event: MotionEvent): Boolean {
		return false
	}

	override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
		hideOverlays()

		// Only mostly horizontal flings turn: vx 1200 and vy 300 give 0.25. A positive vx moves
		// forward; vx 0 gives an infinite or NaN ratio, which fails the check.
		if (!isAutoPlayRunning() && !isDoublePageMode() && !isBusy() && abs(velocityY / velocityX) < 1f) {
			moveToDirection(if (velocityX > 0) PageDirection.FORWARD else PageDirection.BACKWARD)
			return true
		}
		return false
	}

	override fun onLongPress(event: MotionEvent) {}

	override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
		// Consumes the scroll for multi-touch, for auto-play while isPanning is false, and in
		// double-page mode.
		if (e2.pointerCount > 1 || !isPanning && isAutoPlayRunning() || isDoublePageMode()) {
			return true
		}
		return false
	}

	override fun onShowPress(event: MotionEvent) {}

	override fun onSingleTapUp(e: MotionEvent): Boolean {
		hideOverlays()
		if (!isDoublePageMode() && !isBusy()) {
			val view = getViewer()?.findViewById<View>(ViewerIds.viewerRoot)
			val x = e.x
			val width = view?.width ?: 0
			// Left third, middle third (menu) and right third of the screen
			if (x < width / 3) {
				if (!isAutoPlayRunning()) {
					moveToDirection(PageDirection.FORWARD)
				}
			} else if (x < width * 2 / 3) {
				getViewer()?.toggleActionBar(true)
			} else if (!isAutoPlayRunning()) {
				if (getDisplayMode() == 1) {
					moveToDirection(PageDirection.BACKWARD)
				} else {
					moveToDirection(PageDirection.FORWARD)
				}
			}
			return true
		}
		return false
	}

	companion object {
		/**
		 * Creates the viewer with no arguments.
		 */
		fun newInstance(): ComaSceneViewer {
			return ComaSceneViewer()
		}
	}

}
