/*
 * Moves the target layer from its place toward an offset of one view width, one view height or
 * both, eased by a decelerating curve. setTarget picks the offset from transitType. getTargetX and
 * getTargetY interpolate linearly from the start offset, which stays 0 here, to that end offset,
 * and the vertices are pushed to depth 0.1.
 */
package app.mesh;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import transition.TransitionRenderer.ImageLayer;

public class SlideInMesh extends BaseShape {
    private int startX, startY, endX, endY;
    private int transitType, width, height;
    private Interpolator interpolator = new DecelerateInterpolator(0.8f);

    public SlideInMesh(ShapeConfig cfg) {
        super(cfg);
        transitType = cfg.getTransitionType();
        width = cfg.getViewWidth();
        height = cfg.getViewHeight();
    }

    @Override
    public void setTarget(ImageLayer layer) {
        super.setTarget(layer);
        // Reset on every setTarget, so a type not listed below leaves the end offset at 0 and
        // nothing moves.
        startX = startY = endX = endY = 0;

        // the transition type selects the direction of the offset
        switch (transitType) {
            // Each case sets the end offset to a signed width, height or both, which picks the
            // direction along each axis. The diagonal cases set both axes.
            case 259:
                endX = width;
                break;
            case 264:
                endX = width;
                endY = height;
                break;
            case 268:
                endX = width;
                endY = -height;
                break;
            case 515:
                endX = -width;
                break;
            case 520:
                endX = -width;
                endY = height;
                break;
            case 524:
                endX = -width;
                endY = -height;
                break;
            case 771:
                endY = height;
                break;
            case 1027:
                endY = -height;
                break;
        }
    }

    @Override
    public float[] getTargetVertices(float progress) {
        // Treats the array from BaseShape as x, y, z triples and sets z of the first four vertices
        // to 0.1.
        float[] vertices = super.getTargetVertices(progress);
        for (int i = 0; i < 4; i++) {
            vertices[(i * 3) + 2] = 0.1f;
        }
        return vertices;
    }

    @Override
    public float getInterpolation(float progress) {
        // A DecelerateInterpolator with factor 0.8 gives 1 - (1 - t)^1.6, so t = 0.5 maps to about
        // 0.67.
        return this.interpolator.getInterpolation(progress);
    }

    @Override
    public float getTargetY(float progress) {
        float y = (float) this.startY;
        // For case 771 with a height of 1920, progress 0.25 gives a y offset of 480.
        return y + (((float) (this.endY - this.startY)) * progress);
    }

    @Override
    public float getTargetX(float progress) {
        float x = (float) this.startX;
        return x + (((float) (this.endX - this.startX)) * progress);
    }
}
