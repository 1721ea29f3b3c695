package app.pager.scroll;

import android.app.Activity;
import android.graphics.Bitmap;

import app.comic.reader.ViewerFragment;

/**
 * What the page reader asks of its pager: the single page (PagerView) in portrait and the spread
 * (PagerScroller) in landscape. Pages are numbered from 1; offsets are in pages.
 */
public interface PageController {

    /** Told when the view the pages are drawn in gets its size. */
    interface Listener {
        void onSizeChanged(int width, int height);
    }

    /** Told when an animation of the pager has ended. */
    interface AnimationCallback {
        void onAnimationEnd(PageController controller);
    }

    void setListener(Listener listener);

    void onActivityAttached(Activity activity);

    /** A page the frame loader has decoded, in the slot it was asked for. */
    void onPageLoaded(int slot, Bitmap bitmap, int width, int height);

    void setCurrentPage(int page);

    void reloadPage();

    void zoomBy(float scaleFactor, float focusX, float focusY);

    void scrollBy(float distanceX, float distanceY);

    void setFocus(float x, float y);

    void setTouching(boolean touching);

    /** How far the current page is dragged to a side, in pages (negative to the left). */
    float getEdgeOffset();

    boolean hasRightPage();

    boolean hasLeftPage();

    boolean isAtStart();

    boolean isAtEnd();

    /** An animation is running. */
    boolean isBusy();

    void animateDirection(ViewerFragment.MoveDirection direction, int duration, AnimationCallback callback);

    void animateScroll(float distanceX, float distanceY, int duration, AnimationCallback callback);
}
