/*
 * Reveals the overlay through a repeating dither pattern: the view is covered with 8 by 8 blocks
 * of 6-unit tiles, and the 64 cells of a block switch on in a fixed order that scatters
 * consecutive steps across the block. Each step places the same cell in every block, so all blocks
 * fill in together. setOverlay sizes the block grid; the geometry methods build new arrays listing
 * the tiles step by step, and the index count limits drawing to the steps that progress has
 * reached.
 */
package app.mesh;

import transition.TransitionRenderer;

public class TiledGridTransition extends BaseShape {
    private float tileWidth;
    private float tileHeight;
    private int tileCount;

    private int tilesX;
    private int tilesY;
    private int viewWidth;
    private int viewHeight;

    private int visibleTiles;

    public TiledGridTransition(ShapeConfig params) {
        super(params);
        viewWidth = params.getViewWidth();
        viewHeight = params.getViewHeight();
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        // Counts steps, not tiles, and each step adds tilesX * tilesY quads of 6 indices: a 400 by
        // 600 view has 9 by 13 blocks, so progress 0.5 draws 32 steps and 22464 indices.
        visibleTiles = (int) (tileCount * progress);
        if (visibleTiles > tileCount) visibleTiles = tileCount;
        return visibleTiles * 6 * tilesX * tilesY;
    }

    @Override
    public float[] getOverlayTexCoords(float progress, final int textW, final int textH) {
        // Sized for every step in every block at 12 floats per quad and rebuilt on each call; it
        // must match the quad order used by getOverlayVertices.
        final float[] uvs = new float[tileCount * 12 * tilesX * tilesY];

        emitTiles(new TileSink() {
            private int offset = 0;

            @Override
            public void addQuad(float x, float y, float width, float height) {
                VertexWriter.writeQuad(uvs, offset,
                        x / textW,
                        y / textH,
                        (x + width) / textW,
                        (y + height) / textH,
                        true, true);
                offset += 12;
            }
        });
        return uvs;
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        int indexCount = tileCount * 6 * tilesX * tilesY;
        short[] indices = new short[indexCount];
        for (int t = 0; t < indexCount; t++) {
            indices[t] = (short) t;
        }
        return indices;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        final float[] vertices = new float[tileCount * 18 * tilesX * tilesY];

        emitTiles(new TileSink() {
            private int offset = 0;

            @Override
            public void addQuad(float x, float y, float width, float height) {
                VertexWriter.writeHexQuad(vertices, offset, x, y,
                        x + width,
                        y + height,
                        0.1f, true, true);
                offset += 18;
            }
        });
        return vertices;
    }

    private void emitTiles(TileSink sink) {
        for (int i = 0; i < tileCount; i++) {
            // The step number i is read as three base-4 digits x, y and col, and steps 0 to 63
            // cover each combination once.
            int x = i % 4;
            int col = i / 4;
            int y = col % 4;
            col = col / 4 % 4;

            // spread consecutive tiles across each 8x8 block
            int offsetX = (x == 0 || x == 3 ? 0 : 4)
                    + (y == 0 || y == 3 ? 0 : 2)
                    + (col == 0 || col == 3 ? 0 : 1);

            // Each digit maps one-to-one onto a pair of offset bits, x giving 4, y giving 2 and
            // col giving 1, so the 64 steps fill every cell of a block once; steps 0 to 3 land at
            // (0,0), (4,4), (4,0) and (0,4).
            int offsetY = (x == 0 || x == 2 ? 0 : 4)
                    + (y == 0 || y == 2 ? 0 : 2)
                    + (col == 0 || col == 2 ? 0 : 1);

            for (int j = 0; j < tilesX; j++) {
                for (int k = 0; k < tilesY; k++) {
                    // With tile size 6, step 1 in block (2, 0) lands at x 120 and y 24.
                    sink.addQuad(
                            (j * 8 + offsetX) * tileWidth,
                            (k * 8 + offsetY) * tileHeight,
                            tileWidth,
                            tileHeight);
                }
            }
        }
    }

    private interface TileSink {
        void addQuad(float x, float y, float width, float height);
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer prev) {
        super.setOverlay(prev);
        tileWidth = 6;
        tileHeight = 6;
        tileCount = 64;

        // Rounding up lets the last blocks run past the view edge: width 400 over 48-unit blocks
        // gives 9 columns of blocks.
        tilesX = (int) Math.ceil(viewWidth / (tileWidth * 8f));
        tilesY = (int) Math.ceil(viewHeight / (tileHeight * 8f));

        visibleTiles = 0;
    }

    @Override
    public float getOverlayY(float progress) {
        return 0;
    }

    @Override
    public float getOverlayX(float progress) {
        return 0;
    }
}
