/*
 * Works out a status for every scene of dataFactory: its cached image size, its frame overlays,
 * and whether it is hidden or melted into a neighbour. The constructor builds up to eleven scenes
 * around the initial one on the calling thread and passes copies of all statuses to
 * onInitialStatuses. It then queues the remaining scenes on one worker thread, and each build
 * posts its results back through handler to onUpdate. After shutdown, no further builds or
 * notifications happen.
 */
package app.scene

import android.os.Handler
import app.bitmapfont.DataFactory
import app.config.isSimilar
import app.config.isSolidBorder
import app.touch.HeaderCache
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SceneFrameLoader(
    val dataFactory: DataFactory,
    val contentsManager: HeaderCache,
    private val initialSceneNumber: Int,
    private val listener: FrameLoaderListener?
) {

    /**
     * Both callbacks run on the thread that created the loader and receive copies, not the entries
     * of sceneStatuses.
     */
    interface FrameLoaderListener {
        fun onUpdate(results: Array<SceneStatusUpdateResult>)

        fun onInitialStatuses(frameStatuses: Array<SceneStatus>)
    }

    /**
     * A no-argument Handler binds to the constructing thread's looper, so posted updates return to
     * that thread.
     */
    private val handler = Handler()
    /**
     * One worker thread, so queued scenes build one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Indexed by sceneNumber - 1, and every entry starts as a dummy until its scene data loads.
     */
    private val sceneStatuses: Array<SceneStatus> = Array(dataFactory.sceneCount) { SceneStatus() }

    init {
        val sceneCount = dataFactory.sceneCount
        // The window starts two scenes before the initial one: initial 5 gives scenes 3..13, and
        // initial 1 or 2 starts at scene 1, with lastScene clamped to sceneCount.
        val firstScene = if (initialSceneNumber > 2) initialSceneNumber - 2 else 1
        var lastScene = firstScene + 10
        if (lastScene > sceneCount) {
            lastScene = sceneCount
        }
        // Scenes around the initial one are built synchronously, the rest in the background.
        for (sceneNumber in firstScene..lastScene) {
            buildSceneUpdates(sceneNumber)
        }
        if (listener != null) {
            // The copies keep later field changes made on the worker thread out of the listener's
            // snapshot.
            val statuses = ArrayList<SceneStatus>(sceneStatuses.size)
            for (sceneStatus in sceneStatuses) {
                statuses.add(sceneStatus.copy())
            }
            listener.onInitialStatuses(statuses.toTypedArray())
        }
        // Scenes after the window are queued first, in ascending order, then the scenes before it.
        if (lastScene < sceneCount) {
            val totalScenes = dataFactory.sceneCount
            for (sceneNumber in lastScene + 1..totalScenes) {
                prefetchScene(sceneNumber)
            }
        }
        for (sceneNumber in 1 until firstScene) {
            prefetchScene(sceneNumber)
        }
    }

    fun shutdown() {
        // This also makes executor.isShutdown true, which loadScene and notifyUpdate check in
        // order to drop pending work.
        executor.shutdownNow()
    }

    private fun getSceneStatus(sceneNumber: Int): SceneStatus {
        return sceneStatuses[sceneNumber - 1]
    }

    private fun setSceneStatus(sceneNumber: Int, sceneStatus: SceneStatus) {
        sceneStatuses[sceneNumber - 1] = sceneStatus
    }

    fun prefetchScene(sceneNumber: Int) {
        // Only queues the build; results arrive later through onUpdate if the scene data is found.
        executor.submit(Runnable { loadScene(sceneNumber) })
    }

    private fun loadScene(sceneNumber: Int) {
        if (executor.isShutdown) {
            return
        }
        val results = buildSceneUpdates(sceneNumber)
        if (results.isNotEmpty()) {
            // Checked again because shutdown may be called while the build is running.
            if (executor.isShutdown) {
                return
            }
            // An empty result, meaning getScene returned null, posts nothing.
            handler.post { notifyUpdate(results) }
        }
    }

    private fun notifyUpdate(results: Array<SceneStatusUpdateResult>) {
        // A post queued before shutdown can still run, so it is dropped here.
        if (executor.isShutdown) {
            return
        }
        listener?.onUpdate(results)
    }

    /**
     * Fills in this scene's status and may change a neighbour's, returning copies of every status
     * it changed with this scene last, or an empty array when getScene returns null.
     */
    private fun buildSceneUpdates(sceneNumber: Int): Array<SceneStatusUpdateResult> {
        val results = ArrayList<SceneStatusUpdateResult>()
        val sceneData = dataFactory.getScene(sceneNumber)
        if (sceneData != null) {
            val sceneStatus = getSceneStatus(sceneNumber)
            sceneStatus.isDummy = false
            sceneStatus.isSceneImageSizeCached = true
            sceneStatus.cachedSceneImageWidth = sceneData.pageWidth.toFloat()
            sceneStatus.cachedSceneImageHeight = sceneData.pageHeight.toFloat()
            // Overlays, visibility and melting are only worked out in this mode; otherwise only
            // the image size is cached.
            if (contentsManager.isModeOne()) {
                val overlays = ArrayList<Overlay>()
                sceneData.runs.forEachIndexed { stepIndex, step ->
                    if (step.glyphIndices.isNotEmpty()) {
                        for (imageIndex in step.glyphIndices) {
                            // Frame glyphs follow the page's own glyphs, so the run's index is
                            // offset by pageGlyphCount.
                            val glyph = sceneData.glyphs[sceneData.pageGlyphCount + imageIndex]
                            overlays.add(Overlay(OverlayType.NORMAL, OverlayNormal(imageIndex, glyph.advance, glyph.height, glyph.width, glyph.offsetX)))
                        }
                    } else if (overlays.isNotEmpty() && stepIndex == sceneData.runs.size - 1) {
                        overlays.add(Overlay(OverlayType.NONE))
                    }
                }
                sceneStatus.overlays = overlays.toTypedArray()
                val sceneBitmap = sceneData.renderPage()
                // The first and last scenes are never hidden for having a solid border.
                if (sceneNumber != 1 && sceneNumber != dataFactory.sceneCount && sceneBitmap.isSolidBorder()) {
                    sceneStatus.invisible = true
                }
                // A scene that looks like the previous one is melted into the first non-melted scene before it.
                if (sceneNumber >= 2 && sceneNumber < dataFactory.sceneCount) {
                    var prevNumber = sceneNumber - 1
                    var prevStatus = getSceneStatus(prevNumber)
                    if (!prevStatus.isDummy && !prevStatus.invisible) {
                        val prevSceneData = dataFactory.getScene(prevNumber)
                        if (prevSceneData != null) {
                            val prevSceneBitmap = prevSceneData.renderPage()
                            if (sceneBitmap.isSimilar(prevSceneBitmap)) {
                                sceneStatus.melted = true
                                sceneStatus.invisible = true
                                // Walks back over melted scenes so the OTHER_FRAME entry goes to
                                // the scene that absorbs the chain.
                                while (prevStatus.melted) {
                                    prevNumber--
                                    prevStatus = getSceneStatus(prevNumber)
                                }
                                // The overlays get a new array instead of being changed in place,
                                // so copies already handed out keep their own arrays.
                                val prevOverlays = prevStatus.overlays.toMutableList()
                                prevOverlays.add(Overlay(OverlayType.OTHER_FRAME, sceneNumber))
                                prevStatus.overlays = prevOverlays.toTypedArray()
                                setSceneStatus(prevNumber, prevStatus)
                                results.add(SceneStatusUpdateResult(prevNumber, prevStatus.copy()))
                            }
                        }
                    }
                }
                // A following scene that looks like this one is melted into it and its frame overlays are taken over.
                if (sceneNumber < dataFactory.sceneCount - 2) {
                    val nextNumber = sceneNumber + 1
                    val nextStatus = getSceneStatus(nextNumber)
                    if (!nextStatus.isDummy && !nextStatus.invisible) {
                        val nextSceneData = dataFactory.getScene(nextNumber)
                        if (nextSceneData != null) {
                            val nextSceneBitmap = nextSceneData.renderPage()
                            if (sceneBitmap.isSimilar(nextSceneBitmap)) {
                                nextStatus.melted = true
                                nextStatus.invisible = true
                                setSceneStatus(nextNumber, nextStatus)
                                results.add(SceneStatusUpdateResult(nextNumber, nextStatus.copy()))
                                // Only the next scene's OTHER_FRAME entries are taken over; its
                                // NORMAL and NONE overlays stay with it.
                                val mergedOverlays = sceneStatus.overlays.toMutableList()
                                for (overlay in nextStatus.overlays) {
                                    if (overlay.type == OverlayType.OTHER_FRAME) {
                                        mergedOverlays.add(overlay)
                                    }
                                }
                                sceneStatus.overlays = mergedOverlays.toTypedArray()
                            }
                        }
                    }
                }
            }
            setSceneStatus(sceneNumber, sceneStatus)
            results.add(SceneStatusUpdateResult(sceneNumber, sceneStatus.copy()))
        }
        return results.toTypedArray()
    }
}
