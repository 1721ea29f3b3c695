/*
 * Draws a page image, an effect overlay and, during a blend, an incoming page, as textured layers
 * fed to a MeshRenderer whose two tiles build vertices and clip rectangles from the current image
 * and effect layers. The startScroll, startBlend and startVibration methods each install a new
 * FrameTimer and wrap the current layers in subclasses whose position or geometry reads the shared
 * progress field. The view's frame hooks reach the timer through onStart and onStop, which advance
 * progress from frame times. When a scroll or blend reaches the end, the timer posts a runnable
 * that installs static layers and notifies the listener. Layer changes, start methods and those
 * runnables all synchronize on the renderer instance, and layer bitmaps are acquired from and
 * released to the shared BitmapPool.
 */
package transition;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.config.BitmapPool;
import app.loupe.DefaultLoupeGeometry;
import app.loupe.LoupeGeometry;
import app.mesh.ShapeConfig;
import mesh.TransitionEngine;
import mesh.TransitionFactory;
import app.render.DefaultTransform;
import app.render.FrameTimer;
import app.render.Transform;
import app.render.TransformGroup;

public class TransitionRenderer {
    /**
     * Four indices shared by every plain layer; getIndexCount reports its length, 4, unless a
     * program layer overrides it.
     */
    private static final short[] indices = new short[] { 0, 1, 2, 3 };
    private int width;
    private int height;
    /**
     * Animation position written by the active timer's measureFrame and reset to 0 by each start
     * method; layer getX/getY overrides and engine calls read it on every frame.
     */
    private float progress = 0;
    /**
     * Scroll endpoints: InterpolatedImageLayer moves between them by progress, and the scroll's
     * finishing runnable stores the end values as the static offset.
     */
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private int duration;
    private Interpolator interpolator = new DecelerateInterpolator();
    private TransitionListener listener;
    private BitmapPool bitmapPool = BitmapPool.getInstance();
    private int pageWidth;
    private int pageHeight;
    private ImageLayer imageLayer = null;
    private EffectLayer effectLayer = null;
    private boolean paused = false;
    private MeshRenderer mesh = null;
    private TransitionEngine engine;
    private ImageLayer nextImageLayer = null;
    /**
     * Blend passes requested and completed; BlendTransition replays from progress 0 until
     * loopsDone reaches loopCount.
     */
    private int loopCount;
    private int loopsDone;
    /**
     * Active frame timer; replaced by each start method, by reset and by the finishing runnables.
     */
    private FrameTimer transition = new NoneTransition();

    /**
     * Largest square centred in the view; for 1080x1920 the side is 1080, xOffset 0, yOffset 420,
     * giving Rect(0, 420, 1080, 1500).
     */
    public Rect getSquareBounds() {
        int defaultSize = width < height ? width : height;
        int xOffset = (width - defaultSize) / 2;
        int yOffset = (height - defaultSize) / 2;
        return new Rect(xOffset, yOffset, xOffset + defaultSize, yOffset + defaultSize);
    }

    /**
     * One textured quad: a pooled bitmap, a colour split into 0..1 channels, an integer offset and
     * a scale, with position left to getX/getY in subclasses.
     */
    public abstract class BaseLayer extends DefaultTransform {
        private float alpha = 0;
        private float red = 0;
        private float green = 0;
        private float blue = 0;
        private int color;
        private int offsetX = 0;
        private int offsetY = 0;
        private float scale = 1;
        private Bitmap bitmap = null;
        private int bitmapId = 0;
        private int bitmapWidth;
        private int bitmapHeight;
        private boolean ready = false;
        private boolean flipped = false;
        private boolean reversed = false;

        /**
         * The copy constructor lets a start method change behaviour while keeping the content. A
         * null source leaves the defaults (scale 1, no bitmap). The ready, flipped and reversed
         * flags are not copied and start false. The bitmap reference moves to the new layer
         * without another pool acquire, so ownership of that pool reference moves with it.
         */
        public BaseLayer(BaseLayer layer) {
            super();
            if (layer != null) {
                this.color = layer.color;
                this.alpha = layer.alpha;
                this.red = layer.red;
                this.green = layer.green;
                this.blue = layer.blue;
                this.offsetX = layer.offsetX;
                this.offsetY = layer.offsetY;
                this.scale = layer.scale;
                this.bitmap = layer.bitmap;
                this.bitmapId = layer.bitmapId;
                this.bitmapWidth = layer.bitmapWidth;
                this.bitmapHeight = layer.bitmapHeight;
            }
        }

