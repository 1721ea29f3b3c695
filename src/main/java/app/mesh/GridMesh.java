/*
 * Draws the overlay as four corner rectangles that grow from the view's corners toward its center
 * as progress goes from 0 to 1, meeting there at progress 1. getOverlayVertices writes their
 * positions, and getOverlayTexCoords samples the same pixel rectangles divided by the texture
 * size, so the image shows in place rather than stretched. The index list numbers the vertices in
 * order.
 */
package app.mesh;

import transition.TransitionRenderer.ImageLayer;

public class GridMesh extends BaseShape {
    private float[] frontVertices = new float[6 * 11], backVertices = new float[4 * 11];
    private short[] indices = new short[2 * 11];
    private int width, height;

    public GridMesh(ShapeConfig cfg) {
        super(cfg);
        width = cfg.getViewWidth();
        height = cfg.getViewHeight();
    }

    @Override
    public float[] getOverlayTexCoords(float progress, int texWidth, int texHeight) {
        int width = this.width;
        // rightStart and bottomStart mirror leftEnd and topEnd. For a width of 800 at progress
        // 0.5, the left pieces end at 200 and the right pieces start at 600.
        float rightStart = (1.0f - (0.5f * progress)) * ((float) width);
        int height = this.height;
        float bottomStart = (1.0f - (0.5f * progress)) * ((float) height);
        float[] vertices = this.backVertices;
        float leftEnd = (((float) width) * 0.5f) * progress;
        float texW = (float) texWidth;
        float topEnd = (((float) height) * 0.5f) * progress;
        float texH = (float) texHeight;
        VertexWriter.writeQuad(vertices, 0, 0.0f, 0.0f, leftEnd / texW, topEnd / texH, false, true);
        // The quads sit at fixed offsets in one buffer, so changing what one write produces means
        // moving the later offsets and the array size set in the field.
        VertexWriter.writeQuad(this.backVertices, 10, rightStart / texW, 0.0f, ((float) this.width) / texW, topEnd / texH, true, true);
        VertexWriter.writeQuad(this.backVertices, 22, 0.0f, bottomStart / texH, leftEnd / texW, ((float) this.height) / texH, true, true);
        float rightStartTex = rightStart / texW;
        float bottomStartTex = bottomStart / texH;
        VertexWriter.writeQuad(this.backVertices, 34, rightStartTex, bottomStartTex, ((float) this.width) / texW, ((float) this.height) / texH, true, false);
        return this.backVertices;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        int width = this.width;
        float leftEnd = ((float) width) * 0.5f * progress;
        float remaining = 1.0f - (progress * 0.5f);
        float rightStart = ((float) width) * remaining;
        int height = this.height;
        float topEnd = progress * (((float) height) * 0.5f);
        float bottomStart = ((float) height) * remaining;
        // The first and last writes pass different flags from the two middle ones, in the same
        // pattern as the texture coordinate quads.
        VertexWriter.writeHexQuad(this.frontVertices, 0, 0.0f, 0.0f, leftEnd, topEnd, 0.1f, false, true);
        VertexWriter.writeHexQuad(this.frontVertices, 15, rightStart, 0.0f, (float) this.width, topEnd, 0.1f, true, true);
        VertexWriter.writeHexQuad(this.frontVertices, 33, 0.0f, bottomStart, leftEnd, (float) this.height, 0.1f, true, true);
        VertexWriter.writeHexQuad(this.frontVertices, 51, rightStart, bottomStart, (float) this.width, (float) this.height, 0.1f, true, false);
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
            // The indices are rewritten on each call as 0 to 21, one per vertex.
            indices[i] = (short) i;
            i++;
        }
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        return this.indices.length;
    }
}
