/*
 * Default Shape for a transition: both layers are drawn as one untransformed rectangle the size of
 * their bitmap. There is no rotation, offset, position or blend, and interpolation equals
 * progress. Vertex and texture-coordinate arrays are rebuilt from the layer bitmaps on each call,
 * so setTarget and setOverlay must be called before the matching get methods. Subclasses override
 * the overlay or target getters and allocate their own buffers in setOverlay or setTarget, leaving
 * the rest of these defaults in place.
 */
package app.mesh;

import transition.TransitionRenderer;

public class BaseShape implements Shape {

    /**
     * Four indices for the four corner vertices. The one array is shared by every instance and
     * handed out directly by both index getters, so writing into a returned array changes it for
     * all shapes.
     */
    static final short[] indices = new short[] {0, 1, 2, 3};

    private ShapeConfig config;
    private TransitionRenderer.ImageLayer target;
    private TransitionRenderer.ImageLayer overlay;

    public BaseShape(ShapeConfig config) {
        this.config = config;
    }

    @Override
    public float[] getTargetTexCoords(float progress, int width, int height) {
        // No transformation
        float baseW = target.getBitmap().getWidth();
        float baseH = target.getBitmap().getHeight();
        // Corners come out as (0,0), (0,h), (w,0), (w,h) in bitmap pixels divided by the passed
        // size; a 300-pixel-wide bitmap with width 600 gives u from 0 to 0.5.
        return new float[] {
                0.0f * baseW         / width,  0.0f * baseH          / height,
                0.0f * baseW         / width, (0.0f + baseH)         / height,
                (0.0f + baseW) / width,  0.0f * baseH          / height,
                (0.0f + baseW) / width, (0.0f + baseH)         / height
        };
    }

    @Override
    public float[] getOverlayTexCoords(float progress, int width, int height) {
        // No transformation
        float baseW = overlay.getBitmap().getWidth();
        float baseH = overlay.getBitmap().getHeight();
        return new float[] {
                0.0f * baseW         / width,  0.0f * baseH          / height,
                0.0f * baseW         / width, (0.0f + baseH)         / height,
                (0.0f + baseW) / width,  0.0f * baseH          / height,
                (0.0f + baseW) / width, (0.0f + baseH)         / height
        };
    }

    @Override
    public float[] getTargetVertices(float progress) {
        // No transformation
        float baseW = target.getBitmap().getWidth();
        float baseH = target.getBitmap().getHeight();
        // Same corner order as the texture coordinates, three floats per vertex with z fixed at 0,
        // in the bitmap's own pixel units.
        return new float[] {
                0.0f,                0.0f, 0.0f,
                0.0f,         0.0f + baseH, 0.0f,
                0.0f + baseW, 0.0f,         0.0f,
                0.0f + baseW, 0.0f + baseH, 0.0f
        };
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        // No transformation
        float baseW = overlay.getBitmap().getWidth();
        float baseH = overlay.getBitmap().getHeight();
        return new float[] {
                0.0f,                0.0f, 0.0f,
                0.0f,         0.0f + baseH, 0.0f,
                0.0f + baseW, 0.0f,         0.0f,
                0.0f + baseW, 0.0f + baseH, 0.0f
        };
    }

    @Override
    public int getTargetIndexCount(float progress) {
        // Matches the four vertices written by the vertex getters; subclasses that write more
        // vertices override both the index array and this count.
        return indices.length;
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        return indices.length;
    }


    @Override
    public boolean drawsTarget() {
        return true;
    }

    @Override
    public float getBlend(float progress) {
        return 0;
    }

    @Override
    public void setTarget(TransitionRenderer.ImageLayer target) {
        this.target = target;
    }


    @Override
    public boolean drawsOverlay() {
        return true;
    }

    @Override
    public float getInterpolation(float progress) {
        // Linear: the interpolated value is the progress itself.
        return progress;
    }

    @Override
    public float getTargetRotation(float progress) {
        return 0;
    }

    @Override
    public short[] getTargetIndices(float progress) {
        return indices;
    }

    @Override
    public float getOverlayRotation(float progress) {
        return 0;
    }


    @Override
    public float getTargetOffset(float progress) {
        return 0;
    }



    @Override
    public void setOverlay(TransitionRenderer.ImageLayer layer) {
        overlay = layer;
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        return indices;
    }


    @Override
    public int getSourceWidth() {
        return config.getTransitionDuration();
    }

    @Override
    public float getOverlayOffset(float progress) {
        return 0;
    }


    @Override
    public boolean isInverted() {
        return false;
    }

    @Override
    public float getTargetX(float progress) {
        return 0;
    }

    @Override
    public float getTargetY(float progress) {
        return 0;
    }

    @Override
    public float getOverlayX(float progress) {
        return 0;
    }

    @Override
    public float getOverlayY(float progress) {
        return 0;
    }

    @Override
    public boolean isAnimated() {
        return true;
    }

    /**
     * The scene's transition length; a shape with frames of its own sums their shares instead.
     */
    @Override
    public int getCount() {
        return config.getTransitionDuration();
    }
}
