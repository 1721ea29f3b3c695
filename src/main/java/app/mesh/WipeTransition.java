/*
 * Grows the overlay rectangle from a start rectangle to the full view, so the overlay is wiped in
 * from an edge or a corner. setOverlay chooses the start rectangle from the direction code and
 * allocates the buffers. Both geometry methods move each edge linearly from its start value to the
 * matching view edge, then write the positions, or those edges divided by the texture size for
 * texture coordinates.
 */
package app.mesh;

import transition.TransitionRenderer;

public class WipeTransition extends BaseShape {
    private int direction;
    private float width;
    private float height;

    private float startX;
    private float endX;
    private float startY;
    private float endY;

    private float[] texCoords;
    private float[] vertices;

    public WipeTransition(ShapeConfig params) {
        super(params);
        direction = params.getTransitionType();
        width = params.getViewWidth();
        height = params.getViewHeight();
    }

    @Override
    public float[] getOverlayTexCoords(float progress, int textW, int textH) {
        VertexWriter.writeRect(texCoords, 0,
                (startX + (0 - startX) * progress) / textW, // left
                (startY + (0 - startY) * progress) / textH, // top
                (endX + (width - endX) * progress) / textW, // right
                (endY + (height - endY) * progress) / textH); // bottom
        return texCoords;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        // With code 258, width 400 and progress 0.25, left moves from 400 to 300 while right stays
        // at 400.
        VertexWriter.writeHexRect(vertices, 0,
                startX + (0 - startX) * progress, // left
                startY + (0 - startY) * progress, // top
                endX + (width - endX) * progress, // right
                endY + (height - endY) * progress, // bottom
                0.1f);
        return vertices;
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer prev) {
        super.setOverlay(prev);
        prev.markReady();
        prev.markReversed();

        startX = 0;
        endX = width;
        startY = 0;
        endY = height;

        // 258 starts as a zero-width line at x equal to the width, 514 at x 0, 770 at y equal to
        // the height and 1026 at y 0; the other four codes start at a single corner point. Any
        // unknown code keeps the full view, so the rectangle never changes.
        switch (direction) {
            case 258:
                startX = width;
                break;
            case 514:
                endX = 0;
                break;
            case 770:
                startY = height;
                break;
            case 1026:
                endY = 0;
                break;
            case 525:
                endX = 0;
                endY = 0;
                break;
            case 269:
                startX = width;
                endY = 0;
                break;
            case 526:
                endX = 0;
                startY = height;
                break;
            case 270:
                startX = width;
                startY = height;
                break;
        }

        // Sized here, so setOverlay must run before getOverlayVertices or getOverlayTexCoords.
        vertices = new float[12];
        texCoords = new float[8];
    }

}
