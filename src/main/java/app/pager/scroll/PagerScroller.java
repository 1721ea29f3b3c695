/*
 * Drives a two-page book view. Six AnimatedPage slots sit around currentPage, and each derives its
 * page number, rotation angle and alpha from a shared progress value. While NoneAnimation is
 * installed, that value is the drag offset in [-1, 1] set by scrollBy. Once animateDirection
 * installs an AnimatingState, it becomes an interpolation from startOffset to endOffset, and that
 * state's onStop posts the return to offset 0 and NoneAnimation. setCurrentPage and reloadPage
 * refill the slots through updatePages, onPageLoaded fills in bitmaps, and onSizeChanged relayouts
 * every slot. PageRenderer exposes the loupe geometry plus two meshes built from nextPage and
 * prevPage, and slot state and offset change under this object's lock.
 */
package app.pager.scroll;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.render.DefaultTransform;
import app.render.FrameTimer;
import app.render.Transform;
import app.render.TransformGroup;
import app.loupe.DefaultLoupeGeometry;
import app.loupe.LoupeGeometry;
import app.config.BitmapPool;
import app.config.FrameLoader;
import app.config.ScreenUtils;
import app.comic.reader.ViewerFragment;
import app.bitmapfont.DataFactory;
import app.bitmapfont.Page;

import java.util.List;

public class PagerScroller implements PageController {

    /**
     * Its label "NONE" is what getProgressValue tests, so while this is installed every slot
     * follows offset directly.
     */
    private class NoneAnimation extends FrameTimer {
        @Override
        public String getLabel() {
            return "NONE";
        }
    }

    /**
     * Advances progress from 0 to 1 over duration as frames are measured. animateDirection makes a
     * new instance on each call, so its counters start fresh.
     */
    private class AnimatingState extends FrameTimer {
        /**
         * Elapsed time summed from frame deltas, which measureFrame divides by duration to get
         * progress.
         */
        private long startTime = 0L;
        /**
         * Counts onStop calls made after progress reached 1.
         */
        private int stepCount = 0;

