/*
 * Reveals the overlay as 20 parallel bands, each growing from its leading edge to full band size
 * as progress goes from 0 to 1. addRects computes each band's rectangle and hands it to a sink.
 * The sink writes it either as texture coordinates or as positions into buffers allocated by
 * setOverlay, so setOverlay has to run before any overlay getter.
 */
package app.mesh;

import android.graphics.RectF;
import transition.TransitionRenderer;

public class GridShape extends BaseShape {

    private static final int divisionCount = 20;

    private int mode;
    private int width;
    private int height;
    private boolean vertical;

    private float[] vertices;
    private float[] uvs;
    private short[] indices2;

    public GridShape(ShapeConfig config) {
        super(config);
        mode = config.getTransitionType();
        width = config.getViewWidth();
        height = config.getViewHeight();
    }

    private void addRects(float progress, RectSink sink) {
        for (int index = 0; index < divisionCount; index++) {
            RectF rect;
            if (vertical) {
                // A band starts at index/20 of the size and grows by progress/20; with height
                // 1000, index 3 and progress 0.5 it spans 150 to 175.
                float top = height * index / (float)divisionCount;
                float bottom = height * (index + progress) / (float)divisionCount;
                rect = new RectF(0, top, width, bottom);
            } else {
                float left = width * index / (float)divisionCount;
                float right = width * (index + progress) / (float)divisionCount;
                rect = new RectF(left, 0, right, height);
            }
            sink.accept(index, rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    public float[] getOverlayTexCoords(final float progress, final int width, final int height) {
        addRects(progress, new RectSink() {
            @Override
            public void accept(int index, float left, float top, float right,
                               float bottom) {
                // Each band takes six two-float vertices, hence 12 floats per index. Coordinates
                // divide by the passed width and height, which shadow the view size fields.
                VertexWriter.writeQuad(uvs, index * 2 * 6,
                        left / width, top / height,
                        right / width, bottom / height,
                        true, true);
            }
        });
        return uvs;
    }

    @Override
    public float[] getOverlayVertices(final float progress) {
        addRects(progress, new RectSink() {
            @Override
            public void accept(int index, float left, float top, float right,
                               float bottom) {
                // Six three-float vertices per band at z 0.1, so 18 floats per index, matching six
                // indices per band.
                VertexWriter.writeHexQuad(vertices, index * 3 * 6,
                        left, top, right, bottom, 0.1f, true, true);
            }
        });
        return vertices;
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer source) {
        super.setOverlay(source);
        source.markReady();
        source.markReversed();
        // Only transition type 0x0B00 stacks the bands vertically; every other type lays them out
        // side by side.
        vertical = mode == 0x0B00; //2816

        vertices = new float[divisionCount * 6 * 3];
        uvs = new float[divisionCount * 6 * 3];
        indices2 = new short[divisionCount * 6];
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        for (int index = 0; index < indices2.length; index++) {
            indices2[index] = (short)index;
        }
        return indices2;
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        return indices2.length;
    }

    private interface RectSink {
        void accept(int index, float left, float top, float right, float bottom);
    }
}
