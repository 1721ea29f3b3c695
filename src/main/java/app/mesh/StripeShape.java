/*
 * Wipes the overlay in with 8 stripes whose growth direction alternates from one stripe to the
 * next. setOverlay reads orientation and parity from the low two bits of the transition type and
 * allocates the buffers. addStripes then computes each stripe's rectangle for a progress and
 * passes it to a sink that writes texture coordinates or positions.
 */
package app.mesh;

import transition.TransitionRenderer;

public class StripeShape extends BaseShape {
    private static final int stripeCount = 8;

    private int mode;
    private int width;
    private int height;
    private boolean vertical;
    private boolean flipped;
    private float step;

    private float[] vertices;
    private float[] uvs;
    private short[] indices4;

    public StripeShape(ShapeConfig config) {
        super(config);
        mode = config.getTransitionType();
        width = config.getViewWidth();
        height = config.getViewHeight();
    }

    private void addStripes(float progress, StripeSink sink) {
        for (int index = 0; index < stripeCount; index++) {
            boolean even = (index % 2) == 0;
            // Even stripes run forward and odd ones backward; the two are swapped when flipped is
            // set.
            boolean forward = (even && !flipped) || (!even && flipped);
            float left = 0;
            float right = 0;
            float top = 0;
            float bottom = 0;
            if (vertical) {
                if (!forward) {
                    // A backward stripe is anchored at the far edge. With width 800 and progress
                    // 0.25 it spans 600 to 800, while a forward stripe spans 0 to 200.
                    left = width * (1.0f - progress);
                }
                right = width;
                if (forward) {
                    right = width * progress;
                }
                // Stripes are stacked across the other axis in equal steps; with height 600 the
                // step is 75, so stripe 2 covers 150 to 225.
                top = index * step;
                bottom = top + step;
            } else {
                left = index * step;
                right = left + step;
                if (!forward) {
                    top = height * (1.0f - progress);
                }
                bottom = height;
                if (forward) {
                    bottom = height * progress;
                }
            }
            sink.accept(index, left, top, right, bottom);
        }
    }

    @Override
    public float[] getOverlayTexCoords(final float progress, final int width, final int height) {
        addStripes(progress, new StripeSink() {
            @Override
            public void accept(int index, float left, float top, float right, float bottom) {
                VertexWriter.writeQuad(uvs, index * 2 * 6,
                        left / width, top / height, right / width, bottom / height,
                        true, true);
            }
        });
        return uvs;
    }

    @Override
    public float[] getOverlayVertices(final float progress) {
        addStripes(progress, new StripeSink() {
            @Override

            public void accept(int index, float left, float top, float right, float bottom) {
                VertexWriter.writeHexQuad(vertices, index * 3 * 6,
                        left, top, right, bottom, 0.1f,
                        true, true);
            }
        });
        return vertices;
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer source) {
        super.setOverlay(source);
        source.markReady();
        source.markReversed();
        // Bit 1 clear stacks stripes vertically with horizontal growth; bit 0 set flips which
        // stripes run forward.
        vertical = (mode & 0x2) == 0;
        flipped = (mode & 0x1) != 0;
        step = (vertical ? height : width) / (float)stripeCount;

        vertices = new float[stripeCount * 6 * 3];
        uvs = new float[stripeCount * 6 * 3];
        // Six vertices per stripe, matching the 12-float and 18-float strides used by the sinks;
        // the index array is refilled with 0 to 47 on each index request.
        indices4 = new short[stripeCount * 6];
    }

    @Override
    public short[] getOverlayIndices(float progress) {
        for (int index = 0; index < indices4.length; index++) {
            indices4[index] = (short)index;
        }
        return indices4;
    }

    @Override
    public int getOverlayIndexCount(float progress) {
        return indices4.length;
    }

    private interface StripeSink {
        void accept(int index, float left, float top, float right, float bottom);
    }
}
