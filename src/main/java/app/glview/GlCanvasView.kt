package app.glview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.opengl.GLSurfaceView
import app.config.LoadOptions
import app.render.PixelReader
import app.render.RendererFactory
import app.render.Sprite
import app.render.SpriteUploader
import app.render.TexturePair
import app.request.CaptureCallback
import app.request.EsVersion
import app.scene.VerticalViewer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

internal class GlCanvasView(
        context: Context,
        glModel: VerticalViewer,
        val isWebToon: Boolean,
        supportEsVersion: EsVersion
) {

    val glView = GLSurfaceView(context)
    val model = glModel

    private val resources = LinkedHashMap<Int, Sprite>()
    private val frameResources = TexturePair()
    private val secondaryResources = LinkedHashMap<Int, Sprite>()  // Resources for loupe animation
    private val resourcePool: ResourcePool

    // State flags
    private var pendingCallback: CaptureCallback? = null
    @Volatile
    private var capturePending = false

    val isContinuous: Boolean
        get() = glView.renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY

    init {
        // Initialize renderer and set it to the GLSurfaceView
        val renderer = RendererFactory.createRenderer(supportEsVersion, glView)
        val renderWrapper = SpriteUploader(renderer)
        glView.apply {
            setRenderer(FrameRenderer(renderWrapper))  // Custom internal renderer
            renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        }
        resourcePool = ResourcePool(renderWrapper)
    }

    /**
     * Releases resources held by the view.
     */
    fun release() {
        // The GL thread is paused first so no frame is drawn while the maps below are emptied.
        glView.onPause()
        releaseFrameResources(frameResources)
        secondaryResources.clear()
        resources.clear()
        resourcePool.clear()
    }

    fun resume() {
        glView.onResume()
    }

    /**
     * Enqueues a request to capture the current rendered frame.
     *
     * @param callback Callback to receive the capture bitmap.
     */
    fun requestCapture(callback: CaptureCallback) {
        // The flag is set before the render request so the next onDrawFrame picks it up.
        synchronized(this) {
            this.pendingCallback = callback
            capturePending = true
        }
        requestRender2()
    }

    /**
     * Starts continuous rendering mode
     */
    fun startContinuousRender() {
        if (!isContinuous) {
            glView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
    }

    /**
     * Stops continuous rendering mode
     */
    fun stopContinuousRender() {
        if (glView.renderMode != GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            glView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        }
    }

    /**
     * Internal renderer that handles GL operations and frame synchronization.
     */
    private inner class FrameRenderer(
            private val renderer: SpriteUploader
    ) : GLSurfaceView.Renderer {

        /**
         * Kept from the last surface change and used as the capture size.
         */
        var viewWidth: Int = 0
            private set
        var viewHeight: Int = 0
            private set

        // Texture loading options (RGB_565)
        private val textureOptions = LoadOptions().apply {
            // Matches the RGB_565 config of the intermediate bitmap in uploadBitmap.
            pixelFormat = LoadOptions.PixelFormat.RGB565
        }

        /**
         * Uploads the frame's bitmap to the GPU.
         *
         * Handles bitmap resizing, overlay drawing, and creating the backing buffer.
         */
        private fun uploadBitmap(spriteWrapper: Sprite, frame: VerticalViewer.Frame) {
            if (!frame.isReady()) return

            // A ready frame is expected to hold a bitmap; a null here throws.
            val source = frame.getBitmap()!!
            var sc = 1f

            // We use an intermediate Canvas to handle overlays and potential resizing
            // to ensure the texture fits hardware constraints.
            var w = renderer.getTextureSize(source.width)
            var h = renderer.getTextureSize(source.height)

            // For WebToon, the texture height does not exceed the bitmap height
            if (isWebToon && h > source.height) {
                h = source.height
            }

            var actual: Bitmap
            // On OutOfMemoryError, halve both sides and the scale. With 2048x2048 the tries are
            // 2048 (sc 1), 1024 (0.5) and 512 (0.25); a failure at 0.25 is rethrown, so there are
            // at most three attempts.
            do {
                try {
                    actual = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
                    break
                } catch (e: OutOfMemoryError) {
                    if (sc <= 0.25f) throw e
                    w /= 2
                    h /= 2
                    sc /= 2f
                }
            } while (true)

            val canvas = Canvas(actual)

            // Draw background (overlay bitmap, or white fill for WebToon and black fill otherwise)
            if (frame.isOverlay()) {
                val secondBitmap = frame.getSecondBitmap()
                val matrix = Matrix()
                matrix.setTranslate(frame.getCustomX(), frame.getCustomY())
                if (secondBitmap != null) {
                    canvas.drawBitmap(secondBitmap, matrix, null)
                }
            } else {
                canvas.drawRGB(
                        if (isWebToon) 255 else 0,
                        if (isWebToon) 255 else 0,
                        if (isWebToon) 255 else 0
                )
            }

            // Draw main content scaled
            val mat = Matrix()
            // The same factor as the shrink, so the source still fills the reduced bitmap. sc is
            // passed on to loadBitmap.
            mat.postScale(sc, sc)
            canvas.drawBitmap(source, mat, null)

            renderer.loadBitmap(spriteWrapper, source, actual, sc)

            // Recycle intermediate bitmap to save RAM.
            frame.releaseBitmaps()
            actual.recycle()
        }

        private fun drawFrame(gl: GL10?) {
            renderer.clear(0.0f, 0.0f, 0.0f, 1.0f)

            model.getFrames().forEach {
                // The sync pass gives every model frame a sprite before drawing, so this lookup
                // does not miss.
                val resource = resources[it.getOrder()]!!
                if (resource.hasTexture()) {
                    renderer.drawSprite(gl, resource, it)
                }
            }

            val loupeRenderer = model.loupe

            // Draw special transition animation if active
            if (!loupeRenderer.isLocked()) return

            renderer.drawNode(gl, frameResources, loupeRenderer)
        }

        /**
         * Synchronizes GLES objects (buffers and textures) with Model objects.
         *
         * Optimized to A. skip unchanged frames, B. reuse buffers
         */
        private fun syncResources() {
            val frames = model.getFrames()

            // Identify inactive resources to release
            val dead = HashSet(resources.keys)
            var modified = false
            frames.forEach { frame ->
                val spriteWrapper = if (resources.containsKey(frame.getOrder())) {
                    resources[frame.getOrder()]!!.apply {
                        dead.remove(frame.getOrder()) // Mark as active
                    }
                } else {
                    resourcePool.get().also {
                        resources[frame.getOrder()] = it
                    }
                }

                // Modified unless the sprite already holds this frame's texture
                if (!spriteWrapper.hasTexture() || spriteWrapper.rawHandle != frame.getOrder()) {
                    modified = true
                }
            }

            // If there's no change found and the loupe is not visible, exit early
            if (!modified && !model.loupe.isLocked()) return

            // Remove resources that are no longer in the model
            dead.forEach {
                // The key came from resources, so the removal is never null. The sprite is
                // recycled before it goes back to the pool.
                resources.remove(it)!!.let {
                    renderer.recycleSprite(it)
                    resourcePool.release(it)
                }
            }

            // Update or create GPU-side objects
            frames.forEach { frame ->
                val spriteWrapper = resources[frame.getOrder()]!!
                if (spriteWrapper.rawHandle == frame.getOrder()) return@forEach  // Already synced

                // rawHandle stays unchanged, so the frame is tried again on the next sync once
                // loading has been requested.
                if (!frame.isReady()) {
                    model.requestFrame(frame)
                    return@forEach
                }

                uploadBitmap(spriteWrapper, frame)
                renderer.uploadVertices(spriteWrapper, frame.buildVertexes())

                val uvCoords = frame.buildTexCoords(
                        spriteWrapper.textureWidth,
                        spriteWrapper.textureHeight,
                        spriteWrapper.scale
                )

                renderer.replaceTexCoords(spriteWrapper, uvCoords)
                renderer.uploadIndices(spriteWrapper, frame.getIndices())

                // Set last, so an exception mid-upload leaves the sprite marked unsynced.
                spriteWrapper.rawHandle = frame.getOrder()
            }

            val loupeRenderer = model.loupe

            if (!loupeRenderer.isLocked()) return

            // Prepare geometry for transition animation
            val tr = frameResources
            // Front and back geometry is uploaded only while the pair is not ready.
            if (!tr.isReady) {
                val front = tr.front
                val back = tr.back
                renderer.uploadVertices(front, loupeRenderer.getInnerVertexes())
                renderer.uploadIndices(front, loupeRenderer.getIndices())
                renderer.uploadVertices(back, loupeRenderer.getOuterVertexes())
                renderer.uploadIndices(back, loupeRenderer.getOuterIndices())
            }

            val los = ArrayList<Sprite>()
            val deadLoupeFrames = HashSet(secondaryResources.keys)
            loupeRenderer.getChildren().forEach {
                // Any other frame type throws ClassCastException.
                val loupeFrameRenderer = it as VerticalViewer.LoupeRenderer.LoupeFrameRenderer
                val lof = loupeFrameRenderer.getFrame()
                val loRes = if (secondaryResources.containsKey(lof.getOrder())) {
                    secondaryResources[lof.getOrder()]!!.apply {
                        deadLoupeFrames.remove(lof.getOrder())
                    }
                } else {
                    resourcePool.get().also {
                        secondaryResources[lof.getOrder()] = it
                    }
                }

                // A loupe frame with no main sprite keeps an empty pooled sprite, which is still
                // added to the list.
                if (resources.containsKey(lof.getOrder())) {
                    val lResWrapper = resources[lof.getOrder()]!!
                    // A different handle means relinking plus full geometry. The same handle means
                    // only the texture coordinates are refreshed.
                    if (loRes.rawHandle != lResWrapper.rawHandle) {
                        if (lResWrapper.hasTexture()) {
                            loRes.linkFrom(lResWrapper)
                            renderer.uploadVertices(loRes, loupeFrameRenderer.getImageVertexes())

                            val uvCoords = loupeFrameRenderer.getTexCoords(
                                    loRes.textureWidth,
                                    loRes.textureHeight,
                                    loRes.scale
                            )

                            renderer.replaceTexCoords(loRes, uvCoords)
                            renderer.uploadIndices(loRes, loupeFrameRenderer.getIndices())
                        }
                    } else {
                        if (loRes.hasTexture()) {
                            val uvCoords = loupeFrameRenderer.getTexCoords(
                                    loRes.textureWidth,
                                    loRes.textureHeight,
                                    loRes.scale
                            )

                            renderer.uploadTexCoords(loRes, uvCoords, false)
                        }
                    }
                }

                los.add(loRes)
            }

            // Release unused loupe frames
            deadLoupeFrames.forEach {
                secondaryResources.remove(it)!!.let {
                    renderer.recycleSprite(it)
                    resourcePool.release(it)
                }
            }

            // The array order follows loupeRenderer.frames.
            tr.extraSlots = los.toTypedArray()
        }

        override fun onDrawFrame(gl: GL10?) {
            // Sync and draw run under the model's lock, so code that locks the same model cannot
            // change frames mid-frame.
            synchronized(model) {
                model.attachLoupeView(glView)
                syncResources()
                drawFrame(gl)
                model.detachLoupeView(glView)
            }

            // Finalized capture if pending
            if (capturePending && gl != null) {
                handleCapture(gl, viewWidth, viewHeight)
            }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            viewWidth = width
            viewHeight = height
            renderer.resize(gl, width, height)
            model.onSizeChanged(width, height)

            // Sprites are recycled and the pool is emptied, so the next sync allocates new sprites
            // and uploads every frame again.
            resources.values.forEach {
                renderer.recycleSprite(it)
            }
            secondaryResources.values.forEach {
                renderer.recycleSprite(it)
            }
            resources.clear()
            secondaryResources.clear()
            resourcePool.clear()
        }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            renderer.initSurface(gl, config)

            // A new surface starts from empty maps; objects from the previous one are dropped
            // without recycling.
            releaseFrameResources(frameResources)
            secondaryResources.clear()
            resources.clear()
            resourcePool.clear()
        }
    }

    // Helper enum for pooling logic
    private enum class SlotState {
        AVAILABLE,
        IN_USE
    }

    /**
     * Pool of reusable Sprite objects
     */
    class ResourcePool(
            private val renderer: SpriteUploader
    ) {
        private val resources = ArrayList<Sprite>()
        private val states = ArrayList<SlotState>() // Track status linearly

        fun get(): Sprite {
            // Linear scan; the first free slot is reused before any new allocation.
            val o = states.indexOfFirst { it == SlotState.AVAILABLE }

            val res: Sprite
            if (o >= 0) {
                // Update state in place instead of recreating objects
                states[o] = SlotState.IN_USE
                res = resources[o]
            } else {
                // If no available slot, allocate new resources
                res = Sprite()
                states.add(SlotState.IN_USE)
                resources.add(res)
            }

            return res
        }

        fun clear() {
            // Forgets every sprite, in use or not, without recycling any.
            resources.clear()
            states.clear()
        }

        fun release(resourceToRelease: Sprite) {
            // Find index and mark as AVAILABLE instead of removing the object
            val i = resources.indexOfFirst { resourceToRelease == it }

            if (i >= 0) states[i] = SlotState.AVAILABLE
        }
    }

    /**
     * Explicitly triggers the GLThread to issue a new frame render.
     */
    fun requestRender2() {
        glView.requestRender()
    }

    /**
     * Processes a pending capture request.
     * Must be called after the drawing commands for the frame have been issued.
     */
    fun handleCapture(gl: GL10, width: Int, height: Int) {
        // The flag is cleared first, so one request yields one capture.
        val callback = synchronized(this) {
            capturePending = false
            pendingCallback.also { pendingCallback = null }
        }
        val bmp = PixelReader.readPixels(gl, width, height)
        callback?.onCaptured(bmp)
    }
}