        /**
         * Clearing the field after release makes a second call a no-op.
         */
        private void releaseBitmap() {
            if (bitmap != null) {
                bitmapPool.release(bitmap);
                bitmap = null;
            }
        }

        /**
         * Releases the previous bitmap before acquiring the new one. Colour is read as ARGB, so
         * 0x80FF0000 gives alpha 128/255 ≈ 0.502, red 1, green 0 and blue 0; the 0xff masks also
         * strip sign extension from the alpha shift.
         */
        protected void setBitmap(int id, Bitmap bitmap, int color, int x, int y, float scale) {
            releaseBitmap();

            bitmapId = id;
            this.bitmap = bitmap;
            if (this.bitmap != null) {
                bitmapPool.acquire(this.bitmap);
            }
            // A null bitmap gives zero size, so getVertices and getTexCoords collapse to a point.
            bitmapWidth = (bitmap != null) ? bitmap.getWidth() : 0;
            bitmapHeight = (bitmap != null) ? bitmap.getHeight() : 0;
            this.color = color;
            this.alpha = ((color >> 24) & 0xff) / 255f;
            this.red = ((color >> 16) & 0xff) / 255f;
            this.green = ((color >> 8) & 0xff) / 255f;
            this.blue = ((color >> 0) & 0xff) / 255f;
            offsetX = x;
            offsetY = y;
            this.scale = scale;
        }

        public abstract float getX();

        public abstract float getY();

        public float getScale() {
            return scale;
        }

        /**
         * Judged by the id, not the bitmap field: a layer set with id 0 reports no bitmap even if
         * one is held.
         */
        public boolean hasBitmap() {
            return bitmapId != 0;
        }

        public boolean isFlipped() {
            return flipped;
        }

        public boolean isReversed() {
            return reversed;
        }

        public boolean isReady() {
            return ready;
        }

        public void markReversed() {
            reversed = true;
        }

        public void markReady() {
            ready = true;
        }

        public boolean isDrawable() {
            return true;
        }

        @Override
        public int getIndexCount() {
            return indices.length;
        }

        @Override
        public float getTranslateX() {
            return getX();
        }

        @Override
        public float getTranslateY() {
            return getY();
        }

        @Override
        public float getScale4() {
            return getScale();
        }

