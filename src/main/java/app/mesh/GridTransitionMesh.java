/*
 * Draws the incoming target image as four corner rectangles. They start as the view's quarters and
 * shrink into the corners as progress goes from 0 to 1, opening a cross from the center outward.
 * Positions and texture coordinates use the same pixel edges, the texture ones divided by the
 * texture size, so each piece shows the part of the image it covers. setTarget marks the layer
 * ready and reversed when it is attached.
 */
package app.mesh;

import transition.TransitionRenderer.ImageLayer;

public class GridTransitionMesh extends BaseShape {
    private float[] backVertices = new float[66], frontVertices = new float[44];
    private short[] indices = new short[22];
    private int width, height;

    public GridTransitionMesh(ShapeConfig cfg) {
        super(cfg);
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
        int width = this.width;
        float shrink = 1.0f - progress;
        // At progress 0 every inner edge sits at half the view, so the four pieces tile it. For a
        // width of 800 at progress 0.25, the left pieces end at 300 and the right ones start at
        // 500.
        float rightStart = (1.0f + progress) * 0.5f * ((float) width);
        int height = this.height;
        float bottomStart = (1.0f + progress) * 0.5f * ((float) height);
        float[] vertices = this.frontVertices;
        float leftEnd = 0.5f * shrink * ((float) width);
        float texW = (float) texWidth;
        float topEnd = 0.5f * shrink * ((float) height);
        float texH = (float) texHeight;
        // All four quads share the 44-float frontVertices array at fixed offsets, so the field's
        // size must change along with any change to the offsets.
        VertexWriter.writeQuad(vertices, 0, 0.0f, 0.0f, leftEnd / texW, topEnd / texH, false, true);
        VertexWriter.writeQuad(this.frontVertices, 10, rightStart / texW, 0.0f, ((float) this.width) / texW, topEnd / texH, true, true);
        VertexWriter.writeQuad(this.frontVertices, 22, 0.0f, bottomStart / texH, leftEnd / texW, ((float) this.height) / texH, true, true);
        float rightStartTex = rightStart / texW;
        float bottomStartTex = bottomStart / texH;
        VertexWriter.writeQuad(this.frontVertices, 34, rightStartTex, bottomStartTex, ((float) this.width) / texW, ((float) this.height) / texH, true, false);
        return this.frontVertices;
    }

    @Override
    public short[] getTargetIndices(float progress) {
        int i = 0;
        while (true) {
            short[] indices = this.indices;
            if (i >= indices.length) {
                return indices;
            }
            // The indices are rewritten on each call as the sequence 0 to 21.
            indices[i] = (short) i;
            i++;
        }
    }

    @Override
    public float[] getTargetVertices(float progress) {
        int width = this.width;
        float leftEnd = ((float) width) * 0.5f * (1.0f - progress);
        float rightStart = ((float) width) * 0.5f * (1.0f + progress);
        int height = this.height;
        float topEnd = ((float) height) * 0.5f * (1.0f - progress);
        float bottomStart = ((float) height) * 0.5f * (1.0f + progress);
        // Positions go to the 66-float backVertices and texture coordinates to frontVertices, so
        // the two buffers must not be swapped when editing.
        VertexWriter.writeHexQuad(this.backVertices, 0, 0.0f, 0.0f, leftEnd, topEnd, 0.1f, false, true);
        VertexWriter.writeHexQuad(this.backVertices, 15, rightStart, 0.0f, (float) this.width, topEnd, 0.1f, true, true);
        VertexWriter.writeHexQuad(this.backVertices, 33, 0.0f, bottomStart, leftEnd, (float) this.height, 0.1f, true, true);
        VertexWriter.writeHexQuad(this.backVertices, 51, rightStart, bottomStart, (float) this.width, (float) this.height, 0.1f, true, false);
        return this.backVertices;
    }

    @Override
    public int getTargetIndexCount(float progress) {
        return this.indices.length;
    }
}
