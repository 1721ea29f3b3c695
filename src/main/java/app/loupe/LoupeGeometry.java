package app.loupe;

/**
 * The loupe: a disc that shows the page magnified around a point of the view, framed by a white
 * inner ring and a black outer ring. Disc and rings are triangle strips over the same indices, with
 * vertices relative to the lens centre (getTranslateX, getTranslateY).
 */
public interface LoupeGeometry {

    /**
     * Sizes the lens for a view of this size.
     */
    void setViewSize(int width, int height);

    /**
     * Centres the lens at this point of the view.
     */
    void setOffset(int x, int y);

    float getTranslateX();

    float getTranslateY();

    int getDrawMode();

    int getIndexCount();

    short[] getIndices();

    /**
     * @return the vertices of the disc
     */
    float[] getVertices();

    /**
     * @return the vertices of the inner (white) ring
     */
    float[] getVertexData();

    /**
     * @return the vertices of the outer (black) ring
     */
    float[] getTexCoordData();

    /**
     * @return the tex coords of the disc over an image drawn at x, y of the view with this size and
     * scale, whose texture spans u by v
     */
    float[] buildVertices(float x, float y, float width, float height, float scale, float u,
            float v);
}
