package app.bitmapfont;

/**
 * A frame of a scene that a transition zooms into or out of: its type (1 or 2 take part, see
 * TransitionMesh), its share of the transition's time (width) and its rectangle.
 */
public class Bounds {
    public int type;
    public int width;
    public int originX;
    public int originY;
    public int advance;
    public int height;

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public int getAdvance() {
        return advance;
    }

    public int getHeight() {
        return height;
    }
}
