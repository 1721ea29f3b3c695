/*
 * Drives a zoomable, horizontally paged viewer. It keeps one current page and up to two neighbours
 * on each side, sizes them to fit the view, moves them by pinch zoom and drag scroll within
 * bounds, and slides them in fling and page-turn animations. The current page is replaced rather
 * than edited when motion changes. animateDirection and animateScroll install an AnimatedPage and
 * an AnimatingState, notifyAnimationEnd advances the shared progress, and notifyAnimationStart
 * detects the end and posts the switch back to a SettledPage at the final position. Neighbour
 * pages place themselves from the current page's edges, and PageSource hands current-page geometry
 * to a LoupeGeometry engine. Most mutators lock on this instance, because the index, offsets and
 * animation fields are shared with the runnable posted to the view.
 */
package app.pager.scroll;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import app.bitmapfont.DataFactory;
import app.bitmapfont.Page;
import app.comic.reader.ViewerFragment;
import app.config.BitmapPool;
import app.config.FrameLoader;
import app.config.ScreenUtils;
import app.loupe.DefaultLoupeGeometry;
import app.loupe.LoupeGeometry;
import app.render.DefaultTransform;
import app.render.FrameTimer;
import app.render.Transform;
import app.render.TransformGroup;

public class PagerView implements PageController {

    public enum Side {
        LEFT, RIGHT
    }

    private PageController.Listener listener;

    /**
     * Snapshot of one item's width and height, taken in showPage before every item is cleared, so
     * a page that moves into another slot keeps its known size.
     */
    private static class PageSize {
        int width, height;
    }

    /**
     * Seeded from the screen size in the constructor and replaced by setViewSize; every fit, clamp
     * and edge test in this class measures against them.
     */
    private int viewWidth, viewHeight;

    /**
     * Timer state used while no animation runs; it only adds its label, so onStop and measureFrame
     * behave as in FrameTimer.
     */
    private class IdleState extends FrameTimer
    {
        @Override
        public String getLabel() {
            return "NONE";
        }


    }

    /**
     * Timer state for one running animation: measureFrame turns frame time into progress, and
     * onStop notices the end and schedules the return to a settled page.
     */
    private class AnimatingState extends FrameTimer
    {
        /**
         * A long, so the compound addition below truncates each float frame interval to a whole
         * number before adding it.
         */
        private long elapsed = 0;

        /**
         * Counts onStop calls made after progress reached 1, so that completion is scheduled
         * exactly once.
         */
        private int endFrameCount = 0;

        @Override
        public void onStop(View view) {

            super.onStop(view);

            // Until measureFrame has pushed progress to 1 there is nothing to finish, and the
            // counter stays at zero.
            if (progress < 1.0f) {

                return;

            }

            // The first onStop at full progress only raises the count to 1, so one more frame is
            // drawn at the end position. The second call schedules completion, and later calls
            // skip this block.
            if (endFrameCount == 1) {

                // RENDERMODE_WHEN_DIRTY makes a GLSurfaceView draw only when asked, which ends
                // continuous redraw once the motion is over.
                if (view instanceof GLSurfaceView) {

                    ((GLSurfaceView) view).setRenderMode(
                            GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                }

                // The switch runs later on the view's UI thread, under the same lock as the
                // animate methods. The identity check drops it if a newer animation has replaced
                // this state in the meantime, so that animation's page is not overwritten.
                view.post(new Runnable() {
                    @Override
                    public void run() {

                        synchronized (PagerView.this) {

                            if (animState != AnimatingState.this) {
                                return;
                            }

                            animState = new IdleState();

                            // SettledPage copies the animated page's size, fit and scale. The
                            // offset is set to the end point because a settled page reads its
                            // position from the offset, not from the interpolators.
                            currentPage = new SettledPage(currentPage);

                            currentPage.setOffset(
                                    (int) endX,
                                    (int) endY);

                            callback.onAnimationEnd(PagerView.this);

                        }
                    }
                });
            }
            endFrameCount++;
        }

        @Override
        public void measureFrame(View view) {

            super.measureFrame(view);

            // Time between the two most recent frames, taken from the FrameTimer fields that
            // super.measureFrame has just updated.
            float frameInterval = lastFrameTime - previousFrameTime;

            // A frame slower than the running average counts only as the average, so a stall slows
            // the animation instead of making it jump. With no average yet, the raw interval is
            // used.
            if (averageFrame > 0.0f && frameInterval > averageFrame) {

                frameInterval = averageFrame;

            }

            elapsed += frameInterval;

            // Fraction of the duration elapsed, clamped to 1 below; for example, 150 elapsed of a
            // 300 duration gives 0.5.
            progress = (float) elapsed / (float) animDuration;

            if (progress > 1.0f) {

                progress = 1.0f;

            }

        }

        @Override
        public String getLabel() {
            return "ANIMATING";
        }
    }

    /**
     * Start and end values shared by every AnimatedPage and AnimatingState; each animate call
     * overwrites them, so they describe only one animation at a time.
     */
    private float startScale, endScale;
    private float startX, endX;
    private float startY, endY;
    private int animDuration;

