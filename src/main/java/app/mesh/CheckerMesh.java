/*
 * Builds a checkerboard of tiles over the overlay, ten columns wide, where each tile grows
 * downward from its top edge as progress goes from 0 to 1. setOverlay must run before any getter,
 * because it sets the square tile size from the view width, counts the tiles and allocates the
 * arrays the getters fill. All three loops use the same column and row ranges and the same parity
 * test, so tile order and count match across positions, texture coordinates and array sizes.
 */
package app.mesh;

import transition.TransitionRenderer.ImageLayer;

public class CheckerMesh extends BaseShape {
    private float[] backVertices, frontVertices;
    private short[] indices;
    private int size, extent;
    private float tileWidth, tileHeight;

    public CheckerMesh(ShapeConfig cfg) {
        super(cfg);
        size = cfg.getViewWidth();
        extent = cfg.getViewHeight();
    }

    @Override
    public float[] getOverlayTexCoords(float progress, int texWidth, int texHeight) {
        int offset = 0;
        for (int column = 0; column < 10; column++) {
            // Rows start at -1 so that odd columns get a tile just above the view. With a view
            // width of 1000 and height of 450, tiles are 100 high and rows run from -1 to 4.
            for (int row = -1; ((float) row) * this.tileHeight < ((float) this.extent); row++) {
                // only the tiles whose row and column have the same parity
                if ((column % 2 == 0 && row % 2 == 0) || (column % 2 != 0 && row % 2 != 0)) {
                    float[] vertices = this.frontVertices;
                    float left = ((float) column) * this.tileWidth;
                    float top = ((float) row) * this.tileHeight;
                    float right = this.tileWidth + left;
                    float span = this.tileHeight * 2.0f;
                    VertexWriter.writeQuad(vertices, offset, left / ((float) texWidth), top / ((float) texHeight), right / ((float) texWidth), ((progress * span) + top) / ((float) texHeight), true, true);
                    offset += 12;
                }
            }
        }
        return this.frontVertices;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        int offset = 0;
        for (int column = 0; column < 10; column++) {
            for (int row = -1; ((float) row) * this.tileHeight < ((float) this.extent); row++) {
                if ((column % 2 == 0 && row % 2 == 0) || (column % 2 != 0 && row % 2 != 0)) {
                    float left = ((float) column) * this.tileWidth;
                    float top = ((float) row) * this.tileHeight;
                    // At progress 1 a tile is two rows tall, so it also covers the skipped row
                    // below it. Row -1 counts as odd because -1 % 2 is -1 in Java.
                    VertexWriter.writeHexQuad(this.backVertices, offset, left, top, left + this.tileWidth, top + (this.tileHeight * 2.0f * progress), 0.1f, true, true);
                    // Each back tile takes 18 floats, matching the count * 6 * 3 sizing in
                    // setOverlay.
                    offset += 18;
                }
            }
        }
        return this.backVertices;
    }

    @Override
    public void setOverlay(ImageLayer layer) {
        super.setOverlay(layer);
        layer.markReady();
        layer.markReversed();
        // Both tile sizes come from the view width, so tiles are square; a width of 1000 gives 100
        // by 100.
        this.tileWidth = ((float) this.size) / 10.0f;
        this.tileHeight = ((float) this.size) / 10.0f;
        int count = 0;
        for (int column = 0; column < 10; column++) {
            for (int row = -1; ((float) row) * this.tileHeight < ((float) this.extent); row++) {
                if ((column % 2 == 0 && row % 2 == 0) || (column % 2 != 0 && row % 2 != 0)) {
                    count++;
                }
            }
        }
        // In the 1000 by 450 example each column gets three tiles, 30 in all, giving 540 floats
        // per vertex array and 180 indices.
        this.backVertices = new float[(count * 6 * 3)];
        this.frontVertices = new float[(count * 6 * 3)];
        this.indices = new short[(count * 6)];
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        int i = 0;
        while (true) {
            short[] indices = this.indices;
            if (i >= indices.length) {
                return indices;
            }
            // The indices are rewritten on each call as 0, 1, 2 and onward, one per vertex, in the
            // order the quads were written.
            indices[i] = (short) i;
            i++;
        }
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        return this.indices.length;
    }
}
