/*
 * Builds two rectangles of the target layer whose size depends on progress: one anchored at the
 * origin and one anchored at the far corner of the view. When the mode is 1283 they shrink along x
 * and span the full height; for any other mode they shrink along y and span the full width. At
 * progress 0 the two halves meet in the middle, and at progress 1 each has collapsed onto its own
 * view edge. Positions and texture coordinates come from the same four derived values, and texture
 * coordinates are those values divided by the texture size.
 */
package app.mesh;

import transition.TransitionRenderer;

public class BoxTileShape extends BaseShape {
    private int mode;
    private int width;
    private int height;

    /**
     * Output buffers are reused: each call overwrites and returns the same array, so a caller must
     * consume the result before the next call.
     */
    private float[] tileVertices = new float[20];
    private float[] pathVertices = new float[30];

    private short[] indices = new short[10];

    public BoxTileShape(ShapeConfig config) {
        super(config);
        mode = config.getTransitionType();
        width = config.getViewWidth();
        height = config.getViewHeight();
    }

    @Override
    public void setTarget(TransitionRenderer.ImageLayer prev) {
        super.setTarget(prev);
        prev.markReady();
        prev.markReversed();
    }

    @Override
    public float[] getTargetVertices(float progress) {
        float remaining = 1 - progress;

        // With mode 1283, width 400 and progress 0.5, remaining is 0.5, so the first rectangle
        // ends at x 100 and the second starts at x 300.
        float hideRight = mode == 1283 ? width * 0.5f * remaining : width;
        float hideBottom = mode != 1283 ? height * 0.5f * remaining : height;
        float showRightX = mode == 1283 ? width * (1 - remaining * 0.5f) : 0;
        float showRightY = mode != 1283 ? height * (1 - remaining * 0.5f) : 0;

        VertexWriter.writeHexQuad(pathVertices, 0,
                0, 0,
                hideRight, hideBottom,
                0.1f,
                false, true);
        VertexWriter.writeHexQuad(pathVertices, 15,
                showRightX, showRightY,
                width, height,
                0.1f,
                true, false);

        return pathVertices;
    }

    @Override
    public float[] getTargetTexCoords(float progress, int textW, int textH) {
        float remaining = 1 - progress;

        // These must stay identical to the derivations in getTargetVertices so each texture
        // rectangle samples the pixels its screen rectangle covers.
        float hideRight = mode == 1283 ? width * 0.5f * remaining : width;
        float hideBottom = mode != 1283 ? height * 0.5f * remaining : height;
        float showRightX = mode == 1283 ? width * (1 - remaining * 0.5f) : 0;
        float showRightY = mode != 1283 ? height * (1 - remaining * 0.5f) : 0;

        VertexWriter.writeQuad(tileVertices, 0,
                0, 0,
                hideRight / textW, hideBottom / textH,
                false, true);
        VertexWriter.writeQuad(tileVertices, 10,
                showRightX / textW, showRightY / textH,
                width / (float) textW, height / (float) textH,
                true, false);

        return tileVertices;
    }

    @Override
    public short[] getTargetIndices(float progress) {
        // Refilled in place with 0 through 9 on every call; getTargetIndexCount returns the full
        // length whatever the progress.
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (short) i;
        }
        return indices;
    }


    @Override
    public int getTargetIndexCount(float progress) {
        return indices.length;
    }

}
