/*
 * Grows the overlay from a corner point to the full view. setOverlay picks a start rectangle from
 * the transition type, and each overlay getter interpolates linearly between it at progress 0 and
 * the full view rectangle at progress 1. Texture coordinates and positions come from the same
 * rectangle and are written into small buffers allocated in setOverlay, which therefore must run
 * first.
 */
package app.mesh;

import transition.TransitionRenderer;

public class RampShape extends BaseShape {

    private int mode;
    private float width;
    private float height;
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    private float[] vertices;
    private float[] uvs;

    public RampShape(ShapeConfig config) {
        super(config);
        mode = config.getTransitionType();
        width = config.getViewWidth();
        height = config.getViewHeight();
    }

    @Override
    public float[] getOverlayTexCoords(float progress, int width, int height) {
        float w = this.width;
        float h = this.height;
        // At progress 0 the rectangle is startX,startY to endX,endY; at 1 it is 0,0 to w,h.
        // Texture coordinates divide by the passed width and height, not the view size.
        float left = startX + (0           - startX) * progress;
        float right =  endX + (w - endX)         * progress;
        float top = startY  + (0           - startY)  * progress;
        float bottom = endY + (h - endY)          * progress;
        VertexWriter.writeRect(uvs, 0,
                left / width, top / height, right / width, bottom / height);
        return uvs;
    }

    @Override
    public float[] getOverlayVertices(float progress) {
        float w = this.width;
        float h = this.height;
        float left = startX + (0           - startX) * progress;
        float right =  endX + (w - endX)         * progress;
        float top = startY  + (0           - startY)  * progress;
        float bottom = endY + (h - endY)          * progress;
        VertexWriter.writeHexRect(vertices, 0,
                left, top, right, bottom, 0.1f);
        return vertices;
    }

    @Override
    public void setOverlay(TransitionRenderer.ImageLayer source) {
        super.setOverlay(source);
        source.markReady();
        source.markReversed();
        startX = 0;
        startY = 0;
        endX = width;
        endY = height;
        // Each listed type collapses the start rectangle to one corner. Type 0x010D starts at
        // (width,0), and with an 800x600 view progress 0.5 gives left 400, right 800, top 0,
        // bottom 300. Other types keep the full rectangle, so nothing moves.
        switch (mode) {
            case 0x010D: //269
                startX = width;
                endY = 0;
                break;
            case 0x010E: //270
                startX = width;
                startY = height;
                break;
            case 0x020D: //525
                endX = 0;
                endY = 0;
                break;
            case 0x020E: //526
                endX = 0;
                startY = height;
                break;
            case 0x0F00: //3840
                endX = 0;
                endY = 0;
                break;
            case 0x0F02: //3842
                startX = width;
                endY = 0;
                break;
            case 0x0F04: //3844
                endX = 0;
                startY = height;
                break;
            case 0x0F06: //3846
                startX = width;
                startY = height;
                break;
        }
        vertices = new float[12];
        uvs = new float[8];
    }

    @Override
    public boolean drawsTarget() {
        // The target is drawn only for types whose high byte is 0x0F.
        return (mode & 0xFF00) == 0x0F00;
    }
}
