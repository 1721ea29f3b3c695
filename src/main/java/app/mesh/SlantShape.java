/*
 * Shrinks the target from the full view into a corner point as progress runs from 0 to 1.
 * setTarget chooses the end corner from the transition type and allocates the buffers, so it must
 * run before the target getters.
 */
package app.mesh;

import transition.TransitionRenderer;

public class SlantShape extends BaseShape {

    private int mode;
    private float width;
    private float height;
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    private float[] vertices;
    private float[] uvs;

    public SlantShape(ShapeConfig config) {
        super(config);
        mode = config.getTransitionType();
        width = config.getViewWidth();
        height = config.getViewHeight();
    }

    @Override
    public void setTarget(TransitionRenderer.ImageLayer target) {
        super.setTarget(target);
        target.markReady();
        target.markReversed();
        startX = 0;
        startY = 0;
        endX = width;
        endY = height;
        // Only the four listed types move the end rectangle to a corner; any other type keeps the
        // full view, so the target never shrinks.
        switch (mode) {
            case 0x0F01: //3841
                endX = 0;
                endY = 0;
                break;
            case 0x0F03: //3843
                startX = width;
                endY = 0;
                break;
            case 0x0F05: //3845
                endX = 0;
                startY = height;
                break;
            case 0x0F07: //3847
                startX = width;
                startY = height;
                break;
        }
        vertices = new float[12];
        uvs = new float[8];
    }

    @Override
    public float[] getTargetTexCoords(float progress, int width, int height) {
        float w = this.width;
        float h = this.height;
        // With type 0x0F07 and an 800x600 view, progress 0.5 gives left 400, top 300, right 800,
        // bottom 600, closing toward the point (800,600).
        float left = 0      + (startX - 0)           * progress;
        float right =  w    + (endX - w)         * progress;
        float top = 0       + (startY - 0)            * progress;
        float bottom = h    + (endY - h)          * progress;
        VertexWriter.writeRect(uvs, 0,
                left / width, top / height, right / width, bottom / height);
        return uvs;
    }

    @Override
    public float[] getTargetVertices(float progress) {
        float w = this.width;
        float h = this.height;
        float left = 0      + (startX - 0)           * progress;
        float right =  w    + (endX - w)         * progress;
        float top = 0       + (startY - 0)            * progress;
        float bottom = h    + (endY - h)          * progress;
        // Positions use the same rectangle as the texture coordinates, at z 0.1, in view units.
        VertexWriter.writeHexRect(vertices, 0,
                left, top, right, bottom, 0.1f);
        return vertices;
    }
}
