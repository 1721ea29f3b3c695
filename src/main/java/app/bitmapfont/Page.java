package app.bitmapfont;

/**
 * One scene of the content. Only the members the transitions read so far: the transition into
 * the scene (its type, length, passes and zoom frames).
 */
public class Page {
    /**
     * Length of the transition into this scene, in ms.
     */
    public int width;
    /**
     * Transition type; 0 means none.
     */
    public int height;
    /**
     * How many passes the transition runs.
     */
    public int clipWidth;
    /**
     * Frame the transition zooms into on the scene being left.
     */
    public Bounds upperMetrics;
    /**
     * Frame the transition zooms out of on this scene.
     */
    public Bounds lowerMetrics;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public Bounds getUpperMetrics() {
        return upperMetrics;
    }

    public Bounds getLowerMetrics() {
        return lowerMetrics;
    }
}