        public void release() {
            releaseBitmap();
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public float getBlue() {
            return blue;
        }

        public int getColor() {
            return color;
        }

        public float getGreen() {
            return green;
        }

        public float getRed() {
            return red;
        }

        public short[] getIndices() {
            return indices;
        }

        /**
         * Four (u, v) pairs in the same corner order as getVertices, each bitmap extent times
         * scale over the texture size; a 512x256 bitmap at scale 1 in a 1024x1024 texture gives u
         * up to 0.5 and v up to 0.25.
         */
        public float[] getTexCoords(int width, int height, float scale) {
            return new float[] { 0, bitmapHeight * scale / height, 0, 0, bitmapWidth * scale / width,
                    bitmapHeight * scale / height, scale * bitmapWidth / width, 0 };
        }

        /**
         * Four x, y, z corners in bitmap pixels at z = 0: bottom-left, top-left, bottom-right,
         * top-right.
         */
        public float[] getVertices() {
            return new float[] { 0, bitmapHeight, 0, 0, 0, 0, bitmapWidth, bitmapHeight, 0, bitmapWidth, 0, 0 };
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getBitmapId() {
            return bitmapId;
        }

        /**
         * Moves the layer without touching the bitmap or the pool.
         */
        public void setBitmapOffset(int x, int y) {
            offsetX = x;
            offsetY = y;
        }
    }

    /**
     * Sits at its stored offset.
     */
    private class StaticImageLayer extends ImageLayer {
        public StaticImageLayer(ImageLayer layer) {
            super(layer);
        }

        @Override
        public float getX() {
            return getOffsetX();
        }

        @Override
        public float getY() {
            return getOffsetY();
        }

    }

    /**
     * Ignores the stored offset; with startX 0, endX 200 and progress 0.5, getX returns 100.
     */
    private class InterpolatedImageLayer extends ImageLayer {
        public InterpolatedImageLayer(ImageLayer layer) {
            super(layer);
        }

        @Override
        public float getX() {
            return startX + (endX - startX) * progress;
        }

        @Override
        public float getY() {
            return startY + (endY - startY) * progress;
        }
    }

    /**
     * The offset rises from 0 to 0.5 and falls back as progress runs 0..1. Times 20, that puts the
     * layer up to 10 px right of its offset: progress 0.25 or 0.75 gives +5.
     */
    private class VibratingImageLayer extends ImageLayer {

        public VibratingImageLayer(ImageLayer layer) {
            super(layer);
        }

        @Override
        public float getX() {
            float offset = progress <= 0.5 ? progress : 1 - progress;
            return getOffsetX() + offset * 10 * 2;
        }

        @Override
        public float getY() {
            return getOffsetY();
        }
    }

    /**
     * Uses the same shift as VibratingImageLayer, so the overlay moves with the image.
     */
    private class VibratingEffectLayer extends EffectLayer {

        public VibratingEffectLayer(BaseLayer layer) {
            super(layer);
        }

        @Override
        public float getX() {
            float offset = progress <= 0.5 ? progress : 1 - progress;
            return getOffsetX() + offset * 10 * 2;
        }

        @Override
        public float getY() {
            return getOffsetY();
        }

    }

    /**
     * The constructor attaches to engine, so engine must already be assigned; startBlend creates
     * it first. All geometry comes from the engine at the current progress.
     */
    private class IncomingProgramLayer extends ImageLayer {
        public IncomingProgramLayer(ImageLayer layer) {
            super(layer);
            engine.attachIncoming(this);
        }

        @Override
        public float[] getTexCoords(int width, int height, float scale) {
            return engine.getIncomingTexCoords(progress, width, height);
        }

        @Override
        public float[] getVertices() {
            return engine.getIncomingVertices(progress);
        }

        @Override
        public float getX() {
            return engine.getIncomingX(progress);
        }

        @Override
        public float getY() {
            return engine.getIncomingY(progress);
        }

        @Override
        public short[] getIndices() {
            return engine.getIncomingIndices(progress);
        }

        @Override
        public int getIndexCount() {
            return engine.getIncomingIndexCount(progress);
        }

        @Override
        public boolean isDrawable() {
            return engine.isIncomingDrawable();
        }
    }

    /**
     * Mirrors IncomingProgramLayer for the page being replaced, also attaching to engine in its
     * constructor.
     */
    private class OutgoingProgramLayer extends ImageLayer {
        public OutgoingProgramLayer(ImageLayer layer) {
            super(layer);
            engine.attachOutgoing(this);
        }

        @Override
        public float[] getTexCoords(int width, int height, float scale) {
            return engine.getOutgoingTexCoords(progress, width, height);
        }

        @Override
        public float[] getVertices() {
            return engine.getOutgoingVertices(progress);
        }

        @Override
        public float getX() {
            return engine.getOutgoingX(progress);
        }

        @Override
        public float getY() {
            return engine.getOutgoingY(progress);
        }

        @Override
        public short[] getIndices() {
            return engine.getOutgoingIndices(progress);
        }

        @Override
        public int getIndexCount() {
            return engine.getOutgoingIndexCount(progress);
        }

        @Override
        public boolean isDrawable() {
            return engine.isOutgoingDrawable();
        }
    }

    /**
     * Placeholder for the next page outside a blend; it is never drawable.
     */
    private class EmptyImageLayer extends ImageLayer {
        public EmptyImageLayer(ImageLayer layer) {
            super(layer);
        }

        @Override
        public boolean isDrawable() {
            return false;
        }

        @Override
        public float getX() {
            return 0;
        }

        @Override
        public float getY() {
            return 0;
        }
    }

    /**
     * Bitmap ids are shifted left one bit and the low bit marks the flipped variant: id 5 becomes
     * 10 plain or 11 flipped.
     */
    public abstract class ImageLayer extends BaseLayer {

        public ImageLayer(BaseLayer layer) {
            super(layer);
        }

        void setImage(int id, Bitmap bitmap, int color, int x, int y, float scale) {
            setBitmap(id << 1, bitmap, color, x, y, scale);
        }

        void setImageFlipped(int id, Bitmap bitmap, int color, int x, int y, float scale) {
            setBitmap((id << 1) | 1, bitmap, color, x, y, scale);
        }
    }

    /**
     * Lifts all four corners to z = 0.2, apart from image layers at z = 0, and draws only while a
     * nonzero effect id is set.
     */
    public abstract class EffectLayer extends BaseLayer {
        public EffectLayer(BaseLayer layer) {
            super(layer);
        }

        @Override
        public float[] getVertices() {
            float[] vertices = super.getVertices();
            for (int i = 0; i < 4; i++) {
                vertices[2 + i * 3] = 0.2f; /* z */
            }
            return vertices;
        }

        @Override
        public boolean isDrawable() {
            return getBitmapId() != 0;
        }

        /**
         * The effect goes in bits 8 and up, and the low 4 bits of mode go below it. Effect 3 with
         * mode 2 gives 0x302. Effect 0 with mode 0 gives id 0, which is not drawable.
         */
        void setEffect(int effect, int mode, Bitmap bitmap, int color, int x, int y, float scale) {
            setBitmap((effect << 8) | ((mode) & 0xf), bitmap, color, x, y, scale);
        }

        /**
         * Passing a null bitmap returns the held one to the pool; id 0 makes the layer undrawable.
         */
        void clear() {
            setBitmap(0, null, 0, 0, 0, 0);
        }
    }

    private class StaticEffectLayer extends EffectLayer {
        public StaticEffectLayer(BaseLayer layer) {
            super(layer);
        }

        @Override
        public float getX() {
            return getOffsetX();
        }

        @Override
        public float getY() {
            return getOffsetY();
        }
    }

    /**
     * These setters lock the renderer, as the start methods and finishing runnables do, so content
     * updates never interleave with layer swaps.
     */
    public void clearEffect() {
        synchronized (this) {
            effectLayer.clear();
        }
    }

    /**
     * Writes into whichever wrapper is current, so content set mid-scroll carries through to the
     * static layer that follows.
     */
    public void setImage(int id, Bitmap bitmap, int color, int x, int y, float scale) {
        synchronized (this) {
            imageLayer.setImage(id, bitmap, color, x, y, scale);
        }
    }

    /**
     * Page size bounds the clip rectangle in computeClipRect.
     */
    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
    }

