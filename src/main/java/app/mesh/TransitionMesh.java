/*
 * Animates between the full view and a rectangle derived from two Bounds, using two Frame records:
 * start for the source frame and end for the source bounds. A frame takes part only if its type is
 * 1 or 2, and the progress range is shared between the taking-part frames in proportion to their
 * counts. getTargetVertices and getOverlayVertices both go through sample, which picks the phase,
 * rescales and clamps progress, applies a decelerating curve and hands the result to a Sampler. In
 * the start phase the target follows the start frame's rectangle, and in the end phase the overlay
 * follows the end frame's rectangle. The other layer either falls back to BaseShape or collapses
 * to zeros, depending on the flip flag.
 */
package app.mesh;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import app.bitmapfont.Bounds;
import transition.TransitionRenderer.ImageLayer;

public class TransitionMesh extends BaseShape {
    private Frame start = new Frame();
    private Frame end = new Frame();
    private Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Both samplers write into this one buffer, so an array returned for the target is overwritten
     * by the next overlay call, and the other way round.
     */
    private float[] buffer = new float[12];
    private float[] zeros = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private float width, height;

    private Sampler forwardSampler = new Sampler() {
        @Override
        public float[] sample(float time, boolean forward) {
            if (forward) {
                float left = start.x0 + (start.fromX - start.x0) * time;
                float top = start.y0 + (start.fromY - start.y0) * time;
                float right = start.x1 + (start.toX - start.x1) * time;
                float bottom = start.y1 + (start.toY - start.y1) * time;
                VertexWriter.writeHexRect(buffer, 0, left, top, right, bottom, 0.1f);
                return buffer;
            }

            if (end.flip) {
                // Passes the already eased time, not the raw progress, to the base class.
                return TransitionMesh.super.getTargetVertices(time);
            }

            return zeros;
        }
    };

    private Sampler reverseSampler = new Sampler() {
        @Override
        public float[] sample(float time, boolean forward) {
            if (forward) {
                if (start.flip) {
                    return TransitionMesh.super.getOverlayVertices(time);
                }

                return zeros;
            }

            float left = end.x0 + (end.fromX - end.x0) * time;
            float top = end.y0 + (end.fromY - end.y0) * time;
            float right = end.x1 + (end.toX - end.x1) * time;
            float bottom = end.y1 + (end.toY - end.y1) * time;
            VertexWriter.writeHexRect(buffer, 0, left, top, right, bottom, 0.1f);
            return buffer;
        }
    };

    private interface Sampler {
        float[] sample(float time, boolean forward);
    }

    public TransitionMesh(ShapeConfig config) {
        super(config);
        Bounds startBounds = config.getSourceFrame();
        Bounds endBounds = config.getSourceBounds();
        width = config.getViewWidth();
        height = config.getViewHeight();
        // start moves from the full view to its rectangle, and end moves from its rectangle back
        // to the full view.
        configure(start, startBounds, endBounds, true);
        configure(end, endBounds, startBounds, false);
    }

    private void configure(Frame frame, Bounds bounds, Bounds other, boolean first) {
        // only bounds of type 1 or 2 take part in the animation
        if (bounds.getType() == 1 || bounds.getType() == 2) {
            frame.valid = true;
            frame.count = bounds.getWidth();
        } else {
            frame.valid = false;
            return;
        }

        float left, top, right, bottom;

        // The start frame uses this branch for type 1 and the end frame for type 2. It scales by
        // width / advance: a view width of 1000 with advance 250 gives base 4, so origin x 50 maps
        // left to -200 and right to -200 + 4000 = 3800.
        if ((first && bounds.getType() == 1) || (!first && bounds.getType() == 2)) {
            frame.flip = false;
            float base = width / bounds.getAdvance();
            left = -bounds.getOriginX() * base;
            right = left + width * base;
            top = -bounds.getOriginY() * base;
            bottom = top + height * base;
        } else {
            // Otherwise the rectangle is the bounds in their own units, and flip is set only when
            // the other bounds have type 3.
            frame.flip = other.getType() == 3 ? true : false;
            left = bounds.getOriginX();
            top = bounds.getOriginY();
            right = left + bounds.getAdvance();
            bottom = top + bounds.getHeight();
        }

        if (first) {
            frame.x0 = 0;
            frame.y0 = 0;
            frame.x1 = width;
            frame.y1 = height;
            frame.fromX = left;
            frame.fromY = top;
            frame.toX = right;
            frame.toY = bottom;
        } else {
            frame.x0 = left;
            frame.y0 = top;
            frame.x1 = right;
            frame.y1 = bottom;
            frame.fromX = 0;
            frame.fromY = 0;
            frame.toX = width;
            frame.toY = height;
        }
    }

    private float[] sample(float progress, Sampler sampler) {
        // When only one frame is valid, active just records whether it is the start frame, and
        // progress is used unscaled.
        boolean active = start.valid;
        if (start.valid && end.valid) {
            // the time is split between both frames in proportion to their counts
            float zone = (float) start.count / (start.count + end.count);
            active = progress < zone;
            if (!active) {
                progress -= zone;
                zone = 1 - zone;
            }
            progress = progress / zone;
        }

        if (progress < 0) {
            progress = 0;
        } else if (progress > 1) {
            progress = 1;
        }

        // The default DecelerateInterpolator maps t to 1 - (1 - t)^2, so 0.5 becomes 0.75.
        return sampler.sample(interpolator.getInterpolation(progress), active);
    }

    @Override
    public void setTarget(ImageLayer layer) {
        super.setTarget(layer);
        layer.markReady();
    }

    @Override
    public void setOverlay(ImageLayer layer) {
        super.setOverlay(layer);
        layer.markReady();
    }

    @Override
    public int getCount() {
        // Sums the counts of the frames that take part; an invalid frame adds nothing.
        return (start.valid ? start.count : 0) + (end.valid ? end.count : 0);
    }

    @Override
    public float[] getTargetVertices(float time) {
        return sample(time, forwardSampler);
    }

    @Override
    public float[] getOverlayVertices(float time) {
        return sample(time, reverseSampler);
    }

    private static class Frame {
        boolean valid;
        int count;
        boolean flip;
        /**
         * fromX to toY hold the rectangle at eased time 1, and x0 to y1 hold the one at time 0.
         */
        float fromX, fromY, toX, toY;
        float x0, y0, x1, y1;
    }
}
