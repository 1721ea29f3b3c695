package app.mesh;

import transition.TransitionRenderer;

/**
 * A transition between two layers: the target is the page being left and the overlay the page
 * coming in. Each is asked for its geometry at a progress from 0 to 1: vertices as x, y, z in
 * content pixels, tex coords as u, v over the texture size passed in, and the indices of a
 * triangle strip. X and Y move a layer as a whole.
 */
public interface Shape {

    void setTarget(TransitionRenderer.ImageLayer target);

    float[] getTargetTexCoords(float progress, int width, int height);

    float[] getTargetVertices(float progress);

    short[] getTargetIndices(float progress);

    int getTargetIndexCount(float progress);

    float getTargetX(float progress);

    float getTargetY(float progress);

    float getTargetRotation(float progress);

    float getTargetOffset(float progress);

    /**
     * @return false when the page being left is not drawn during the transition
     */
    boolean drawsTarget();

    void setOverlay(TransitionRenderer.ImageLayer overlay);

    float[] getOverlayTexCoords(float progress, int width, int height);

    float[] getOverlayVertices(float progress);

    short[] getOverlayIndices(float progress);

    int getOverlayIndexCount(float progress);

    float getOverlayX(float progress);

    float getOverlayY(float progress);

    float getOverlayRotation(float progress);

    float getOverlayOffset(float progress);

    boolean drawsOverlay();

    /**
     * @return the weight of the target where both pages are mixed, 0 showing the overlay alone
     */
    float getBlend(float progress);

    float getInterpolation(float progress);

    int getSourceWidth();

    boolean isInverted();

    /**
     * @return false for a shape that reports no animation
     */
    boolean isAnimated();

    /**
     * @return the length of the transition in ms
     */
    int getCount();
}