    /**
     * Not synchronized; it relies on mesh, which the constructor creates.
     */
    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
        mesh.setViewSize(width, height);
    }

    public void setEffectImage(int effect, int mode, Bitmap bitmap, int color, int x, int y, float scale) {
        synchronized (this) {
            effectLayer.setEffect(effect, mode, bitmap, color, x, y, scale);
        }
    }

    public TransitionRenderer() {
        imageLayer = new StaticImageLayer(null);
        nextImageLayer = new EmptyImageLayer(null);
        effectLayer = new StaticEffectLayer(null);
        mesh = new MeshRenderer(new DefaultLoupeGeometry());
    }

    /**
     * Drops to NoneTransition and static wrappers that keep the content. A layer interrupted
     * mid-scroll returns to its stored offset, not its interpolated position. Neither engine nor
     * nextImageLayer is touched.
     */
    public void reset() {
        synchronized (this) {
            transition = new NoneTransition();
            imageLayer = new StaticImageLayer(imageLayer);
            effectLayer = new StaticEffectLayer(effectLayer);
        }
    }

    /**
     * Transform group with an image tile and an effect tile, drawn as children in that order.
     * Index, translation, draw mode and vertex calls pass from each tile to the group and on to
     * the loupe geometry. buildVertices and buildClipRect read the renderer's layer fields at call
     * time, so layer swaps take effect on the next build.
     */
    public class MeshRenderer extends TransformGroup {
        private Transform[] tiles;
        private LoupeGeometry meshBuilder;

        MeshRenderer(LoupeGeometry m) {
            tiles = new Transform[] { new ImageTile(), new EffectTile() };
            meshBuilder = m;
        }

