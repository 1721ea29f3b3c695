package mesh;

import app.mesh.Shape;
import transition.TransitionRenderer.ImageLayer;

/**
 * Runs one shape for TransitionRenderer: the outgoing layer is the shape's target and the incoming
 * layer its overlay. Progress is the renderer's, already passed through getInterpolation.
 */
public class TransitionEngine {
    private final Shape shape;

    public TransitionEngine(Shape shape) {
        this.shape = shape;
    }

    public void attachOutgoing(ImageLayer layer) {
        shape.setTarget(layer);
    }

    public void attachIncoming(ImageLayer layer) {
        shape.setOverlay(layer);
    }

    public float[] getOutgoingTexCoords(float progress, int width, int height) {
        return shape.getTargetTexCoords(progress, width, height);
    }

    public float[] getOutgoingVertices(float progress) {
        return shape.getTargetVertices(progress);
    }

    public short[] getOutgoingIndices(float progress) {
        return shape.getTargetIndices(progress);
    }

    public int getOutgoingIndexCount(float progress) {
        return shape.getTargetIndexCount(progress);
    }

    public float getOutgoingX(float progress) {
        return shape.getTargetX(progress);
    }

    public float getOutgoingY(float progress) {
        return shape.getTargetY(progress);
    }

    public boolean isOutgoingDrawable() {
        return shape.drawsTarget();
    }

    public float[] getIncomingTexCoords(float progress, int width, int height) {
        return shape.getOverlayTexCoords(progress, width, height);
    }

    public float[] getIncomingVertices(float progress) {
        return shape.getOverlayVertices(progress);
    }

    public short[] getIncomingIndices(float progress) {
        return shape.getOverlayIndices(progress);
    }

    public int getIncomingIndexCount(float progress) {
        return shape.getOverlayIndexCount(progress);
    }

    public float getIncomingX(float progress) {
        return shape.getOverlayX(progress);
    }

    public float getIncomingY(float progress) {
        return shape.getOverlayY(progress);
    }

    public boolean isIncomingDrawable() {
        return shape.drawsOverlay();
    }

    /**
     * @return the length of one pass in ms
     */
    public int getDuration() {
        return shape.getCount();
    }

    public float getInterpolation(float progress) {
        return shape.getInterpolation(progress);
    }

    public boolean isActive() {
        return shape.isAnimated();
    }

    /**
     * @return the weight of the outgoing page where the two pages are mixed, 0 showing the
     * incoming page alone
     */
    public float getProgress(float progress) {
        return shape.getBlend(progress);
    }
}
