/*
 * Reveals the overlay tile by tile in a checkerboard order. setOverlay divides the view into 10
 * square columns and as many rows as needed, builds the reveal order and allocates buffers. The
 * vertex and texture-coordinate getters write every tile in that order, and the index count grows
 * with progress so only the leading tiles are drawn.
 */
package app.mesh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import transition.TransitionRenderer;

public class TileShape extends BaseShape {

    private static final int divisionsX = 10;

    private float cellWidth;
    private float cellHeight;
    private int rows;
    private List<Integer> order;

    private int mode;
    private int width;
    private int height;

    private float[] vertices;
    private float[] uvs;
    private short[] indices3;

    public TileShape(ShapeConfig config) {
        super(config);
        mode = config.getTransitionType();
        width = config.getViewWidth();
        height = config.getViewHeight();
    }

    private void addTiles(QuadSink sink) {
        for (int index = 0; index < rows * divisionsX; index++) {
            // The order list maps draw position to tile number, so buffer slot n holds the n-th
            // tile to appear.
            int offset = order.get(index);
            int column = offset % divisionsX;
            int row = offset / divisionsX;
            float left = column * cellWidth;
            float top = row * cellHeight;
            float right = left + cellWidth;
            float bottom = top + cellHeight;
            sink.accept(left, top, right, bottom);
        }
    }

    @Override
    public float[] getOverlayTexCoords(final float progress, final int width, final int height) {
        addTiles(new QuadSink() {
            // A fresh sink is made on each call, so the write offset starts at 0 each time and
            // advances 12 floats per tile.
            private int offset = 0;

            @Override
            public void accept(float left, float top, float right, float bottom) {
                VertexWriter.writeQuad(uvs, offset,
                        left / width, top / height,
                        right / width, bottom / height, true, true);
                offset += 6 * 2;
            }
        });
        return uvs;
    }

    @Override
    public float[] getOverlayVertices(final float progress) {
        addTiles(new QuadSink() {
            private int offset = 0;

            @Override
            public void accept(float left, float top, float right, float bottom) {
                VertexWriter.writeHexQuad(vertices, offset,
                        left, top, right, bottom, 0.1f, true, true);
                offset += 6 * 3;
            }
        });
        return vertices;
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer source) {
        super.setOverlay(source);


        // Cells are square with side width/10, and rows rounds up, so the last row can extend past
        // the view. Width 1000 and height 750 give 100-pixel cells, 8 rows and 80 tiles.
        cellWidth = width / (float)divisionsX;
        cellHeight = cellWidth;
        rows = (int)Math.ceil(height / cellHeight);

        List<Integer> handRow = new ArrayList<Integer>(rows * divisionsX);
        List<Integer> handCol = new ArrayList<Integer>(rows * divisionsX / 2);

        // checkerboard order: one colour of cells first, then the other
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < divisionsX; column++) {
                int index = row * divisionsX + column;
                // A cell joins the first group when its row and column have the same parity.
                if (((column % 2) == 0 && (row % 2) == 0) || ((column % 2) != 0 && (row % 2) != 0)) {
                    handRow.add(index);
                } else {
                    handCol.add(index);
                }
            }
        }
        handRow.addAll(handCol);

        // Type 0x0E02 reverses the whole order, so the second group appears first and each group
        // runs backward.
        if (mode == 0x0E02) {
            Collections.reverse(handRow);
        }
        order = handRow;

        vertices = new float[rows * divisionsX * 6 * 3];
        uvs = new float[rows * divisionsX * 6 * 3];
        indices3 = new short[rows * divisionsX * 6];
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        for (int index = 0; index < indices3.length; index++) {
            indices3[index] = (short)index;
        }
        return indices3;
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        // Whole tiles only: 80 tiles at progress 0.5 draw 40 tiles and 240 indices, and a partial
        // tile is rounded down.
        return (int)((rows * divisionsX) * progress) * 6;
    }

    private interface QuadSink {
        void accept(float left, float top, float right, float bottom);
    }
}