        public abstract class Tile extends DefaultTransform {
            @Override
            public int getIndexCount() {
                return MeshRenderer.this.getIndexCount();
            }

            @Override
            public float getTranslateX() {
                return MeshRenderer.this.getTranslateX();
            }

            @Override
            public int getDrawMode() {
                return MeshRenderer.this.getDrawMode();
            }

            @Override
            public float getTranslateY() {
                return MeshRenderer.this.getTranslateY();
            }

            public short[] getIndices() {
                return MeshRenderer.this.getIndices();
            }

            public abstract float[] buildVertices(int width, int height, float textureScale);

            public float[] getVertices() {
                return MeshRenderer.this.getVertices();
            }

            public abstract RectF buildClipRect(int width, int height, float textureScale);
        }

        public class ImageTile extends Tile {

            @Override
            public float[] buildVertices(int tileWidth, int tileHeight, float textureScale) {
                return buildImageVertices(imageLayer, tileWidth, tileHeight, textureScale);
            }

            @Override
            public RectF buildClipRect(int width, int height, float textureScale) {
                return computeClipRect(imageLayer, width, height, textureScale);
            }

        }

        public class EffectTile extends Tile {

            @Override
            public float[] buildVertices(int width, int height, float textureScale) {
                return buildImageVertices(effectLayer, width, height, textureScale);
            }

            @Override
            public RectF buildClipRect(int width, int height, float textureScale) {
                return computeClipRect(effectLayer, width, height, textureScale);
            }

        }

        @Override
        public int getDrawMode() {
            return meshBuilder.getDrawMode();
        }

        /**
         * Example: in a 1080x1920 view the bounds top is 420, so a layer at (10, 20) with scale 2
         * starts at x1 20, y1 460. A 512-pixel-wide bitmap with textureScale 1 in a 1024 texture
         * spans 0.5 horizontally. The layer must hold a bitmap.
         */
        float[] buildImageVertices(BaseLayer layer, int width, int height, float textureScale) {
            // Layer position is scaled and placed inside the centred square bounds
            Rect bounds = getSquareBounds();

            float scale = layer.getScale();
            float x1 = bounds.left + layer.getX() * scale;
            float y1 = bounds.top + layer.getY() * scale;
            float width2 = layer.getBitmap().getWidth();
            float height2 = layer.getBitmap().getHeight();

            return meshBuilder.buildVertices(x1, y1, width2, height2, scale, width2 * textureScale / width, height2
                    * textureScale / height);
        }

        /**
         * Returns left, top, right, bottom in texture units, with the position unscaled, unlike
         * buildImageVertices. Example: x1 -100, width 1000, textureScale 1 and pageWidth 800 give
         * left 0.1 and right limit 0.9, so a 1200-pixel bitmap's 1.2 is cut to 0.9.
         */
        RectF computeClipRect(BaseLayer layer, int width, int height, float textureScale) {
            float x1 = layer.getX();
            float y1 = layer.getY();
            float width2 = layer.getBitmap().getWidth();
            float height2 = layer.getBitmap().getHeight();

            float width3 = width2 * textureScale / width;
            float height3 = height2 * textureScale / height;
            float x3 = -x1 * textureScale / width;
            float y3 = -y1 * textureScale / height;
            float x4 = (pageWidth - x1) * textureScale / width;
            float y4 = textureScale * (pageHeight - y1) / height;

            // Clip the texture rectangle to the visible part of the page
            x3 = 0 < x3 ? x3 : 0;
            y3 = 0 < y3 ? y3 : 0;
            width3 = width3 > x4 ? x4 : width3;
            height3 = height3 > y4 ? y4 : height3;

            return new RectF(x3, y3, width3, height3);
        }

        void setViewSize(int width, int height) {
            meshBuilder.setViewSize(width, height);
        }

        void setOffset(int cornerX, int cornerY) {
            meshBuilder.setOffset(cornerX, cornerY);
        }

        @Override
        public int getIndexCount() {
            return meshBuilder.getIndexCount();
        }

        /**
         * Returns the same index array as getIndexBuffer, both from the geometry.
         */
        public short[] getIndexData() {
            return getIndices();
        }

        public float[] getVertexData() {
            return meshBuilder.getVertexData();
        }

