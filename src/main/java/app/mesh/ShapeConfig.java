package app.mesh;

import app.bitmapfont.Bounds;
import app.bitmapfont.Page;

/**
 * The shapes read getSourceSegments() as their mode, getSlices() as width and getMode() as height,
 * so changing these mappings changes every shape.
 */
public class ShapeConfig {

    private int segments;
    private int mode;
    private float radius;
    private int slices;
    private Page source;

    public ShapeConfig(Page source, int segments, float radius,
                       int slices, int mode) {
        this.source = source;
        this.segments = segments;
        this.radius = radius;
        this.slices = slices;
        this.mode = mode;
    }


    public int getSourceWidth() {
        return source.getWidth();
    }

    public int getMode() {
        return mode;
    }

    public int getSlices() {
        return slices;
    }

    public int getSourceHeight() {
        return source.getClipWidth();
    }

    public int getSourceSegments() {
        return source.getHeight();
    }

    public Bounds getSourceBounds() {
        return source.getLowerMetrics();
    }

    public Bounds getSourceFrame() {
        return source.getUpperMetrics();
    }

}