    /**
     * Animation position from 0 to 1: reset by the animate methods, advanced by
     * AnimatingState.measureFrame, and read by AnimatedPage.
     */
    private float progress = 0.0f;

    /**
     * Four indices in order, shared by every PageItem through getIndices; getIndexCount reports
     * its length.
     */
    private static final short[] INDEX_ORDER = { 0, 1, 2, 3 };

    /**
     * Index of the page shown. The has-page checks treat valid pages as 1 through the scene count,
     * and reloadPage treats 0 as nothing shown yet.
     */
    private int currentIndex = 0;

    private BitmapPool bitmapCache = BitmapPool.getInstance();

    private Interpolator xInterpolator = null;
    private Interpolator yInterpolator = null;

    private PageSource pageSource = null;

    private boolean touching = false;

    private DataFactory pageProvider;

    private FrameLoader view;

    private boolean rtl;

    /**
     * Either an IdleState or the AnimatingState of the running animation; it is replaced by the
     * animate methods and by the completion posted from AnimatingState.
     */
    private FrameTimer animState;
    /**
     * Replaced rather than changed in place when an animation starts or ends, so code holding an
     * earlier reference keeps reading that object's state.
     */
    private ZoomPage currentPage = null;
    private AdjacentPage leftPage = null;
    private AdjacentPage rightPage = null;
    private FarPage farLeftPage = null;
    private FarPage farRightPage = null;
    private AnimationCallback callback;

    /**
     * Starts idle with an empty settled page and takes the view size from the screen until
     * setViewSize reports the real size.
     */
    public PagerView(Activity activity, DataFactory pageProvider, FrameLoader view, boolean rtl) {
        this.pageProvider = pageProvider;
        this.view = view;
        this.rtl = rtl;
        animState = new IdleState();
        currentPage = new SettledPage(null);
        // neighbours swap sides when reading right-to-left
        if (rtl) {
            leftPage = new AdjacentPage(Side.RIGHT);
            rightPage = new AdjacentPage(Side.LEFT);
            farLeftPage = new FarPage(Side.RIGHT);
            farRightPage = new FarPage(Side.LEFT);
        } else {
            leftPage = new AdjacentPage(Side.LEFT);
            rightPage = new AdjacentPage(Side.RIGHT);
            farLeftPage = new FarPage(Side.LEFT);
            farRightPage = new FarPage(Side.RIGHT);
        }
        // Engine-backed source; setViewSize and setFocus feed it the view size and the focus
        // point.
        pageSource = new PageSource(new DefaultLoupeGeometry());
        viewWidth = ScreenUtils.getScreenWidth(activity);
        viewHeight = ScreenUtils.getScreenHeight(activity);
    }

    /**
     * True when the zoomed page is taller than the view and a gap shows above or below it. For
     * example, view height 1920 with a page 2000 tall at zoom 1 and its top at 10 gives true; a
     * page that fits is never reported.
     */
    public boolean isOversizedVertically()
    {
        float curHeight = currentPage.getHeight() * currentPage.getZoom();
        float curY = currentPage.getY();
        if (curHeight > viewHeight && (curY > 0 || curY + curHeight < viewHeight))
            return true;
        return false;
    }

    /**
     * The user scale kept on the ZoomPage is clamped to 1..2. The offset is then recomputed so the
     * point under the focus stays put, and clamped so no gap beyond the fit padding opens at an
     * edge.
     */
    @Override
    public void zoomBy( float scaleFactor, float offsetX, float offsetY)
    {
        synchronized (this) {
            float oldScale = currentPage.getScale2();
            float newScale = oldScale * scaleFactor;
            if (newScale < 1)
                newScale = 1;
            else if (newScale > 2)
                newScale = 2;

            currentPage.setScale(newScale);
            // Ratio actually applied after clamping; for example, scale 1.5 asked to grow by 2 is
            // clamped to 2, giving a ratio of 4/3 instead of 2.
            float scale = newScale / oldScale;

            // Keeps the focus point fixed: with offset 0, focus 100 and ratio 2, newX = 100 - (100
            // - 0) * 2 = -100, so the content point that was at 100 stays under the focus.
            float newX = offsetX - (offsetX - currentPage.getOffsetX()) * scale;
            float newY = offsetY - (offsetY - currentPage.getOffsetY()) * scale;

            // The left edge may not move right of the fit padding; otherwise the right edge may
            // not move left of viewWidth minus the padding. getZoom already reflects the new scale
            // set above.
            if (newX > currentPage.getPad())
                newX = currentPage.getPad();
            else
            if (newX + (currentPage.getWidth() * currentPage.getZoom()) + currentPage.getPad() < viewWidth)
                newX = viewWidth - (currentPage.getWidth() * currentPage.getZoom()) - currentPage.getPad();

            // Same clamp vertically against the fit offset, so the top and bottom stay within the
            // vertical centring margin.
            if (newY > currentPage.getFitOffsetY())
                newY = currentPage.getFitOffsetY();
            else
            if (newY + (currentPage.getHeight() * currentPage.getZoom()) + currentPage.getFitOffsetY() < viewHeight)
                newY = viewHeight - (currentPage.getHeight() * currentPage.getZoom()) - currentPage.getFitOffsetY();

            currentPage.setOffset(newX, newY);

        }
    }