        public short[] getIndexBuffer() {
            return getIndices();
        }

        public float[] getTexCoordData() {
            return meshBuilder.getTexCoordData();
        }

        @Override
        public float getTranslateX() {
            return meshBuilder.getTranslateX();
        }

        @Override
        public float getTranslateY() {
            return meshBuilder.getTranslateY();
        }

        short[] getIndices() {
            return meshBuilder.getIndices();
        }

        float[] getVertices() {
            return meshBuilder.getVertices();
        }

        /**
         * Reads the renderer flag written by setPaused.
         */
        public boolean isPaused() {
            return paused;
        }

        @Override
        public Transform[] getChildren() {
            return tiles;
        }
    }

    /**
     * Progress restarts at 0 and the listener is replaced. The interpolated wrapper ignores the
     * stored offset until the finishing runnable writes the end offset into it.
     */
    public void startScroll(float startOffsetX, float startOffsetY, float endOffsetX, float endOffsetY,
            int durationMs, TransitionListener transitionListener) {
        synchronized (this) {
            startX = startOffsetX;
            startY = startOffsetY;
            endX = endOffsetX;
            endY = endOffsetY;
            duration = durationMs;
            progress = 0;
            transition = new ScrollTransition();
            listener = transitionListener;
            imageLayer = new InterpolatedImageLayer(imageLayer);
        }
    }

    /**
     * The engine is created first because both program layers attach to it in their constructors.
     * The outgoing layer shows transitionBmp and the incoming layer the next page, both at offset
     * (0, 0) and nextPageScale.
     */
    public void startBlend(Bitmap transitionBmp, int nextPageId, Bitmap nextPageBmp, int nextPageColor,
            float nextPageScale, ShapeConfig shapeConfig,
            TransitionListener transitionListener) {

        synchronized (this) {
            engine = TransitionFactory.create(shapeConfig);
            duration = engine.getDuration();
            // Pass count is taken from getTransitionRepeat.
            loopCount = shapeConfig.getTransitionRepeat();
            loopsDone = 0;
            progress = 0;
            transition = new BlendTransition();
            listener = transitionListener;
            imageLayer = new OutgoingProgramLayer(imageLayer);
            imageLayer.setImageFlipped(imageLayer.getBitmapId(), transitionBmp, imageLayer.getColor(), 0, 0,
                    nextPageScale);

            nextImageLayer = new IncomingProgramLayer(nextImageLayer);
            nextImageLayer.setImageFlipped(nextPageId, nextPageBmp, nextPageColor, 0, 0, nextPageScale);
        }
    }

    /**
     * No listener is set and VibrationTransition never finishes, so shaking lasts until reset or
     * another start method.
     */
    public void startVibration() {
        synchronized (this) {
            progress = 0;
            transition = new VibrationTransition();
            imageLayer = new VibratingImageLayer(imageLayer);
            effectLayer = new VibratingEffectLayer(effectLayer);
        }
    }

    public ImageLayer getImageLayer() {
        return imageLayer;
    }

    public EffectLayer getEffectLayer() {
        return effectLayer;
    }

    public MeshRenderer getMesh() {
        return mesh;
    }

    public ImageLayer getNextImageLayer() {
        return nextImageLayer;
    }

    /**
     * The timer's onStop hook is where finished scroll and blend timers detect completion.
     */
    public void onStart(View view) {
        transition.onStop(view);
    }

    public void onStop(View view) {
        transition.measureFrame(view);
    }

