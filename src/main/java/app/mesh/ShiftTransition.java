/*
 * Moves one boundary across the view: the overlay rectangle grows from an edge up to it, and when
 * swapping the target rectangle shrinks away from it. Three bits of the transition type decide the
 * behaviour: the 4 bit clear turns on target shrinking and its ready mark, the 2 bit picks the
 * vertical axis, and the 1 bit makes growth start from the far edge. getTargetVertices and
 * getOverlayVertices write into the same vertex array, so each result must be used before the
 * other method is called.
 */
package app.mesh;

import transition.TransitionRenderer;

public class ShiftTransition extends BaseShape {
    private int width;
    private int height;

    private float[] vertices = new float[12];
    private boolean swapsSource;
    private boolean flipsVertically;
    private boolean flipsHorizontally;

    public ShiftTransition(ShapeConfig params) {
        super(params);
        int mode = params.getTransitionType();
        // Only the low three bits are read; mode 5, for example, gives swapsSource false,
        // flipsVertically false and flipsHorizontally true.
        swapsSource = (mode & 4) == 0;
        flipsVertically = (mode & 2) != 0;
        flipsHorizontally = (mode & 1) != 0;
        width = params.getViewWidth();
        height = params.getViewHeight();
    }

    @Override
    public void setTarget(TransitionRenderer.ImageLayer prev) {
        super.setTarget(prev);
        // The target is marked ready only when it also gets the shrinking geometry below.
        if (swapsSource) {
            prev.markReady();
        }
    }

    @Override
    public float[] getTargetVertices(float progress) {

        // The outgoing edge matches the incoming edge in getOverlayVertices, so the two images meet
        // at one moving boundary. Width 400 at progress 0.25 puts it at 100.
        if (swapsSource) {
            float startX;
            float endX;
            float startY;
            float endY;

            startX = 0;
            endX = width;
            startY = 0;
            endY = height;

            if (!flipsVertically) {
                if(!flipsHorizontally) {
                    startX = width * progress;
                } else {
                    endX = width * (1 - progress);
                }
            } else {
                if(!flipsHorizontally) {
                    startY = height * progress;
                } else {
                    endY = height * (1 - progress);
                }
            }

            VertexWriter.writeHexRect(vertices, 0, startX, startY, endX, endY, 0.1f);
        } else {
            // Without swapping, the target keeps the base class geometry and only the overlay
            // moves.
            return super.getTargetVertices(progress);
        }

        return vertices;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        float startX;
        float endX;
        float startY;
        float endY;

        startX = 0;
        endX = width;
        startY = 0;
        endY = height;

        // With the horizontal flip set, width 400 and progress 0.25, the overlay spans x 300 to
        // 400 and the swapping target spans x 0 to 300.
        if (!flipsVertically) {
            if(flipsHorizontally) {
                startX = width * (1 - progress);
            } else {
                endX = width * progress;
            }
        } else {
            if(flipsHorizontally) {
                startY = height * (1 - progress);
            } else {
                endY = height * progress;
            }
        }

        VertexWriter.writeHexRect(vertices, 0, startX, startY, endX, endY, 0.1f);
        return vertices;
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer prev) {
        super.setOverlay(prev);
        // Marked on every setup. In setTarget the mark is only set when swapping.
        prev.markReady();
    }
}