    /**
     * Rebuilds layout for a new view size. The current page is refit and its user zoom reset to 1,
     * the adjacent pages are refit, and the far pages keep their old fit.
     */
    public void setViewSize(int w, int h) {
        synchronized (this) {
            viewWidth = w;
            viewHeight = h;
            pageSource.resize(w, h);
            currentPage.recalcFit();
            currentPage.setScale(1.0f);
            leftPage.recalcFit();
            rightPage.recalcFit();


        }
        // The listener is called after the lock has been released.
        if (listener != null) {
            listener.onSizeChanged(w, h);
        }
    }

    /**
     * Doubles the index with a shift, so 3 becomes 6; PageItem stores the result as its loaded
     * index.
     */
    private int indexToSlot(int index)
    {
        return index << 1;
    }

    // overshoot tension: fling distance relative to the overscroll, capped at 2
    private float ratio(float a, float b) {

        if (a < 0)
            a = -a;

        if (b < 0)
            b = -b;

        // A zero or near-zero overscroll would divide by almost nothing, so it takes the maximum
        // tension of 2 directly.
        if (b < 0.000001)
            return 2.0f;

        // For example, a fling of 300 against an overscroll of 200 gives 1.5, while 300 against
        // 100 gives 3 and is capped to 2; signs were dropped above.
        float r = a / b;

        if (r > 2.0f)
            return 2.0f;

        return r;
    }

    public PageItem getCurrentPage()
    {
        return currentPage;
    }

    public PageItem getLeftPage() {
        return leftPage;
    }

    public PageItem getFarLeftPage() {
        return farLeftPage;
    }

    public PageItem getRightPage() {
        return rightPage;
    }

    public PageItem getFarRightPage() {
        return farRightPage;
    }

    /**
     * Moves to a page index and rebuilds all five items for it; without force, an unchanged index
     * does nothing.
     */
    private void showPage(int index, boolean force)
    {
        synchronized (this) {
            if (!force && currentIndex == index)
                return;

            PageItem pages[] = new PageItem[] {
                    currentPage, leftPage, rightPage, farLeftPage, farRightPage
            };

            // Sizes are keyed by each item's index as computed from the old currentIndex, so this
            // loop must run before currentIndex changes; when two items share a key, the later
            // one's size is kept.
            SparseArray<PageSize> pageSourceSizes
                    = new SparseArray<PageSize>();

            for (int i = 0; i < 5; i++) {

                PageItem page = pages[i];
                int slot = page.getIndex();
                PageSize pageSize = new PageSize();
                pageSize.width = page.getWidth();
                pageSize.height = page.getHeight();
                pageSourceSizes.put(slot, pageSize);

            }

            // From here on, every getIndex call reflects the new page, including the lookups
            // below.
            currentIndex = index;

            // clear returns each bitmap to the pool and zeroes the sizes, which is why the sizes
            // were captured first.
            for (int i = 0; i < pages.length; i++) {

                pages[i].clear();

            }

            Page page = pageProvider.getScene(currentIndex);

            if (force) {

                Bitmap bitmap = view.loadBitmap(page.getSceneNo(),
                        null);
                currentPage.setBitmap(indexToSlot(currentIndex), bitmap);
                bitmapCache.release(bitmap);

            } else {

                // getPageWidth and getPageHeight are passed as the width and height; the bitmap
                // arrives later through onPageLoaded.
                currentPage.setImageInfo(indexToSlot(currentIndex),
                            page.getPageWidth(), page.getPageHeight());

            }

            // leftPage and farLeftPage always resolve to the next one and two pages, and rightPage
            // and farRightPage to the previous ones. Each is filled only when the check above it
            // passes, with its size taken from the snapshot under its new index, or 0 by 0. Moving
            // from 3 to 4, leftPage becomes 5 and takes the old far-left size, while rightPage
            // becomes 3 and takes the old current size.
            if (hasRightPage()) {
                PageSize pageSize = pageSourceSizes.get(leftPage.getIndex());
                leftPage.setImageInfo(indexToSlot(leftPage.getIndex()),
                        pageSize != null ? pageSize.width : 0,
                        pageSize != null ? pageSize.height : 0);
            }
            if (hasLeftPage()) {
                PageSize pageSize = pageSourceSizes.get(rightPage.getIndex());
                rightPage.setImageInfo(indexToSlot(rightPage.getIndex()),
                        pageSize != null ? pageSize.width : 0,
                        pageSize != null ? pageSize.height : 0);
            }
            if (hasFarRightPage()) {
                PageSize pageSize = pageSourceSizes.get(farLeftPage.getIndex());
                farLeftPage.setImageInfo(indexToSlot(farLeftPage.getIndex()),
                        pageSize != null ? pageSize.width : 0,
                        pageSize != null ? pageSize.height : 0);
            }
            if (hasFarLeftPage()) {
                PageSize pageSize = pageSourceSizes.get(farRightPage.getIndex());
                farRightPage.setImageInfo(indexToSlot(farRightPage.getIndex()),
                        pageSize != null ? pageSize.width : 0,
                        pageSize != null ? pageSize.height : 0);
            }
        }
        // The redraw is requested after the lock has been released.
        view.refresh();
    }


