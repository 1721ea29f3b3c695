/*
 * Splits the incoming target image into two halves that slide off toward opposite edges as
 * progress goes from 0 to 1. The split runs across the width when transitType is 1793 and across
 * the height otherwise. getTargetVertices shrinks each half's on-screen rectangle toward its outer
 * edge, while getTargetTexCoords moves the sampled strip toward the center, so the image appears
 * carried outward rather than cropped. The indices number the vertices in order.
 */
package app.mesh;

import transition.TransitionRenderer.ImageLayer;

public class ReverseWipeMesh extends BaseShape {
    private float[] backVertices = new float[5 * 4], frontVertices = new float[5 * 6];
    private short[] indices = new short[5 * 2];
    private int transitType, width, height;

    public ReverseWipeMesh(ShapeConfig cfg) {
        super(cfg);
        transitType = cfg.getTransitionType();
        width = cfg.getViewWidth();
        height = cfg.getViewHeight();
    }

    @Override
    public void setTarget(ImageLayer layer) {
        super.setTarget(layer);
        layer.markReady();
        layer.markReversed();
    }

    @Override
    public float[] getTargetTexCoords(float progress, int texWidth, int texHeight) {
        float left;
        float top;
        float right;
        float bottom;
        float left2;
        float top2;
        float right2;
        float bottom2;
        if (this.transitType == 1793) {
            // For a width of 800 at progress 0.5, the left half samples texture columns 200 to 400
            // and the right half samples 400 to 600, the strips next to the center seam.
            left = ((float) this.width) * 0.5f * progress;
            top = 0.0f;
        } else {
            left = 0.0f;
            top = ((float) this.height) * 0.5f * progress;
        }
        if (this.transitType == 1793) {
            right = ((float) this.width) * 0.5f;
            bottom = (float) this.height;
        } else {
            right = (float) this.width;
            bottom = 0.5f * ((float) this.height);
        }
        if (this.transitType == 1793) {
            left2 = 0.5f * ((float) this.width);
            top2 = 0.0f;
        } else {
            left2 = 0.0f;
            top2 = 0.5f * ((float) this.height);
        }
        if (this.transitType == 1793) {
            right2 = ((float) this.width) * (1.0f - (0.5f * progress));
            bottom2 = (float) this.height;
        } else {
            right2 = (float) this.width;
            bottom2 = (float) this.height * (1.0f - (0.5f * progress));
        }
        VertexWriter.writeQuad(this.backVertices, 0, left / ((float) texWidth), top / ((float) texHeight), right / ((float) texWidth), bottom / ((float) texHeight), false, true);
        VertexWriter.writeQuad(this.backVertices, 10, left2 / ((float) texWidth), top2 / ((float) texHeight), right2 / ((float) texWidth), bottom2 / ((float) texHeight), true, false);
        return this.backVertices;
    }

    @Override
    public short[] getTargetIndices(float progress) {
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
    public float[] getTargetVertices(float progress) {
        float remaining = 1.0f - progress;
        // For the same width of 800 at progress 0.5, remaining is 0.5. The left half is drawn from
        // 0 to 200 and the right half from 600 to 800, so texture column 400 lands at 200 and at
        // 600, as if pushed outward.
        float right = this.transitType == 1793 ? ((float) this.width) * 0.5f * remaining : (float) this.width;
        float bottom = this.transitType == 1793 ? (float) this.height : ((float) this.height) * 0.5f * remaining;
        VertexWriter.writeHexQuad(this.frontVertices, 0, 0.0f, 0.0f, right, bottom, 0.1f, false, true);
        // At progress 1 both rectangles have zero width (0 to 0 and 800 to 800), so nothing of the
        // target is drawn.
        VertexWriter.writeHexQuad(this.frontVertices, 15, this.transitType == 1793 ? ((float) this.width) * (1.0f - (0.5f * remaining)) : 0.0f, this.transitType == 1793 ? 0.0f : ((float) this.height) * (1.0f - (0.5f * remaining)), (float) this.width, (float) this.height, 0.1f, true, false);
        return this.frontVertices;
    }

    @Override
    public int getTargetIndexCount(float progress) {
        return this.indices.length;
    }
}
