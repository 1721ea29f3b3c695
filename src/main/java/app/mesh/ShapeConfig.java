package app.mesh;

import app.bitmapfont.Bounds;
import app.bitmapfont.Page;

/**
 * What a transition shape is built from: the scene coming in (its transition type, length, repeat
 * count and metrics), the scene scale and the view's width and height. The shapes read
 * getTransitionType() as their mode, getViewWidth() as width and getViewHeight() as height, so
 * changing these mappings changes every shape.
 */
public class ShapeConfig {

    private int segments;
    private int viewHeight;
    private float sceneScale;
    private int viewWidth;
    private Page source;

    public ShapeConfig(Page source, int segments, float sceneScale,
                       int viewWidth, int viewHeight) {
        this.source = source;
        this.segments = segments;
        this.sceneScale = sceneScale;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }


    public int getTransitionDuration() {
        return source.getTransitionDuration();
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getTransitionRepeat() {
        return source.getTransitionRepeat();
    }

    public int getTransitionType() {
        return source.getTransitionType();
    }

    public Bounds getSourceBounds() {
        return source.getLowerMetrics();
    }

    public Bounds getSourceFrame() {
        return source.getUpperMetrics();
    }

}