        @Override
        public void onStop(View view) {
            super.onStop(view);

            // Nothing ends until measureFrame has pushed progress to 1.
            if (progress < 1.0F) {
                return;
            }

            // stepCount is checked before it is incremented, so this branch runs once, on the
            // second onStop call at full progress.
            if (stepCount == 1) {
                // With RENDERMODE_WHEN_DIRTY the GL view stops drawing continuously and renders
                // only on request.
                if (view instanceof GLSurfaceView) {
                    ((GLSurfaceView)view).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                }
                // The posted runnable runs on the view's UI thread. It takes the PagerScroller
                // lock, the same lock that animateDirection and scrollBy hold.
                view.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        synchronized (PagerScroller.this) {
                            // If animateDirection installed a newer animation in the meantime,
                            // this one must not reset offset or replace it.
                            if (animation != AnimatingState.this) {
                                return;
                            }
                            // Offset is zeroed as NoneAnimation is installed, so getProgressValue
                            // lands on 0, the rest position, rather than on endOffset.
                            offset = 0.0F;
                            animation = new NoneAnimation();
                            listener.onAnimationEnd(PagerScroller.this);
                        }
                    }
                });
            }

            stepCount++;
        }

        @Override
        public void measureFrame(View view) {
            float time_delta;

            super.measureFrame(view);
            // Advance by the frame time, capped at the average frame when one is known
            time_delta = lastFrameTime - previousFrameTime;
            if (averageFrame > 0.0F && time_delta > averageFrame) {
                time_delta = averageFrame;
            }

            // Example: with deltas of 16 and duration 300, progress after ten frames is 160 / 300
            // = 0.533 before interpolation. A zero duration makes the division infinite once time
            // has passed, and the clamp turns that into 1.
            startTime = (long)((float)startTime + time_delta);
            progress = (float)startTime / (float)duration;
            if (progress > 1.0F)
                progress = 1.0F;

            // With its default factor, DecelerateInterpolator maps t to 1 - (1 - t)^2. So 0.5
            // becomes 0.75, and the page moves fastest at the start.
            progress = interpolator.getInterpolation(progress);
        }

        @Override
        public String getLabel() {
            return "ANIMATING";
        }
    }


    /**
     * Base for one page slot. It holds its bitmap through bitmapPool along with a load state and
     * the page size, and it computes scale and screen offsets for the left or right half of the
     * view. Its quad spans pageHeight horizontally and pageWidth vertically, which matches how
     * layoutPage uses the two sizes.
     */
    public abstract class PageBase extends DefaultTransform {

        private Bitmap bitmap;
        private float scale;
        private float offset;
        private float alignOffset;
        private int pageWidth;
        private int pageHeight;
        private int offsetX;
        private int height;

        /**
         * 0 means no page. Any other value is set by updatePages or onPageLoaded and equals the
         * page number times two, from indexToOffset.
         */
        private int pageState;

        /**
         * Hands the bitmap back through bitmapPool.release, the counterpart of the acquire in
         * setBitmap, and drops the reference.
         */
        public void releaseBitmap()
        {
            if (bitmap != null) {
                bitmapPool.release(bitmap);
                bitmap = null;
            }
        }

        /**
         * Fits the page into half the view: scale is the smaller of half the width over pageHeight
         * and the height over pageWidth. Example with a 1080 x 1920 view, margin 0, pageHeight 800
         * and pageWidth 1200: scale_w is 0.675, scale_h is 1.6, so scale is 0.675. show_next gives
         * offset 540; otherwise the offset is 540 - 540 = 0, so the two halves meet at the center.
         * alignOffset is (1920 - 810) / 4 = 277.5.
         */
        protected void layoutPage(boolean show_next)
        {
            float scale_w;
            float scale_h;

            // An unloaded slot keeps identity values: scale 1 and no offsets.
            if (pageState == 0) {
                scale = 1.0F;
                offset = 0.0F;
                alignOffset = 0.0F;
                return;
            }

            scale_w = (float)(viewWidth - margin) / (float)pageHeight / 2.0F;
            scale_h = (float)viewHeight / (float)pageWidth;
            scale = !(scale_w < scale_h) ? scale_h : scale_w;

            if (show_next) {
                offset = (float)(viewWidth + margin) / 2.0F;
            } else {
                offset = (float)(viewWidth - margin) / 2.0F - (float)pageHeight * scale;
            }

            alignOffset = ((float)viewHeight - (float)pageWidth * scale) / 4F;
        }

        /**
         * Changes the slot's page without a bitmap, and the bitmap is released in every case. Size
         * and layout are taken only when the state changes, so a repeated call for the same page
         * keeps the old size.
         */
        public void setPage(int page_state, int page_height, int page_width)
        {
            boolean layout_flag = (pageState != page_state);

            releaseBitmap();
            pageState = page_state;

            if (layout_flag) {
                pageHeight = page_height;
                pageWidth = page_width;
                relayout();
            }
        }

        /**
         * Installs a bitmap for page_state. A null bitmap still sets the slot's state but zeroes
         * its size.
         */
        protected void setBitmap(int page_state, Bitmap bitmap, int page_height, int page_width)
        {
            // Relayout unless the same page is already sized
            boolean layout_flag = !(pageState == page_state
                    && (pageHeight != 0 || pageWidth != 0 || bitmap == null));

            releaseBitmap();

            pageState = page_state;
            this.bitmap = bitmap;
            if (bitmap != null) {
                // Pairs with the bitmapPool.release in releaseBitmap, which runs when this slot
                // later gives the bitmap up.
                bitmapPool.acquire(this.bitmap);
                if (layout_flag) {
                    pageHeight = page_height;
                    pageWidth = page_width;
                    relayout();
                }
            } else {
                pageHeight = pageWidth = 0;
            }
        }

        /**
         * Stores the values as passed; updatePages hands in the page's width as offsetX and its
         * height as height.
         */
        public void setOffsetPosition(int offset_val, int height_val)
        {
            offsetX = offset_val;
            height = height_val;
        }

        public float getAlignOffset()
        {
            return alignOffset;
        }

        public int getHeight()
        {
            return height;
        }

        public abstract int getPageNumber();

        public int getOffsetX()
        {
            return offsetX;
        }

        public boolean hasBitmap()
        {
            return bitmap != null;
        }

        /**
         * True for any page_state other than 0, whether or not a bitmap is present.
         */
        public boolean isLoaded()
        {
            return pageState != 0;
        }

        /**
         * Slot subclasses override this to add a progress range on top of the loaded check.
         */
        public boolean isVisible()
        {
            return isLoaded();
        }

        /**
         * Clears state, bitmap and size; AnimatedPage also resets scaleFactor.
         */
        void reset()
        {
            setBitmap(0, null, 0, 0);
        }

        public abstract void relayout();


        @Override
        public int getIndexCount()
        {
            return INDEX_ORDER.length;
        }

        /**
         * Divides by the target scale: a start offset of 540 at scale 0.675 gives 800.
         * getTranslateY does the same with the align offset.
         */
        @Override
        public float getTranslateX()
        {
            return getStartX() / getTargetScale();
        }

        @Override
        public int getDrawMode()
        {
            return 5;
        }

        @Override
        public float getTranslateY()
        {
            return getStartY() / getTargetScale();
        }

        @Override
        public float getRotationAxisZ()
        {
            return 0.0F;
        }

        @Override
        public float getRotationAxisY()
        {
            return 1.0F;
        }

        /**
         * Pages rotate about the Y axis (0, 1, 0) by getTargetAngle degrees. The pivot is x =
         * viewWidth / 2, the center line where the left and right halves meet.
         */
        @Override
        public float getRotationAngle()
        {
            return getTargetAngle();
        }

        @Override
        public float getPivotY()
        {
            return 0.0F;
        }

        @Override
        public float getScale4()
        {
            return getTargetScale();
        }

        @Override
        public float getPivotZ()
        {
            return 0.0F;
        }

        @Override
        public float getRotationAxisX()
        {
            return 0.0F;
        }

        @Override
        public float getPivotX()
        {
            return (float)viewWidth / 2.0F;
        }

        public float getScale3()
        {
            return scale;
        }

        public abstract float getStartX();

        public abstract float getStartY();

        public abstract float getTargetAngle();

        public abstract float getTargetScale();

        public short[] getIndexOrder()
        {
            return INDEX_ORDER;
        }

        /**
         * Returns four texture coordinates as (u, v) pairs, in the same order as the quad's
         * corners. u spans pageHeight * f / i and v spans pageWidth * f / j. Example: pageHeight
         * 800 in a texture 1024 wide with f 1 gives u up to 0.78125.
         */
        public float[] buildTexCoords(int i, int j, float f)
        {
            return (new float[] {
                0.0F, (float)pageWidth * f / (float)j, 0.0F, 0.0F, (float)pageHeight * f / (float)i, (float)pageWidth * f / (float)j,
                f * (float)pageHeight / (float)i, 0.0F
            });
        }

        /**
         * Four corners as x, y, z triples in the order (0, pageWidth), (0, 0), (pageHeight,
         * pageWidth), (pageHeight, 0), drawn with INDEX_ORDER 0..3.
         */
        public float[] buildQuadVertices()
        {
            return (new float[] {
                0.0F, pageWidth, 0.0F, 0.0F, 0.0F, 0.0F, pageHeight, pageWidth, 
                0.0F, pageHeight, 0.0F, 0.0F
            });
        }

        public Bitmap getBitmap()
        {
            return bitmap;
        }

        public int getPageWidth()
        {
            return pageWidth;
        }

        public int getPageState()
        {
            return pageState;
        }

        public int getPageHeight()
        {
            return pageHeight;
        }

        public float getPageOffset()
        {
            return offset;
        }


        public PageBase() {
            super();
            scale = 1.0F;
            offset = 0.0F;
            alignOffset = 0.0F;
            bitmap = null;
            pageState = 0;
        }
    }


    /**
     * Group transform for the loupe. Its geometry and offsets come from the LoupeGeometry, and its
     * two children rebuild that geometry around the current nextPage and prevPage.
     */
    public class PageRenderer extends TransformGroup {

        private Transform children[];
        private LoupeGeometry loupe;

        @Override
        public int getIndexCount() {
            return this.loupe.getIndexCount();
        }

        @Override
        public float getTranslateX() {
            return this.loupe.getTranslateX();
        }

        @Override
        public int getDrawMode() {
            return this.loupe.getDrawMode();
        }

        @Override
        public float getTranslateY() {
            return this.loupe.getTranslateY();
        }

        @Override
        public Transform[] getChildren() {
            return this.children;
        }

        public float[] getVertexBuffer() {
            return this.loupe.getVertexData();
        }

        short[] getIndexData() {
            return this.loupe.getIndices();
        }

        public short[] getIndices() {
            return this.getIndexData();
        }

        public float[] getTexCoordData() {
            return this.loupe.getTexCoordData();
        }

        public short[] getIndexBuffer() {
            return this.getIndexData();
        }

        public float[] getNormalData() {
            return this.loupe.getVertices();
        }

        /**
         * Follows the flag set through setTouching.
         */
        public boolean isDrawEnabled() {
            return PagerScroller.this.enabled;
        }

        void resizeRenderer(int n, int n2) {
            this.loupe.setOffset(n, n2);
        }

        void setRendererSize(int n, int n2) {
            this.loupe.setViewSize(n, n2);
        }

        /**
         * Child order: the forward mesh first, then the backward mesh.
         */
        PageRenderer(LoupeGeometry loupeGeometry) {
            this.children = new Transform[]{new ForwardPageMesh(), new BackwardPageMesh()};
            this.loupe = loupeGeometry;
        }

        /**
         * The backward mesh uses prevPage when reading left to right and nextPage otherwise;
         * ForwardPageMesh picks the other slot.
         */
        class BackwardPageMesh extends PageMesh {
            @Override
            public float[] computeMesh(int width, int height, float f) {
                PageBase base;
                if (PagerScroller.this.isLtr()) {
                    base = PagerScroller.this.prevPage;
                } else {
                    base = PagerScroller.this.nextPage;
                }

                float startX = base.getStartX();
                float startY = base.getStartY();
                float pageHeight = base.getPageHeight();
                float pageWidth = base.getPageWidth();
                float targetScale = base.getTargetScale();

                // The last two arguments are the page's share of the texture: f 1, pageHeight 800
                // and width 1024 give 0.78125.
                return PageRenderer.this.loupe.buildVertices(startX, startY, pageHeight, pageWidth, targetScale, f * pageHeight / (float)width, f * pageWidth / (float)height);
            }
            BackwardPageMesh(){
            }

        }

        class ForwardPageMesh extends PageMesh {
            @Override
            public float[] computeMesh(int width, int height, float f) {
                PageBase base;

                if (PagerScroller.this.isLtr()) {
                    base = PagerScroller.this.nextPage;
                } else {
                    base = PagerScroller.this.prevPage;
                }

                float startX = base.getStartX();
                float startY = base.getStartY();
                float pageHeight = base.getPageHeight();
                float pageWidth = base.getPageWidth();
                float targetScale = base.getTargetScale();
                return PageRenderer.this.loupe.buildVertices(startX, startY, pageHeight, pageWidth, targetScale, f * pageHeight / (float)width, f * pageWidth / (float)height);
            }
            ForwardPageMesh(){
            }

        }

        /**
         * Shares the parent renderer's index data, translation, draw mode and vertex buffer;
         * subclasses add only computeMesh.
         */
        public abstract class PageMesh extends DefaultTransform {
            @Override
            public int getIndexCount() {
                return PageRenderer.this.getIndexCount();
            }

            @Override
            public float getTranslateX() {
                return PageRenderer.this.getTranslateX();
            }

            @Override
            public int getDrawMode() {
                return PageRenderer.this.getDrawMode();
            }

            @Override
            public float getTranslateY() {
                return PageRenderer.this.getTranslateY();
            }

            public short[] getIndices() {
                return PageRenderer.this.getIndexData();
            }

            public abstract float[] computeMesh(int width, int height, float f);

            public float[] getVertexBuffer() {
                return PageRenderer.this.getVertexBuffer();
            }
        }

    }

    /**
     * Slot that moves with the shared progress value. Subclasses supply the page number, target
     * angle, layout side and whether their page exists.
     */
    public abstract class AnimatedPage extends PageBase {
        protected float scaleFactor;

        // While idle the scroll offset is used directly, otherwise the interpolated animation position
        protected float getProgressValue()
        {
            if (animation.getLabel().equals("NONE"))
                return PagerScroller.this.offset;
            else
                return startOffset + (endOffset - startOffset) * progress;
        }

        /**
         * Converts getTargetAngle degrees to radians for the alpha formulas; 45° becomes 0.785.
         */
        protected float getAngle()
        {
            return (float)(getTargetAngle() * 3.141592653589793D / 180.0D);
        }

        public abstract boolean hasNextStep();

        @Override
        public float getStartX()
        {
            return getPageOffset();
        }

        @Override
        public float getStartY()
        {
            return getAlignOffset();
        }

        /**
         * scaleFactor multiplies the fitted scale from layoutPage, and reset and setBitmap both
         * set it back to 1.
         */
        @Override
        public float getTargetScale()
        {
            return (float)(double)scaleFactor * super.getScale3();
        }

        @Override
        void reset()
        {
            super.reset();
            scaleFactor = 1.0F;
        }

        @Override
        public void setBitmap(int page_state, Bitmap bitmap, int page_height, int page_width)
        {
            super.setBitmap(page_state, bitmap, page_height, page_width);
            scaleFactor = 1.0F;
        }

        public AnimatedPage() {
            super();
            scaleFactor = 1.0F;
        }

    }

    /**
     * Size snapshot that updatePages uses to carry a page's size over when the page moves to
     * another slot.
     */
    private static class PageSize
    {

        int height;
        int width;

        public PageSize()
        {
            super();
        }
    }


    private Interpolator interpolator;
    /**
     * Interpolated animation fraction from 0 to 1, written by AnimatingState.measureFrame.
     */
    private float progress;
    /**
     * Ends of the current animation, in the same [-1, 1] units as offset.
     */
    private float startOffset;
    private float endOffset;
    private int duration;
    private AnimationCallback listener;
    /**
     * Page that every slot's number is computed from. It stays 0 until the first setCurrentPage,
     * which is why reloadPage skips it.
     */
    int currentPage;
    /**
     * Drag position in [-1, 1], clamped by scrollBy. Its sign decides which slots show.
     */
    private float offset;
    /**
     * True when the current page's directions entry is "sc" and the page is at least 1. It makes
     * updatePages stop after nextPage.
     */
    public boolean special;
    AnimatedPage prevPage;
    AnimatedPage nextPage;
    private AnimatedPage farPrevPage;
    AnimatedPage farNextPage;
    AnimatedPage backPage;
    private AnimatedPage farBackPage;
    private BitmapPool bitmapPool;
    private Listener scrollListener;
    private int viewWidth;
    private int viewHeight;
    private int margin;
    private int startPage;
    /**
     * Entry 0 sets the reading direction ("ltr" or not). Entries at startPage + page are checked
     * for "sc".
     */
    List<String> directions;
    /**
     * Set by setTouching and read by PageRenderer.isDrawEnabled.
     */
    private boolean enabled;
    private PageRenderer renderer;
    private FrameLoader pageSource;
    DataFactory adapter;
    private FrameTimer animation;
    /**
     * Four indices, one per quad corner from buildQuadVertices.
     */
    private static final short INDEX_ORDER[] = {
        0, 1, 2, 3
    };

    /**
     * Moves the slots to new_page. Sizes are snapshotted and all slots reset, then nextPage and
     * prevPage are filled from the adapter's scene data. The four outer slots are filled from the
     * snapshot where hasNextStep allows. With force, bitmaps for nextPage and prevPage are loaded
     * at once; otherwise only their states are set, leaving bitmaps to onPageLoaded.
     */
    private void updatePages(int new_page, boolean force)
    {
        synchronized (this) {
            // Without force, a repeated call for the current page does nothing.
            if (!force && currentPage == new_page) {
                return;
            }

            PageBase pages[] = (new PageBase[] {
                prevPage, nextPage, farPrevPage, farNextPage, backPage, farBackPage
            });

            // Remember each slot's size before the slots are reset
            SparseArray<PageSize> page_sizes = new SparseArray<>();

            for (int i = 0; i < pages.length; i++) {
                PageBase pageBase = pages[i];
                // Sizes are keyed by page number as computed before currentPage changes, so a page
                // that shifts into another slot keeps its size.
                int pos = pageBase.getPageNumber();

                PageSize pageSizeCache = new PageSize();
                pageSizeCache.height = pageBase.getPageHeight();
                pageSizeCache.width = pageBase.getPageWidth();
                // When two slots share a page number, the later slot in the array overwrites the
                // earlier entry.
                page_sizes.put(pos, pageSizeCache);
            }

            // special is updated only while startPage + new_page lies inside directions; otherwise
            // it keeps its previous value.
            if (!directions.isEmpty() && startPage + new_page < directions.size()) {
                special = directions.get(startPage + new_page).equals("sc") && new_page >= 1;
            }

            // Set before the reset and reload so that every getPageNumber() below uses the new
            // page.
            currentPage = new_page;
            for (int i = 0; i < pages.length; i++) {
                PageBase pageBase = pages[i];

                pageBase.reset();
            }

            Page next_data = adapter.getScene(nextPage.getPageNumber());
            Page prev_data;
            // prevPage is read only when its number does not exceed the scene count.
            if (adapter.getSceneCount() >= prevPage.getPageNumber()) {
                prev_data = adapter.getScene(prevPage.getPageNumber());
            } else {
                prev_data = null;
            }

            if (next_data != null) {
                int clip_height = next_data.getPageWidth();
                int anchor_x = next_data.getPageHeight();
                if (force) {
                    Bitmap bitmap = pageSource.loadBitmap(nextPage.getPageNumber(), null);
                    // The Page's width is passed as the slot's page_height and its height as
                    // page_width.
                    nextPage.setBitmap(indexToOffset(nextPage.getPageNumber()), bitmap, clip_height, anchor_x);
                    // This release follows setBitmap's acquire, so the slot's acquisition is the
                    // one left standing.
                    bitmapPool.release(bitmap);
                } else {
                    nextPage.setPage(indexToOffset(nextPage.getPageNumber()), clip_height, anchor_x);
                }
                nextPage.setOffsetPosition(clip_height, anchor_x);
            }

            // Returning here leaves both the lock and the method. For a special page, prevPage,
            // the four outer slots, the offset reset and pageSource.refresh() are all skipped.
            if (special) {
                return;
            }

            if (prev_data != null) {
                int clip_height = prev_data.getPageWidth();
                int anchor_x = prev_data.getPageHeight();
                if (force) {
                    Bitmap bitmap = pageSource.loadBitmap(prevPage.getPageNumber(), null);
                    prevPage.setBitmap(indexToOffset(prevPage.getPageNumber()), bitmap, clip_height, anchor_x);
                    bitmapPool.release(bitmap);
                } else {
                    prevPage.setPage(indexToOffset(prevPage.getPageNumber()), clip_height, anchor_x);
                }
                prevPage.setOffsetPosition(clip_height, anchor_x);
            }

            if (farPrevPage.hasNextStep()) {
                // Outer slots get no bitmap here. Their size comes from the snapshot, or 0 when
                // the page was in no slot before.
                PageSize size = page_sizes.get(farPrevPage.getPageNumber());
                farPrevPage.setPage(indexToOffset(farPrevPage.getPageNumber()),
                        size != null ? size.height : 0, size != null ? size.width : 0);
                Page farprev_data = adapter.getScene(farPrevPage.getPageNumber());
                farPrevPage.setOffsetPosition(farprev_data != null ? farprev_data.getPageWidth() : 0,
                        farprev_data != null ? farprev_data.getPageHeight() : 0);
            }

            if (farNextPage.hasNextStep()) {
                PageSize size = page_sizes.get(farNextPage.getPageNumber());
                farNextPage.setPage(indexToOffset(farNextPage.getPageNumber()),
                        size != null ? size.height : 0, size != null ? size.width : 0);
                Page farnext_data = adapter.getScene(farNextPage.getPageNumber());
                farNextPage.setOffsetPosition(farnext_data != null ? farnext_data.getPageWidth() : 0,
                        farnext_data != null ? farnext_data.getPageHeight() : 0);
            }

            if (backPage.hasNextStep()) {
                PageSize size = page_sizes.get(backPage.getPageNumber());
                backPage.setPage(indexToOffset(backPage.getPageNumber()),
                        size != null ? size.height : 0, size != null ? size.width : 0);
                Page back_data = adapter.getScene(backPage.getPageNumber());
                backPage.setOffsetPosition(back_data != null ? back_data.getPageWidth() : 0,
                        back_data != null ? back_data.getPageHeight() : 0);
            }

            if (farBackPage.hasNextStep()) {
                PageSize size = page_sizes.get(farBackPage.getPageNumber());
                farBackPage.setPage(indexToOffset(farBackPage.getPageNumber()),
                        size != null ? size.height : 0, size != null ? size.width : 0);
                Page farback_data = adapter.getScene(farBackPage.getPageNumber());
                farBackPage.setOffsetPosition(farback_data != null ? farback_data.getPageWidth() : 0,
                        farback_data != null ? farback_data.getPageHeight() : 0);
            }

            // Returns to rest, so the slots show the new page without a leftover drag.
            offset = 0F;
        }
        // Called outside the lock, once the slots are set.
        pageSource.refresh();
    }

    /**
     * Creates the six slots, each bound to this scroller, takes the screen size as the first view
     * size and starts idle with NoneAnimation. currentPage stays 0 until setCurrentPage.
     */
    public PagerScroller(Activity activity, DataFactory adapter, FrameLoader frame_loader, List<String> directions, int start_page)
    {
        viewWidth = 0;
        viewHeight = 0;
        startPage = 0;
        interpolator = new DecelerateInterpolator();
        progress = 0.0F;
        currentPage = 0;
        bitmapPool = BitmapPool.getInstance();
        special = false;
        startPage = 0;
        enabled = false;
        renderer = null;
        nextPage = new NextPageSlot(this);
        prevPage = new PrevPageSlot(this);
        farNextPage = new FarNextPageSlot(this);
        farPrevPage = new FarPrevPageSlot(this);
        farBackPage = new FarBackPageSlot(this);
        backPage = new BackPageSlot(this);
        this.adapter = adapter;
        pageSource = frame_loader;
        this.directions = directions;
        startPage = start_page;
        renderer = new PageRenderer(new DefaultLoupeGeometry());
        animation = new NoneAnimation();
        viewWidth = ScreenUtils.getScreenWidth(activity);
        viewHeight = ScreenUtils.getScreenHeight(activity);
    }

    /**
     * Reads directions entry 0; a null or empty list counts as right to left.
     */
    public boolean isLtr()
    {
        List<String> dirs = directions;
        if (dirs != null && dirs.size() != 0) {
            return directions.get(0).equals("ltr");
        }
        return false;
    }

    @Override
    public void setListener(Listener listener) {
        scrollListener = listener;
    }

    @Override
    public void animateScroll(float start_offset, float end_offset, int duration, AnimationCallback end_listener) {
        return;
    }

    /**
     * Starts an animation from the current offset toward -1, 0 or 1. FORWARD means -1 when reading
     * left to right and 1 otherwise, and any other non-CURRENT direction takes the opposite value.
     * CURRENT returns to 0. Example: reading right to left at offset 0.3, FORWARD animates from
     * 0.3 to 1, and at progress 0.5 the slots see 0.65.
     */
    @Override
    public void animateDirection(ViewerFragment.MoveDirection direction, int duration, AnimationCallback end_listener) {
        synchronized (this) {
            startOffset = offset;
            if (isLtr()) {
                if (direction == ViewerFragment.MoveDirection.CURRENT) {
                    endOffset = 0.0F;
                } else if (direction == ViewerFragment.MoveDirection.FORWARD) {
                    endOffset = -1F;
                } else {
                    endOffset = 1.0F;
                }
            } else if (direction == ViewerFragment.MoveDirection.CURRENT) {
                endOffset = 0.0F;
            } else if (direction == ViewerFragment.MoveDirection.FORWARD) {
                endOffset = 1.0F;
            } else {
                endOffset = -1F;
            }

            this.duration = duration;
            progress = 0.0F;
            // Installing AnimatingState switches getProgressValue from offset to the interpolated
            // value at once.
            animation = new AnimatingState();
            listener = end_listener;
            interpolator = new DecelerateInterpolator();
            return;
        }
    }

    /**
     * Turns a horizontal drag into offset: a drag of f pixels moves it by f / viewWidth in the
     * opposite sign. For example, 540 on a 1080-wide view lowers offset by 0.5. The vertical
     * distance is ignored.
     */
    @Override
    public void scrollBy(float f, float f2)
    {
        synchronized (this) {
            offset = offset - f / (float)viewWidth;
            if (offset > 1.0F)
                offset = 1.0F;
            if (offset < -1F)
                offset = -1F;
            return;
        }
    }

    /**
     * Maps a page number to a slot state: page 3 gives 6. Page 0 gives 0, which the slots treat as
     * not loaded.
     */
    private int indexToOffset(int i)
    {
        return i << 1;
    }

    /**
     * True only at currentPage 1 or below, and only when startPage is even. currentPage 1 with
     * startPage 0 gives true; with startPage 3 it gives false.
     */
    final boolean isSingleSpread()
    {
        return currentPage <= 1 && startPage % 2 != 1;
    }

    public FrameLoader getFrameLoader()
    {
        return pageSource;
    }

    /**
     * Busy whenever offset is away from rest; see isAnimating.
     */
    @Override
    public boolean isBusy()
    {
        return isAnimating();
    }

    @Override
    public boolean hasRightPage()
    {
        // Pages are numbered from 1 to adapter.getSceneCount().
        return currentPage < adapter.getSceneCount();
    }

    @Override
    public boolean hasLeftPage()
    {
        return currentPage > 1;
    }

    public PageBase getPrevPage()
    {
        return prevPage;
    }

    public PageBase getNextPage()
    {
        return nextPage;
    }

    public PageRenderer getRenderer()
    {
        return renderer;
    }

    public PageBase getFarPrevPage()
    {
        return farPrevPage;
    }

    public PageBase getFarNextPage()
    {
        return farNextPage;
    }

    public PageBase getBackPage()
    {
        return backPage;
    }

    public PageBase getFarBackPage()
    {
        return farBackPage;
    }

    @Override
    public boolean isAtEnd()
    {
        return true;
    }

    @Override
    public boolean isAtStart()
    {
        return true;
    }

    /**
     * Reads only offset, not the animation state. A drag makes it true, and the end of an
     * animation, which zeroes offset, makes it false again.
     */
    public boolean isAnimating()
    {
        return (double)Math.abs(offset) > 1.0E-006D;
    }

    /**
     * Passes the point to the loupe geometry as integer offsets, truncating any fraction.
     */
    @Override
    public void setFocus(float f, float f2)
    {
        renderer.resizeRenderer((int)f, (int)f2);
    }

    @Override
    public void zoomBy(float f, float f2, float f3)
    {
    }

    @Override
    public float getEdgeOffset()
    {
        return offset;
    }

    /**
     * Controls whether PageRenderer reports itself drawable.
     */
    @Override
    public void setTouching(boolean touching) {
        enabled = touching;
    }

    /**
     * Reloads the slots only when new_page differs from currentPage.
     */
    @Override
    public void setCurrentPage(int new_page)
    {
        updatePages(new_page, false);
    }

    /**
     * Forces a full reload with bitmaps; skipped before any page has been set.
     */
    @Override
    public void reloadPage()
    {
        if (currentPage == 0)
            return;
        else
            updatePages(currentPage, true);
    }

    @Override
    public void onActivityAttached(Activity activity) {
        margin = (int)(ScreenUtils.getDensity(activity) * 0.0F);
    }

    /**
     * Forwards to the current animation's onStop; under AnimatingState at full progress this can
     * end the animation.
     */
    public void onViewAttached(View view)
    {
        animation.onStop(view);
    }

    /**
     * Forwards to the current animation's measureFrame, which under AnimatingState advances
     * progress.
     */
    public void onViewDetached(View view)
    {
        animation.measureFrame(view);
    }

    /**
     * Updates the view size and relayouts every slot under the lock, then informs the scroll
     * listener outside it.
     */
    public void onSizeChanged(int width, int height)
    {
        synchronized (this) {
            viewWidth = width;
            viewHeight = height;
            renderer.setRendererSize(width, height);
            prevPage.relayout();
            nextPage.relayout();
            farPrevPage.relayout();
            farNextPage.relayout();
            backPage.relayout();
            farBackPage.relayout();
        }

        if (scrollListener != null)
            scrollListener.onSizeChanged(width, height);
    }

    /**
     * Gives a loaded bitmap to the slot whose page number matches. Slots are checked in a fixed
     * order and the first match wins. Reading right to left on page 1 in a single spread, prevPage
     * and nextPage both show page 1, and prevPage gets the bitmap.
     */
    @Override
    public void onPageLoaded(int new_page, Bitmap bitmap, int i, int j)
    {
        synchronized (this) {
            AnimatedPage pp = null;
            if (new_page == prevPage.getPageNumber()) {
                pp = prevPage;
            } else if (new_page == nextPage.getPageNumber()) {
                pp = nextPage;
            } else if (new_page == farPrevPage.getPageNumber()) {
                pp = farPrevPage;
            } else if (new_page == farNextPage.getPageNumber()) {
                pp = farNextPage;
            } else if (new_page == backPage.getPageNumber()) {
                pp = backPage;
            } else if (new_page == farBackPage.getPageNumber()) {
                pp = farBackPage;
            }
            // A slot that already has a bitmap keeps it, so a late or repeated load for the same
            // page is dropped.
            if (pp != null && !pp.hasBitmap()) {
                pp.setBitmap(indexToOffset(new_page), bitmap, i, j);
            }
        }
    }
}