    @Override
    public void reloadPage() {

        if (currentIndex == 0)
            return;

        showPage(currentIndex, true);
    }

    @Override
    public void onPageLoaded(int slot, Bitmap bitmap, int width, int height) {

        synchronized (this) {

            PageItem item = null;
            if (slot == currentIndex)
            {
                item = currentPage;
            }
            else
            if (slot == currentIndex + 1) {

                item = leftPage;

            }
            else

            if (slot == currentIndex - 1) {

                item = rightPage;

            }
            else

            if (slot == currentIndex + 2) {

                item = farLeftPage;

            } else if (slot == currentIndex - 2) {

                item = farRightPage;
            }

            // An item that already has a bitmap keeps it, so a late or repeated load does not
            // replace it; the stored index is the doubled slot, matching showPage.
            if (item != null && !item.hasBitmap())
            {
                item.setBitmap(indexToSlot(slot), bitmap);
            }

        }

    }

    @Override
    public float getEdgeOffset() {

        {

            if (currentPage.getMinX() > 0) {
                return currentPage.getMinX() / (float) viewWidth;
            }

            // getMaxY here is the page's right edge plus its horizontal padding.
            float scaledWidth = currentPage.getMaxY();

            // For example, with a view 1000 wide and the padded right edge at 800, the result is
            // -(1 - 0.8) = -0.2.
            if (scaledWidth < viewWidth) {
                return -(1.0f - (scaledWidth) / (float) viewWidth);

            }
        }

        return 0.0f;
    }


    @Override
    public void setTouching(boolean b) {
        touching = b;

    }


    @Override
    public void scrollBy(float distanceX, float distanceY)
    {
        synchronized (this) {

            int curHeight = (int) (currentPage.getHeight() * currentPage.getZoom());

            // A page no taller than the view cannot scroll vertically, so vertical movement is
            // dropped.
            if (viewHeight >= curHeight)
                distanceY = 0;

            // Positive distances move the content left or up, since they are subtracted from the
            // offset.
            float newX = currentPage.getOffsetX() - distanceX;
            float newY = currentPage.getOffsetY() - distanceY;
            // The page may be dragged at most one view width plus its padding off either side;
            // with width 1000 and pad 0, newX stays within -1000..1000.
            if (newX - currentPage.getPad() > viewWidth)
                newX = viewWidth + currentPage.getPad();
            else
            if (newX + currentPage.getPad() < -viewWidth)
                newX = -viewWidth - currentPage.getPad();
            currentPage.setOffset(newX, newY);
            float right = newX + currentPage.getWidth() * currentPage.getZoom();
            // Only one neighbour is positioned. A gap on the left puts the left page one view
            // width before the current offset; otherwise, a gap on the right puts the right page
            // at the current page's right edge.
            if (newX > 0)
            {
                leftPage.setOffset(newX - viewWidth, leftPage.getOffsetY());
            }
            else
            if (right < viewWidth)
            {
                rightPage.setOffset(right, rightPage.getOffsetY());
            }

        }
    }

    @Override
    public boolean hasRightPage() {

        return currentIndex < pageProvider.getSceneCount();

    }

    /**
     * A previous page exists only from index 2 upward; showPage uses this check to gate rightPage.
     */
    @Override
    public boolean hasLeftPage() {

        return currentIndex > 1;
    }

    @Override
    public boolean isAtEnd() {

        return (int) currentPage.getMaxY() <= viewWidth;
    }

    @Override
    public boolean isAtStart() {

        return (int) currentPage.getMinX() >= 0;
    }

    @Override
    public void setFocus(float x, float y) {
        pageSource.focus((int) x, (int) y);
    }

    @Override
    public void onActivityAttached(Activity activity) {
    }

    @Override
    public void setListener(PageController.Listener listener) {
        this.listener = listener;
    }

    public FrameLoader getView() {
        return view;
    }

    /**
     * Page at rest: its position is the stored offset, and its zoom is the user scale times the
     * fit scale.
     */
    private class SettledPage extends ZoomPage
    {

        public SettledPage(PageItem item) {

            super(item);
        }

        @Override
        public float getX() {

            return getOffsetX();

        }

        @Override
        public float getY() {

            return getOffsetY();
        }

        @Override
        public float getZoom() {

            return scale * super.getBaseScale();
        }

    }

    /**
     * Page in motion: each read interpolates between the shared start and end values at the shared
     * progress, so the page moves as AnimatingState advances without being updated itself.
     */
    private class AnimatedPage extends ZoomPage {

        public AnimatedPage(PageItem previousPage) {

            super(previousPage);

        }

        @Override
        public float getX() {

            float value = xInterpolator.getInterpolation(progress);

            return startX + (endX - startX) * value;
        }

        @Override
        public float getY() {

            float value = yInterpolator.getInterpolation(progress);

            return startY + (endY - startY) * value;
        }

        @Override
        public float getZoom() {

            // Zoom is linear in progress rather than eased; both animate methods set the start and
            // end scale equal, so the zoom stays constant there.
            return (startScale + (endScale - startScale) * progress)
                    * super.getBaseScale();
        }
    }

