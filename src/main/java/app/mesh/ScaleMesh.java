/*
 * Reveals the overlay as two strips that grow inward from opposite edges and meet in the middle at
 * progress 1. The strips sit side by side when transitType is 1281 and top and bottom otherwise.
 * Texture coordinates use the same pixel edges as the positions, divided by the texture size, so
 * each strip shows the part of the image beneath it unscaled.
 */
package app.mesh;

import transition.TransitionRenderer.ImageLayer;

public class ScaleMesh extends BaseShape {
    private float[] backVertices = new float[5 * 4], frontVertices = new float[5 * 6];
    private short[] indices = new short[5 * 2];
    private int transitType, width, height;

    public ScaleMesh(ShapeConfig cfg) {
        super(cfg);
        transitType = cfg.getTransitionType();
        width = cfg.getViewWidth();
        height = cfg.getViewHeight();
    }

    @Override
    public float[] getOverlayTexCoords(float progress, int w, int h) {
        float right, bottom;
        if (transitType == 1281) {
            // For a width of 800 at progress 0.5, the first strip covers 0 to 200 and the second
            // covers 600 to 800. At progress 1 both reach the center at 400.
            right = width * 0.5f * progress;
            bottom = height;
        } else {
            right = width;
            bottom = height * 0.5f * progress;
        }

        VertexWriter.writeQuad(backVertices, 0, 0, 0, right / (float) w, bottom / (float) h, false, true);
        // The divisors are the texture size parameters w and h, not the view width and height
        // fields.
        VertexWriter.writeQuad(backVertices, 10, (transitType == 1281 ? width * (1 - progress * 0.5f) : 0) / (float) w, (transitType == 1281 ? 0 : height * (1 - progress * 0.5f)) / (float) h, width / (float) w, height / (float) h, true, false);
        return backVertices;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        float right;
        float bottom;
        if (this.transitType == 1281) {
            right = ((float) this.width) * 0.5f * progress;
            bottom = (float) this.height;
        } else {
            right = (float) this.width;
            bottom = ((float) this.height) * 0.5f * progress;
        }
        VertexWriter.writeHexQuad(this.frontVertices, 0, 0.0f, 0.0f, right, bottom, 0.1f, false, true);
        VertexWriter.writeHexQuad(this.frontVertices, 15, this.transitType == 1281 ? ((float) this.width) * (1.0f - (progress * 0.5f)) : 0.0f, this.transitType == 1281 ? 0.0f : ((float) this.height) * (1.0f - (progress * 0.5f)), (float) this.width, (float) this.height, 0.1f, true, false);
        return this.frontVertices;
    }

    @Override
    public void setOverlay(ImageLayer layer) {
        super.setOverlay(layer);
        layer.markReady();
        layer.markReversed();
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        int i = 0;
        while (true) {
            short[] indices = this.indices;
            if (i >= indices.length) {
                return indices;
            }
            // The indices are rewritten on each call as the sequence 0 to 9.
            indices[i] = (short) i;
            i++;
        }
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        return this.indices.length;
    }
}
