/*
 * Moves the overlay from a start offset of one view width, one view height or both back to its
 * place at 0, eased by a decelerating curve. setOverlay picks the start offset from transitType.
 * It also sets the flag that isAnimated returns: false for types 256, 512, 768 and 1024, and true
 * for every other type, listed or not. Before setOverlay runs, the flag is false.
 */
package app.mesh;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import transition.TransitionRenderer.ImageLayer;

public class SlideOutMesh extends BaseShape {
    private boolean reversed;
    private int startX, startY, endX, endY;
    private int transitType, width, height;
    private Interpolator interpolator = new DecelerateInterpolator(0.8f);

    public SlideOutMesh(ShapeConfig cfg) {
        super(cfg);
        transitType = cfg.getTransitionType();
        width = cfg.getViewWidth();
        height = cfg.getViewHeight();
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        // Treats the array from BaseShape as x, y, z triples and sets z of the first four vertices
        // to 0.1.
        float[] vertices = super.getOverlayVertices(progress);
        for (int i = 0; i < 4; i++) {
            vertices[(i * 3) + 2] = 0.1f;
        }
        return vertices;
    }

    @Override
    public void setOverlay(ImageLayer layer) {
        super.setOverlay(layer);
        reversed = true;
        // Reset on every setOverlay, so an unlisted type starts at offset 0 and does not move.
        startX = startY = endX = endY = 0;

        // the transition type selects the start offset; some types also clear the flag
        switch (transitType) {
            // Pairs such as 256 and 257 share a start offset and differ only in the flag.
            case 256:
                startX = width;
                reversed = false;
                break;
            case 257:
                startX = width;
                break;
            case 262:
                startX = width;
                startY = height;
                break;
            case 266:
                startX = width;
                startY = -height;
                break;
            case 518:
                startX = -width;
                startY = height;
                break;
            case 522:
                startX = -width;
                startY = -height;
                break;
            case 512:
                startX = -width;
                reversed = false;
                break;
            case 513:
                startX = -width;
                break;
            case 768:
                startY = height;
                reversed = false;
                break;
            case 769:
                startY = height;
                break;
            case 1024:
                startY = -height;
                reversed = false;
                break;
            case 1025:
                startY = -height;
                break;
        }
    }

    @Override
    public boolean isAnimated() {
        return reversed;
    }

    @Override
    public float getInterpolation(float progress) {
        return this.interpolator.getInterpolation(progress);
    }

    @Override
    public float getOverlayY(float progress) {
        float y = (float) this.startY;
        return y + (((float) (this.endY - this.startY)) * progress);
    }

    @Override
    public float getOverlayX(float progress) {
        float x = (float) this.startX;
        // For case 513 with a width of 1080, progress 0 gives x -1080 and progress 0.75 gives
        // -270. endX stays 0 for every type.
        return x + (((float) (this.endX - this.startX)) * progress);
    }
}