    /**
     * Base for every page slot. It holds the loaded index, page size, fit scale and offsets, and
     * turns subclass position and zoom into transform values.
     */
    public abstract class PageItem extends DefaultTransform {

        /**
         * Scale that fits the page to the view, set by recalcFit; ZoomPage multiplies its user
         * scale on top of it.
         */
        private float fitScale = 1.0f;
        private float offsetX = 0.0f;
        private float offsetY = 0.0f;
        /**
         * Margins from the last fit, copied from the offsets in recalcFit; they bound scrolling
         * and zooming and stay fixed while the offset moves.
         */
        private float padX = 0.0f;
        private float padY = 0.0f;
        private Bitmap bitmap = null;
        /**
         * Doubled page index of the content, with 0 meaning nothing loaded; setImageInfo and
         * setBitmap both compare against it to decide whether to refit.
         */
        private int loadedIndex = 0;
        private Bitmap cachedBitmap = null;
        private int width, height;

        /**
         * Copies layout state from another item so a replacement current page starts where the old
         * one was; the bitmap reference is shared without a new pool acquire.
         */
        public PageItem(PageItem other) {

            if (other != null) {

                offsetX = other.offsetX;
                offsetY = other.offsetY;
                bitmap = other.bitmap;
                loadedIndex = other.loadedIndex;
                width = other.width;
                height = other.height;
                padX = other.padX;
                padY = other.padY;
                fitScale = other.fitScale;
            }

        }

        public void recycleBitmap() {
            if (bitmap != null) {
                bitmapCache.release(bitmap);
                bitmap = null;
            }
        }

        /**
         * Computes the fit scale and centring offsets from the view and page sizes; it also resets
         * the offset, discarding any scroll.
         */
        public void recalcFit() {

            if (loadedIndex != 0) {
                // A landscape view fits the page to its width with no margins.
                if (viewWidth > viewHeight) {
                    fitScale = viewWidth / (float) width;
                    offsetX = 0.0f;
                    offsetY = 0.0f;
                }
                else {
                    // In a portrait or square view, a page relatively narrower than the view fits
                    // its height and is centred horizontally. For example, a 1080 by 1920 view and
                    // a 1000 by 2000 page give scale 0.96 and offsetX (1080 - 960) / 2 = 60.
                    if (viewWidth / (float) viewHeight >= width / (float)height) {
                        fitScale = viewHeight / (float)height;
                        offsetX = (viewWidth - width * fitScale) / 2.0f;
                        offsetY = 0.0f;

                    } else {
                        // A relatively wider page fits the width and is centred vertically.
                        fitScale = viewWidth / (float) width;
                        offsetX = 0.0f;
                        offsetY = (viewHeight - height * fitScale) / 2.0f;
                    }
                }

                // The margins are kept so that later scrolling and zooming can clamp back to them.
                padX = offsetX;
                padY = offsetY;
            } else {
                fitScale = 1.0f;
                offsetY = 0.0f;
                offsetX = 0.0f;
            }
        }

        /**
         * Declares which page the item shows, and its size, before any bitmap arrives. Any held
         * bitmap is released, and the size is replaced and refit only when the index changes, so
         * repeating the same index keeps the old size.
         */
        public void setImageInfo(int slot, int newWidth, int newHeight) {

            recycleBitmap();

            boolean notifyChange = (loadedIndex != slot);
            loadedIndex = slot;

            if (notifyChange) {
                width = newWidth;
                height = newHeight;
                recalcFit();
            }

        }

        /**
         * Installs a bitmap for an index; a null bitmap empties the item, which is how clear
         * works.
         */
        public void setBitmap(int index, Bitmap bitmap) {

            // A refit is needed when the index changes, or when a bitmap arrives for an item with
            // no size yet. Otherwise, a size set earlier by setImageInfo is kept even if the
            // bitmap's size differs.
            boolean doRecalcFit = (loadedIndex != index ||
                    width == 0 && height == 0 && bitmap != null);

            recycleBitmap();
            loadedIndex = index;
            this.bitmap = bitmap;

            if (bitmap != null)
            {
                // Each installed bitmap is acquired from the pool here and released in
                // recycleBitmap when it is replaced or cleared.
                bitmapCache.acquire(this.bitmap);

                if (doRecalcFit)
                {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    recalcFit();
                }
            }
            else
            {
                // The size is zeroed, but recalcFit is not run, so the fit scale and pads stay as
                // they were.
                width = 0;
                height = 0;
            }

        }

        public void setOffset(float x, float y) {

            offsetX = x;
            offsetY = y;

        }

        public abstract int getIndex();

        public boolean hasBitmap() {

            return bitmap != null;
        }

        public boolean isLoaded() {

            return loadedIndex != 0;
        }

        public boolean isReady() {

            return isLoaded();
        }

        void clear() {

            setBitmap(0, null);
        }

        @Override
        public int getIndexCount() {

            return INDEX_ORDER.length;
        }

        /**
         * Position divided by zoom: an x of 200 at zoom 2 gives a translation of 100 in unscaled
         * page units.
         */
        @Override
        public float getTranslateX() {

            return getX() / getZoom();
        }

