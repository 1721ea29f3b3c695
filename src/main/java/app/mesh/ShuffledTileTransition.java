/*
 * Reveals the overlay as a grid of tiles in random order. setOverlay sizes the grid from the view
 * and shuffles the tile order; the geometry methods then build new arrays listing every tile in
 * that order, and the index count limits drawing to the share of tiles that progress has reached.
 * Positions and texture coordinates come from the same cell walk, so tile k in one array matches
 * tile k in the other. The overlay offset is held at zero on both axes.
 */
package app.mesh;

import transition.TransitionRenderer;

public class ShuffledTileTransition extends BaseShape {
    private int mode;
    private float tileWidth;
    private float tileHeight;
    private int columns;
    private int rows;
    private int tileTotal;
    private int width;
    private int height;
    private int[] order;
    private int visibleCount;

    public ShuffledTileTransition(ShapeConfig params) {
        super(params);
        mode = params.getTransitionType();
        width = params.getViewWidth();
        height = params.getViewHeight();
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        // For 600 tiles at progress 0.5 this gives 300 tiles and 1800 indices; the clamp caps
        // progress values above 1.
        visibleCount = (int) (tileTotal * progress);
        if (visibleCount > tileTotal) visibleCount = tileTotal;
        return visibleCount * 6;
    }

    @Override
    public float[] getOverlayTexCoords(float progress, final int textW, final int textH) {
        // Allocated on every call at 12 floats per tile, matching the sink's step; tileTotal and
        // order must already be set by setOverlay.
        final float[] uvs = new float[(tileTotal) * 12];

        emitCells(new CellSink() {
            // Each anonymous sink has its own offset starting at zero, so one walk fills exactly
            // one array.
            private int offset;

            @Override
            public void addCell(float left, float top, float width, float height) {
                VertexWriter.writeQuad(uvs, offset,
                        left / textW,
                        top / textH,
                        (left + width) / textW,
                        (top + height) / textH,
                        true, true);
                offset += 12;
            }
        });
        return uvs;
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        int indexCount = (tileTotal) * 6;
        short[] indices = new short[indexCount];
        for (int t = 0; t < indexCount; t++) {
            indices[t] = (short) t;
        }
        return indices;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        final float[] vertices = new float[(tileTotal) * 18];

        emitCells(new CellSink() {
            private int offset;

            @Override
            public void addCell(float left, float top, float width, float height) {
                VertexWriter.writeHexQuad(vertices, offset,
                        left, top,
                        left + width,
                        top + height,
                        0.1f, true, true);
                offset += 18;
            }
        });

        return vertices;
    }

    private void emitCells(CellSink cellSink) {
        for (int i = 0; i < tileTotal; i++) {
            int cellN = order[i];
            // Cells are numbered row by row: with 20 columns, cell 45 is in column 5 and row 2.
            float offsetX = tileWidth * (cellN % columns);
            float offsetY = tileHeight * (cellN / columns);
            cellSink.addCell(offsetX, offsetY,
                    tileWidth,
                    tileHeight);
        }
    }

    private interface CellSink {
        void addCell(float left, float top, float width, float height);
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer prev) {
        super.setOverlay(prev);
        tileWidth = 20;
        // Tiles are 20 units wide, and 20 high for mode 1537 or 40 high for any other mode.
        tileHeight = 20 * (mode == 1537 ? 1 : 2);

        // Rounding up lets the last column and row run past the view edge: width 410 gives 21
        // columns.
        columns = (int) Math.ceil(width / tileWidth);
        rows = (int) Math.ceil(height / tileHeight);
        tileTotal = columns * rows;

        order = new int[tileTotal];
        for (int n = 0; n < order.length; n++) {
            order[n] = n;
        }

        for (int n = 0; n < order.length; n++) {
            int pos = (int) (Math.random() * order.length);
            int value = order[n];
            order[n] = order[pos];
            order[pos] = value;
        }

        // The visible count restarts at zero so a new run begins with no tiles counted until
        // getOverlayIndexCount is called.
        visibleCount = 0;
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
