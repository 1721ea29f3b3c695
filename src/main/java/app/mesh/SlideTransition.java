/*
 * Slides the target layer out and the overlay layer in along one axis by moving both with offsets
 * instead of reshaping geometry. setTarget and setOverlay each choose start and end offsets from
 * the direction code, and the position getters interpolate linearly between them. getInterpolation
 * eases progress with a decelerating curve.
 */
package app.mesh;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import transition.TransitionRenderer;

public class SlideTransition extends BaseShape {
    private int direction;
    private int width;
    private int height;
    private int startLeft;
    private int startTop;
    private int endLeft;
    private int endTop;
    private int startRight;
    private int startBottom;
    private int endRight;
    private int endBottom;
    /**
     * For this library class, a factor of 0.8 gives the curve 1 - (1 - t)^1.6, which eases less
     * strongly than the default factor of 1.
     */
    private Interpolator interpolator = new DecelerateInterpolator(0.8f);

    public SlideTransition(ShapeConfig config) {
        super(config);
        direction = config.getTransitionType();
        width = config.getViewWidth();
        height = config.getViewHeight();
    }

    @Override
    public void setTarget(TransitionRenderer.ImageLayer prev) {
        super.setTarget(prev);
        startLeft = 0;
        startTop = 0;
        endLeft = 0;
        endTop = 0;
        // For code 260 the target moves from x 0 to the view width, 516 moves it toward negative
        // x, 772 toward positive y and 1028 toward negative y; any other code leaves both offsets
        // at zero.
        switch (direction) {
            case 260:
                endLeft = width;
                break;
            case 516:
                endLeft = -width;
                break;
            case 772:
                endTop = height;
                break;
            case 1028:
                endTop = -height;
                break;
        }
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer prev) {
        super.setOverlay(prev);
        startRight = 0;
        startBottom = 0;
        endRight = 0;
        endBottom = 0;
        // The overlay starts one view size away on the opposite side and ends at zero: for 260
        // with width 400 at progress 0.5 it is at x -200 while the target is at 200, so the two
        // stay edge to edge.
        switch (direction) {
            case 260:
                startRight = -width;
                break;
            case 516:
                startRight = width;
                break;
            case 772:
                startBottom = -height;
                break;
            case 1028:
                startBottom = height;
                break;
        }
    }

    @Override
    public float getInterpolation(float progress) {
        return interpolator.getInterpolation(progress);
    }

    @Override
    public float getOverlayY(float progress) {
        // End offsets are zero after setOverlay, so the overlay offset shrinks linearly from its
        // start to nothing.
        return startBottom + (endBottom - startBottom) * progress;
    }

    @Override
    public float getOverlayX(float progress) {
        return startRight + (endRight - startRight) * progress;
    }

    @Override
    public float getTargetY(float progress) {
        return startTop + (endTop - startTop) * progress;
    }

    @Override
    public float getTargetX(float progress) {
        return startLeft + (endLeft - startLeft) * progress;
    }
}
