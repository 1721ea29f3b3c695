/*
 * Grows the overlay rectangle outward from the view centre to the full view as progress rises, and
 * samples the texture over that same pixel region. setOverlay marks the layer, and the mode only
 * decides whether the target is reported as drawn.
 */
package app.mesh;

import transition.TransitionRenderer;

public class ZoomTransition extends BaseShape {
    private int mode;
    private int width;
    private int height;
    private float[] vertices = new float[12];
    private float[] texCoords = new float[8];

    public ZoomTransition(ShapeConfig params) {
        super(params);
        mode = params.getTransitionType();
        width = params.getViewWidth();
        height = params.getViewHeight();
    }

    @Override
    public float[] getOverlayTexCoords(float progress, int textW, int textH) {
        VertexWriter.writeRect(texCoords, 0,
                (width * 0.5f * (1 - progress)) / textW,
                (height * 0.5f * (1 - progress)) / textH,
                (width * 0.5f * (progress + 1)) / textW,
                (height * 0.5f * (progress + 1)) / textH);

        return texCoords;

    }

    @Override
    public float[] getOverlayVertices(float progress) {
        // With width 400 at progress 0.25 the rectangle spans x 150 to 250; at progress 0 it is a
        // single point at the centre.
        VertexWriter.writeHexRect(vertices, 0,
                width * 0.5f * (1 - progress),
                height * 0.5f * (1 - progress),
                width * 0.5f * (progress + 1),
                height * 0.5f * (progress + 1),
                0.1f);
        return vertices;
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer prev) {
        super.setOverlay(prev);
        prev.markReady();
        prev.markReversed();
    }

    @Override
    public boolean drawsTarget() {
        // The target is reported as drawn for every mode except 1280.
        return mode != 1280;
    }

}
