/*
 * Shrinks the target layer's rectangle toward the view centre as progress rises, writing positions
 * and matching texture coordinates into reused arrays that each call overwrites.
 */
package app.mesh;

import transition.TransitionRenderer;

public class ScaleTransition extends BaseShape {
    private int width;
    private int height;
    private float[] vertices = new float[12];
    private float[] texCoords = new float[8];

    public ScaleTransition(ShapeConfig params) {
        super(params);
        width = params.getViewWidth();
        height = params.getViewHeight();
    }

    @Override
    public void setTarget(TransitionRenderer.ImageLayer prev) {
        super.setTarget(prev);
        prev.markReady();
        prev.markReversed();
    }

    @Override
    public float[] getTargetVertices(float progress) {
        // With width 400 and progress 0.5 the rectangle runs from x 100 to 300; at progress 1 both
        // edges reach 200 and its area is zero.
        VertexWriter.writeHexRect(vertices, 0,
                width * 0.5f * progress,
                height * 0.5f * progress,
                width * (1 - progress * 0.5f),
                height * (1 - progress * 0.5f),
                0.1f);
        return vertices;
    }

    @Override
    public float[] getTargetTexCoords(float progress, int textW, int textH) {
        // Uses the same edges as the vertices divided by the texture size, so each screen pixel
        // samples the image at its own position.
        VertexWriter.writeRect(texCoords, 0,
                (width * 0.5f * progress) / textW,
                (height * 0.5f * progress) / textH,
                (width * (1 - progress * 0.5f)) / textW,
                (height * (1 - progress * 0.5f)) / textH);
        return texCoords;
    }
}
