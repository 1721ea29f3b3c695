/*
 * Reveals the overlay as two strips that grow inward from opposite edges, side by side when
 * transitType is 1792 and top and bottom otherwise. The image inside them is split at its center
 * and slides in with the strips. At progress 1 the strips meet at the center and the image is
 * whole and in place. Texture coordinates and positions go into separate buffers, and the indices
 * number the vertices in order.
 */
package app.mesh;

import transition.TransitionRenderer.ImageLayer;

public class WipeMesh extends BaseShape {
    private float[] backVertices = new float[5 * 4], frontVertices = new float[5 * 6];
    private short[] indices = new short[5 * 2];
    private int transitType, width, height;

    public WipeMesh(ShapeConfig cfg) {
        super(cfg);
        transitType = cfg.getTransitionType();
        width = cfg.getViewWidth();
        height = cfg.getViewHeight();
    }

    @Override
    public float[] getOverlayTexCoords(float progress, int texWidth, int texHeight) {
        float left;
        float top;
        float right;
        float bottom;
        float left2;
        float top2;
        float right2;
        float bottom2;
        if (this.transitType == 1792) {
            // For a width of 800 at progress 0.5, the left strip samples texture columns 200 to
            // 400 and the right strip samples 400 to 600, the two halves of the image's central
            // part.
            left = (((float) this.width) * 0.5f) * (1.0f - progress);
            top = 0.0f;
        } else {
            left = 0.0f;
            top = (((float) this.height) * 0.5f) * (1.0f - progress);
        }
        if (this.transitType == 1792) {
            right = ((float) this.width) * 0.5f;
            bottom = (float) this.height;
        } else {
            right = (float) this.width;
            bottom = 0.5f * ((float) this.height);
        }
        if (this.transitType == 1792) {
            left2 = 0.5f * ((float) this.width);
            top2 = 0.0f;
        } else {
            left2 = 0.0f;
            top2 = 0.5f * ((float) this.height);
        }
        if (this.transitType == 1792) {
            // right2 grows out from the center, mirroring left, so at progress 1 the strips sample
            // 0 to 400 and 400 to 800.
            right2 = ((float) this.width) * 0.5f * (progress + 1.0f);
        } else {
            right2 = (float) this.width;
        }
        if (this.transitType == 1792) {
            bottom2 = (float) this.height;
        } else {
            bottom2 = ((float) this.height) * 0.5f * (progress + 1.0f);
        }
        VertexWriter.writeQuad(this.backVertices, 0, left / ((float) texWidth), top / ((float) texHeight), right / ((float) texWidth), bottom / ((float) texHeight), false, true);
        VertexWriter.writeQuad(this.backVertices, 10, left2 / ((float) texWidth), top2 / ((float) texHeight), right2 / ((float) texWidth), bottom2 / ((float) texHeight), true, false);
        return this.backVertices;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        float right;
        float bottom;
        if (this.transitType == 1792) {
            // At the same progress the left strip is drawn from 0 to 200 and the right one from
            // 600 to 800. Texture column 400 therefore sits at each strip's inner edge and moves
            // to the center as progress reaches 1.
            right = ((float) this.width) * 0.5f * progress;
            bottom = (float) this.height;
        } else {
            right = (float) this.width;
            bottom = ((float) this.height) * 0.5f * progress;
        }
        VertexWriter.writeHexQuad(this.frontVertices, 0, 0.0f, 0.0f, right, bottom, 0.1f, false, true);
        VertexWriter.writeHexQuad(this.frontVertices, 15, this.transitType == 1792 ? ((float) this.width) * (1.0f - (progress * 0.5f)) : 0.0f, this.transitType == 1792 ? 0.0f : ((float) this.height) * (1.0f - (progress * 0.5f)), (float) this.width, (float) this.height, 0.1f, true, false);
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
