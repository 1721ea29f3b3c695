/*
 * Reveals the overlay as 120 equal strips in random order. Each setOverlay shuffles the strip
 * order and allocates fresh buffers, and the index count grows with progress so that more strips
 * are drawn. Positions and texture coordinates are built by one loop that maps each slot of the
 * shuffled order to a strip rectangle and hands it to a sink, so both arrays list the strips in
 * the same order. Mode 3072 lays the strips as bands across the height; any other mode splits the
 * width.
 */
package app.mesh;

import android.graphics.RectF;
import transition.TransitionRenderer;

public class ShuffledStripTransition extends BaseShape {
    private int mode;
    private int width;
    private int height;
    private boolean horizontal;
    private int[] stripOrder = new int[120];

    private float[] positions;
    private float[] texCoords;
    private short[] indices;

    public ShuffledStripTransition(ShapeConfig params) {
        super(params);
        mode = params.getTransitionType();
        width = params.getViewWidth();
        height = params.getViewHeight();
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        // Six indices per strip, and the cast truncates: at progress 0.5 the first 60 strips of
        // the shuffled order are drawn, and at progress 1 all 120 are drawn with 720 indices.
        return (int) (progress * 120) * 6;
    }

    @Override
    public float[] getOverlayTexCoords(float progress, final int textW, final int textH) {
        emitStrips(new StripSink() {

            @Override
            public void addStrip(int index, float left, float top, float right, float bottom) {
                // Each strip takes 12 floats here and 18 in the position buffer, so the slot index
                // is scaled by a different stride in each sink.
                VertexWriter.writeQuad(
                        texCoords,
                        index * 12,
                        left / textW,
                        top / textH,
                        right / textW,
                        bottom / textH,
                        true, true);
            }
        });
        return texCoords;
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        // Arrays are only allocated in setOverlay, which must run before any geometry call.
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (short) i;
        }
        return indices;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        emitStrips(new StripSink() {

            @Override
            public void addStrip(int index, float left, float top, float right, float bottom) {
                VertexWriter.writeHexQuad(
                        positions,
                        index * 18,
                        left,
                        top,
                        right,
                        bottom,
                        0.1f, true, true);
            }
        });
        return positions;
    }

    private void emitStrips(StripSink sink) {
        for (int i = 0; i < 120; i++) {
            int position = stripOrder[i];
            RectF clipRect;
            if(horizontal) {
                // With height 600, strip position 5 covers y 25 to 30; neighbours compute a shared
                // edge with the same expression, so they meet exactly.
                clipRect = new RectF(0, (float) position * height / 120f, width, (float) (position + 1) * height / 120f);
            } else {
                clipRect = new RectF((float) position * width / 120f, 0, (float) (position + 1) * width / 120f, height);
            }

            sink.addStrip(i, clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
        }
    }

    private interface StripSink {
        void addStrip(int index, float left, float top, float right, float bottom);
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer prev) {
        super.setOverlay(prev);

        horizontal = mode == 3072;

        // Filling 0 to 119 and then only swapping keeps a permutation, so every strip number
        // appears exactly once and the drawn strips together cover the view at progress 1.
        for (int n = 0; n < stripOrder.length; n++) {
            stripOrder[n] = n;
        }

        for (int n = 0; n < stripOrder.length; n++) {
            int pos = (int) (Math.random() * stripOrder.length);
            int value = stripOrder[n];
            stripOrder[n] = stripOrder[pos];
            stripOrder[pos] = value;
        }

        // New arrays are allocated on each setup, so arrays returned before this call are left as
        // they were.
        positions = new float[120 * 18];
        texCoords = new float[120 * 18];
        indices = new short[120 * 6];
    }

}
