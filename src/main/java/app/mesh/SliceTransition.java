/*
 * Sweeps the overlay in as a row of 30-unit slices, each starting 30 units of travel after the
 * previous one, which gives a staggered leading edge. setOverlay reads the flags, counts the
 * slices and reallocates the buffers; emitSlices then computes each slice rectangle from progress
 * and passes it to a sink that writes either positions or texture coordinates. Every field set in
 * setOverlay must be in place before any geometry call, because emitSlices reads all of them.
 */
package app.mesh;

import transition.TransitionRenderer;

public class SliceTransition extends BaseShape {
    private int flags;
    private boolean vertical;
    private int stripWidth;
    private int sliceCount;
    private boolean reversed;
    private boolean fromEnd;
    private boolean mirrored;
    private int totalWidth;

    private int width;
    private int height;
    private float[] vertices = new float[66];
    private float[] texCoords = new float[44];

    private short[] indices = new short[22];

    public SliceTransition(ShapeConfig params) {
        super(params);
        flags = params.getTransitionType();
        width = params.getViewWidth();
        height = params.getViewHeight();
    }

    private interface SliceSink {
        void addSlice(int index, float left, float top, float right, float bottom);
    }

    @Override
    public float[] getOverlayTexCoords(float progress, final int textW, final int textH) {
        emitSlices(progress, new SliceSink() {
            @Override
            public void addSlice(int n, float left, float top, float right, float bottom) {
                VertexWriter.writeQuad(
                        texCoords,
                        n * 12,
                        left / textW,
                        top / textH,
                        right / textW,
                        bottom / textH,
                        true, true);
            }
        });

        return texCoords;
    }

    private void emitSlices(float progress, SliceSink sink) {
        // totalWidth is the full length plus 30 per later slice, so at progress 1 even the last
        // slice to start has reached stripWidth.
        int animDistance = (int) (progress * totalWidth);

        for (int i = 0; i < sliceCount; i++) {
            // When reversed, slice i starts i steps late; otherwise the order is inverted so the
            // slice at the far end of the row starts first.
            int n = reversed ? i : sliceCount - i - 1;
            // With stripWidth 400 and animDistance 100, slice n 0 is 100 long, slice n 3 is 10
            // long, and slice n 4 computes -20 and is clamped to 0.
            int bezelDistance = animDistance - n * 30;

            if (bezelDistance < 0) {
                bezelDistance = 0;
            } else if (bezelDistance > stripWidth) {
                bezelDistance = stripWidth;
            }

            int left;
            int top;
            int right;
            int bottom;
            if (vertical) {
                // Here each slice is a band 30 high at i*30 whose length grows from x 0 when
                // fromEnd is set and from the stripWidth edge otherwise.
                left = fromEnd ? 0 : stripWidth - bezelDistance;
                right = bezelDistance + left;

                top = i * 30;
                bottom = top + 30;
            } else {
                // Here each slice is a column 30 wide whose length grows down from y 0 when
                // mirrored is set and up from the stripWidth edge otherwise.
                top = mirrored ? 0 : stripWidth - bezelDistance;
                bottom = bezelDistance + top;

                left = 30 * i;
                right = left + 30;
            }

            sink.addSlice(i, left, top, right, bottom);
        }
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (short) i;
        }
        return indices;
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        return indices.length;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        emitSlices(progress, new SliceSink() {
            @Override
            public void addSlice(int n, float left, float top, float right, float bottom) {
                VertexWriter.writeHexQuad(
                        vertices,
                        n * 18,
                        left,
                        top,
                        right,
                        bottom,
                        0.1f,
                        true, true);
            }
        });
        return vertices;
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer prev) {
        super.setOverlay(prev);
        prev.markReady();
        prev.markReversed();

        // With the 2 bit clear, stripWidth is the view width and the slices are stacked down the
        // height.
        vertical = (flags & 2) == 0;
        stripWidth = vertical ? width : height;
        int baseWidth = vertical ? height : width;
        // This is a ceiling division: height 95 gives 4 slices, the last of which runs past the
        // view edge.
        sliceCount = (baseWidth - 1) / 30 + 1;
        totalWidth = stripWidth + (sliceCount - 1) * 30;

        fromEnd = (flags & 0x200) != 0;
        mirrored = (flags & 8) != 0;
        reversed = false;
        // Reversal reads mirrored on the vertical path and fromEnd on the horizontal path, which
        // is the flag that path does not use for its growth side.
        if ((vertical && mirrored)
                || (!vertical && fromEnd)) {
            reversed = true;
        }

        // Replaced on each setup with 18 position floats, 12 texture floats and 6 indices per
        // slice, so the sizes match sliceCount instead of the initial arrays.
        vertices = new float[(3 * 6) * sliceCount];
        texCoords = new float[(2 * 6) * sliceCount];

        indices = new short[6 * sliceCount];
    }
}