        @Override
        public float getTranslateY() {

            return getY() / getZoom();
        }

        @Override
        public float getScale4() {

            return getZoom();
        }

        public float getBaseScale() {

            return fitScale;
        }

        public abstract float getX();
        public abstract float getY();

        public abstract float getZoom();

        public short[] getIndices() {

            return INDEX_ORDER;
        }

        /**
         * Four 2D corners of a quad, scaled by the factor and divided by the given view size, in
         * the order (0, h), (0, 0), (w, h), (w, 0). The parameters hide the class's view size
         * fields.
         */
        public float[] getVertices( int viewWidth, int viewHeight, float scale)
        {

            return new float[] {
                    0.0f, height * scale / viewHeight,
                    0.0f, 0.0f,
                    width * scale / viewWidth, height * scale / viewHeight,
                    scale * width / viewWidth, 0.0f
            };
        }

        /**
         * The same four corners as getVertices, as triples in pixel units with a zero third
         * component.
         */
        public float[] getTexCoords() {

            return new float[] { 0.0f, height, 0.0f, 0.0f, 0.0f,
                    0.0f, width, height, 0.0f, width, 0.0f,
                    0.0f,

            };
        }

        public float getPad() {

            return padX;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getHeight() {
            return height;
        }

        public int getLoadedIndex() {
            return loadedIndex;
        }

        public int getWidth() {
            return width;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public float getOffsetX() {
            return offsetX;
        }

        public float getFitOffsetY() {

            return padY;
        }

    }

    /**
     * Immediate neighbour whose horizontal position is derived from the current page's edges on
     * every read, so it follows drags and animations without being moved; only its vertical offset
     * is stored.
     */
    private class AdjacentPage extends PageItem
    {

        private Side side;

        public AdjacentPage(Side side) {

            super(null);
            this.side = side;

        }

        /**
         * Because the constructor swaps sides for right-to-left reading, the item stored in
         * leftPage resolves to currentIndex + 1 in both directions, and rightPage to currentIndex
         * - 1.
         */
        @Override
        public int getIndex() {
            if (rtl)
                return side == Side.LEFT ? (currentIndex - 1) : (currentIndex + 1);
            else
                return side == Side.LEFT ? (currentIndex + 1) : (currentIndex - 1);
        }

        /**
         * Loaded and also in view: a left-side item needs a gap left of the current page wider
         * than its own pad, and a right-side item needs a matching gap on the right.
         */
        @Override
        public boolean isReady() {

            if (!super.isReady())
                return false;

            if (side == Side.LEFT) {

                boolean retBool = currentPage.getMinX() - getPad() > 0.0f;
                return retBool;

            }

            return currentPage.getMaxY() + getPad() < viewWidth;
        }

        /**
         * Placed edge to edge with the current page: a left-side item ends at the current page's
         * padded left edge, shifted by its own pad, and a right-side item starts at the padded
         * right edge plus its pad.
         */
        @Override
        public float getX() {

            if (side == Side.LEFT) {

                return currentPage.getMinX() - viewWidth
                        + getPad();

            }

            return currentPage.getMaxY() + getPad();
        }

        @Override
        public float getY() {

            return getOffsetY();
        }

        /**
         * Neighbours show at fit scale only; the user zoom applies to the current page alone.
         */
        @Override
        public float getZoom() {

            return getBaseScale();
        }

    }

    /**
     * Second neighbour on each side, kept loaded ahead of need; its position and zoom are fixed at
     * 0, so it supplies content but no placement.
     */
    private class FarPage extends PageItem {

        private Side side;

        public FarPage(Side side) {

            super(null);
            this.side = side;

        }

        /**
         * As with the adjacent items, farLeftPage resolves to currentIndex + 2 and farRightPage to
         * currentIndex - 2 in both reading directions.
         */
        @Override
        public int getIndex() {

            if (rtl)
                return side == Side.LEFT ? (currentIndex - 2) : (currentIndex + 2);
            else
                return side == Side.LEFT ? (currentIndex + 2) : (currentIndex - 2);
        }

        @Override
        public float getX() {

            return 0;
        }

        @Override
        public float getY() {

            return 0;
        }

        @Override
        public float getZoom() {

            return 0;
        }

    }

    /**
     * Wraps a LoupeGeometry engine as a transform group: translation, draw mode, indices and
     * vertex data come from the engine, and its single child mesh builds vertices from the current
     * page.
     */
    public class PageSource extends TransformGroup {

        /**
         * Child transform whose vertices follow the current page's position, size and zoom, and
         * whose other values defer to the enclosing source.
         */
        public class PageMesh extends DefaultTransform {
            public float[] computeVertices(int width, int height, float scale) {

                float x = currentPage.getBaseX();
                float y = currentPage.getBaseOffset();
                float originalWidth = currentPage.getWidth();
                float originalHeight = currentPage.getHeight();
                float zoom = currentPage.getZoom();

                // Page size relative to the given size, times the scale; scale 1 with a page 1000
                // wide and a width of 2000 gives 0.5.
                float newScaleX = scale * originalWidth / width;
                float newScaleY = scale * originalHeight / height;

                return engine.buildVertices(x, y, originalWidth,
                        originalHeight, zoom, newScaleX, newScaleY);
            }

            @Override
            public int getIndexCount() {
                return PageSource.this.getIndexCount();
            }

            @Override
            public float getTranslateX() {
                return PageSource.this.getTranslateX();
            }

            @Override
            public int getDrawMode() {
                return PageSource.this.getDrawMode();
            }
            
            @Override
            public float getTranslateY() {

                return PageSource.this.getTranslateY();
            }

            public short[] getIndices() {
                return PageSource.this.getIndices();
            }

            public float[] getTexCoords() {
                return PageSource.this.getTextureCoords();
            }

        }

        private LoupeGeometry engine;

        PageSource(LoupeGeometry engine) {

            this.engine = engine;
        }

        /**
         * Field initialisers run before the constructor body, so the mesh exists before engine is
         * assigned; the mesh reaches the engine only when its methods are called.
         */
        private Transform[] processors = new Transform[] {
                new PageMesh() };

        @Override
        public float getTranslateX() {

            return engine.getTranslateX();
        }

        @Override
        public float getTranslateY() {

            return engine.getTranslateY();
        }

        @Override
        public int getDrawMode() {

            return engine.getDrawMode();
        }

        @Override
        public Transform[] getChildren() {

            return processors;
        }

        float[] getTextureCoords() {

            return engine.getVertices();
        }

        @Override
        public int getIndexCount() {

            return engine.getIndexCount();
        }

        public short[] getIndices() {

            return engine.getIndices();
        }

        public short[] getIndicesCopy() {

            return getIndices();
        }

        public float[] getVertexData() {

            return engine.getVertexData();
        }

        public short[] getIndexData() {

            return getIndices();
        }

        public float[] getTexData() {

            return engine.getTexCoordData();
        }

        public boolean isTouching() {
            return touching;
        }

        /**
         * Both of these methods feed the engine: focus sets its offset, and resize sets its view
         * size.
         */
        void focus(int atX, int atY) {

            engine.setOffset(atX, atY);
        }

        void resize(int width, int height) {

            engine.setViewSize(width, height);
        }
    }

    public PageSource getPageSource() {
        return pageSource;
    }

    /**
     * Current-page base that adds a user scale on top of the fit scale and exposes the page's
     * padded edges for clamping.
     */
    public abstract class ZoomPage extends PageItem {
        protected float scale = 1.0f;

        public ZoomPage(PageItem item) {
            super(item);
            // A non-null source must be a ZoomPage or the cast fails; every caller here passes the
            // previous current page.
            if (item != null)
                this.scale = ((ZoomPage) item).scale;
        }

        @Override
        public void setBitmap(int index, Bitmap bitmap)
        {
            // Any new bitmap, including clear's null, resets the user zoom to 1.
            super.setBitmap(index, bitmap);
            scale = 1.0f;
        }

        @Override
        public int getIndex() {
            return currentIndex;
        }

        public float getScale2() {
            return scale;
        }

        /**
         * Edge helpers from the current position: getMinX and getMaxY are the left and right edges
         * widened by the horizontal pad, and getMinY and getMaxX are the top and bottom edges
         * widened by the vertical pad.
         */
        float getMaxX() {
            return getBottomEdge() + getFitOffsetY();
        }

        float getMinX() {
            return getBaseX() - getPad();
        }

        float getMaxY() {
            return getBaseY() + getPad();
        }

        float getMinY() {
            return getBaseOffset() - getFitOffsetY();
        }

        float getBottomEdge() {
            return getBaseOffset() + getHeight() * getZoom();
        }

        float getBaseX() {
            return getX();
        }

        float getBaseY() {
            return getBaseX() + getWidth() * getZoom();
        }

        float getBaseOffset() {
            return getY();
        }

        public void setScale(float val) {
            scale = val;
        }
    }

    /**
     * A page two ahead exists while currentIndex is at most the scene count minus 2; this check
     * gates farLeftPage in showPage.
     */
    public boolean hasFarRightPage() {
        return currentIndex < pageProvider.getSceneCount() - 1;
    }

    public boolean hasFarLeftPage() {

        return currentIndex > 2;
    }

    /**
     * Any edge gap counts as moving, within a small tolerance.
     */
    public boolean isMoving() {
        return Math.abs(getEdgeOffset()) > 0.000001;
    }

    @Override
    public boolean isBusy() {
        // Busy while a horizontal gap is open or a tall page shows a vertical gap.
        return (isMoving() || isOversizedVertically());
    }

    /**
     * Forwards to the state's onStop; for an AnimatingState, this is the completion check.
     */
    public void notifyAnimationStart(View view) {

        animState.onStop(view);
    }

    /**
     * Forwards to measureFrame, which is what advances an AnimatingState's progress.
     */
    public void notifyAnimationEnd(View view) {
        animState.measureFrame(view);
    }

    @Override
    public void setCurrentPage(int index) {

        showPage(index, false);
    }

    @Override
    public void animateDirection(ViewerFragment.MoveDirection direction, int duration, final AnimationCallback doneCallback)
    {
        synchronized (this) {

            // The locals keep the position read here, because an animated page's getX and getY
            // depend on startX and endX, which are rewritten below.
            float newStartX = startX = currentPage.getX();
            float newStartY = startY = currentPage.getY();

            if (direction == ViewerFragment.MoveDirection.CURRENT)
            {
                // A gap on the right pins the padded right edge to the view, and a gap on the left
                // moves the page to its pad; otherwise it stays. With a view 1000 wide, a page 800
                // wide at zoom 1, pad 0 and its right edge at 900, the page ends at x 200.
                if (currentPage.getMaxY() < viewWidth)
                {
                    endX = viewWidth - (currentPage.getWidth() * currentPage.getZoom()) - currentPage.getPad();
                }
                else
                if (currentPage.getMinX() > 0)
                {
                    endX = currentPage.getPad();
                }
                else
                {
                    endX = newStartX;
                }

                // Same test vertically, against the fit offset.
                if (currentPage.getMaxX() < viewHeight)
                {
                    endY = viewHeight - (currentPage.getHeight() * currentPage.getZoom()) - currentPage.getFitOffsetY();
                }
                else
                if (currentPage.getMinY() > 0)
                {
                    endY = currentPage.getFitOffsetY();
                }
                else
                {
                    endY = newStartY;
                }
            }
            else
            if (direction == ViewerFragment.MoveDirection.FORWARD)
            {
                // Forward slides off to the right when reading left to right and off to the left
                // when reading right to left; the vertical position is kept.
                if (rtl)
                    endX = -(currentPage.getWidth() * currentPage.getZoom()) - currentPage.getPad();
                else
                    endX = viewWidth + currentPage.getPad();

                endY = newStartY;
            }
            else
            if (direction == ViewerFragment.MoveDirection.BACKWARD)
            {
                if (rtl)
                    endX = viewWidth + currentPage.getPad();
                else
                    endX = -(currentPage.getWidth() * currentPage.getZoom()) - currentPage.getPad();
                endY = newStartY;
            }

            // Zoom does not change during a direction animation.
            startScale = endScale = currentPage.getScale2();

            animDuration = duration;

            progress = 0.0f;

            // Installed under the lock, so a completion still pending from an earlier animation
            // sees the new state and backs off.
            animState = new AnimatingState();
            callback = doneCallback;
            xInterpolator = new DecelerateInterpolator();
            yInterpolator = new DecelerateInterpolator();
            // Wraps the current page so its position is read from the interpolation from now on.
            currentPage = new AnimatedPage(currentPage);

        }
    }

    @Override
    public void animateScroll(float distanceX, float distanceY, int durationTime, final AnimationCallback doneCallback)
    {

        synchronized (this) {

            // Target positions if the page moved the full gesture distance.
            float gestureX = currentPage.getBaseX() + distanceX;
            float gestureY = currentPage.getBaseOffset() + distanceY;

            float testRight = gestureX + currentPage.getWidth() * currentPage.getZoom();
            float testLeft = gestureX - currentPage.getPad();
            testRight += currentPage.getPad();

            startX = currentPage.getX();

            // For example, pad 0, x at -100 and a fling of 300 give a target of 200, which leaves
            // a gap on the left. endX becomes 0, with tension ratio(300, -100) = 3, capped to 2.
            if (testLeft > 0) {

                xInterpolator = new OvershootInterpolator(ratio(distanceX, currentPage.getMinX()));
                endX = currentPage.getPad();

            } else if (testRight < viewWidth) {

                xInterpolator = new OvershootInterpolator(ratio(distanceX, currentPage.getMaxY() - viewWidth));

                endX = viewWidth - (currentPage.getWidth() * currentPage.getZoom()) -
                        currentPage.getPad();

            }
            else
            {
                // Target inside bounds: a plain eased glide to it.
                xInterpolator = new DecelerateInterpolator();
                endX = gestureX;
            }

            startY = currentPage.getY();

            testRight = gestureY + currentPage.getHeight() * currentPage.getZoom();
            testLeft = gestureY - currentPage.getFitOffsetY();
            testRight += currentPage.getFitOffsetY();

            // Vertical uses the same rule, with the fit offset as the margin and getMinY and
            // getMaxX as the edges.
            if (testLeft > 0) {
                yInterpolator = new OvershootInterpolator(ratio(distanceY, currentPage.getMinY()));
                endY = currentPage.getFitOffsetY();
            }
            else
            if (testRight < viewHeight)
            {
                yInterpolator = new OvershootInterpolator(ratio(distanceY, currentPage.getMaxX() - viewHeight));

                endY = viewHeight - (currentPage.getHeight() * currentPage.getZoom()) -
                        currentPage.getFitOffsetY();
            }
            else
            {
                yInterpolator = new DecelerateInterpolator();
                endY = gestureY;
            }

            startScale = endScale = currentPage.getScale2();

            // animation in MS.
            animDuration = durationTime;

            progress = 0.0f;

            animState = new AnimatingState();
            callback = doneCallback;
            // Zoom stays constant here as well, and the new AnimatedPage takes its position from
            // the values just set.
            currentPage = new AnimatedPage(currentPage);

        }
    }

}