    /**
     * Only a blend sets engine, and its finishing runnable clears it, so scroll and vibration
     * report false.
     */
    public boolean isTransitioning() {
        return engine != null && engine.isActive();
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Casts truncate toward zero: -2.7 becomes -2.
     */
    public void setOffset(float x, float y) {
        mesh.setOffset((int) x, (int) y);
    }

    public float getTransitionProgress() {
        return engine == null ? 0 : engine.getProgress(progress);
    }

    private class ScrollTransition extends FrameTimer {
        private long startTime = 0;
        private int stepCount = 0;

        /**
         * stepCount counts only calls made after progress reaches 1, so completion is posted
         * exactly once, on the second such call, after the final position has been drawn for one
         * frame.
         */
        @Override
        public void onStop(final View view) {
            super.onStop(view);
            if (progress < 1) {
                return;
            }
            if (stepCount == 1) {
                // Rendering switches to on-request before the swap, so no further frames are
                // produced.
                if (view instanceof GLSurfaceView) {
                    ((GLSurfaceView) view).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                }
                // View.post runs the swap on the view's message thread under the renderer lock.
                // The end offsets are truncated to int before the listener is called.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (TransitionRenderer.this) {
                            transition = new NoneTransition();
                            imageLayer = new StaticImageLayer(imageLayer);
                            imageLayer.setBitmapOffset((int) endX, (int) endY);
                            listener.onFinished(TransitionRenderer.this);
                        }
                    }
                });
            }
            stepCount++;
        }

        @Override
        public void measureFrame(View view) {
            super.measureFrame(view);

            // When an average exists, a long stall advances time by at most one average frame: a
            // 200 ms gap with a 16 ms average counts as 16.
            float frameTime = lastFrameTime - previousFrameTime;
            if (averageFrame > 0 && frameTime > averageFrame) {
                frameTime = averageFrame;
            }

            // The compound assignment narrows the sum to long, dropping fractional milliseconds.
            startTime += frameTime;
            progress = (float) startTime / (float) duration;

            if (progress > 1) {
                progress = 1;
            }

            // Linear progress is recomputed from startTime each frame, so applying the
            // interpolator here never compounds.
            progress = interpolator.getInterpolation(progress);
        }

        @Override
        public String getLabel() {
            return "SCROLL";
        }
    }

    private class BlendTransition extends FrameTimer {
        private long startTime = 0;
        private int stepCount = 0;

        @Override
        public void onStop(final View view) {
            super.onStop(view);
            if (progress < 1) {
                return;
            }
            if (stepCount == 1) {
                // loopsDone is incremented before the comparison, so a loopCount of 0 or 1 gives
                // one pass and 3 gives three.
                loopsDone++;
                if (loopsDone < loopCount) {
                    // repeat
                    previousFrameTime = SystemClock.uptimeMillis();
                    startTime = 0;
                    stepCount = 0;
                    progress = 0;
                } else {
                    if (view instanceof GLSurfaceView) {
                        ((GLSurfaceView) view).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    }
                    view.post(new Runnable() {
                        @Override
                        public void run() {

                            synchronized (TransitionRenderer.this) {
                                transition = new NoneTransition();
                                // The outgoing bitmap returns to the pool before the incoming
                                // layer becomes the static image at its stored offset, (0, 0) from
                                // startBlend. Clearing engine makes isTransitioning false.
                                imageLayer.release();
                                imageLayer = new StaticImageLayer(nextImageLayer);
                                nextImageLayer = new EmptyImageLayer(null);
                                engine = null;
                                listener.onFinished(TransitionRenderer.this);
                            }
                        }
                    });
                }
            }
            stepCount++;
        }

        @Override
        public void measureFrame(View view) {
            super.measureFrame(view);

            float frameTime = lastFrameTime - previousFrameTime;
            if (averageFrame > 0 && frameTime > averageFrame) {
                frameTime = averageFrame;
            }

            startTime += frameTime;
            progress = (float) startTime / (float) duration;

            if (progress > 1) {
                progress = 1;
            }

            // The engine supplies the easing curve for the blend.
            progress = engine.getInterpolation(progress);
        }

        @Override
        public String getLabel() {
            return "TRANSITION";
        }
    }

    /**
     * Elapsed time wraps every 150 ms, so elapsed 200 gives progress 50/150 ≈ 0.333. With the
     * vibrating layers that makes one shake every 150 ms, with no end condition.
     */
    private class VibrationTransition extends FrameTimer {
        private long elapsed = 0;

        @Override
        public void measureFrame(View view) {
            super.measureFrame(view);
            elapsed += lastFrameTime - previousFrameTime;
            progress = elapsed % 150l / 150f;
        }

        @Override
        public String getLabel() {
            return "VIBRATION";
        }
    }

    /**
     * Adds only a label to the base timer behaviour.
     */
    private class NoneTransition extends FrameTimer {

        @Override
        public String getLabel() {
            return "NONE";
        }
    }
}
