/*
 * Builds a magnifying loupe as three triangle strips around a movable centre. setViewSize sizes
 * the disc and two frame rings from the view's shorter side, and setOffset places the centre.
 * buildVertices maps each disc vertex to the texture point it shows at double size. All three
 * strips share one index array counting 0 to 73. setViewSize must run before buildVertices,
 * because the tex coords are derived from the disc's vertices.
 */
package app.loupe;

import android.opengl.GLES11;

/**
 * A round lens of a fifth of the view's shorter side in radius, magnifying twice.
 */
public class DefaultLoupeGeometry implements LoupeGeometry {
    /**
     * 36 segments give 37 angle steps. Steps 0 and 36 both lie at angle 0, which closes the
     * circle, so each strip has 74 vertices.
     */
    private static final int SEGMENTS = 36;
    private static final float ZOOM = 2.0f;

    /**
     * Each strip pairs an inner and an outer point per segment edge; the disc's inner points are
     * all the centre.
     */
    private final short[] indices = new short[(SEGMENTS + 1) * 2];
    private final float[] disc = new float[indices.length * 3];
    private final float[] innerRing = new float[indices.length * 3];
    private final float[] outerRing = new float[indices.length * 3];
    private float centerX;
    private float centerY;

    public DefaultLoupeGeometry() {
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (short) i;
        }
    }

    @Override
    public void setViewSize(int width, int height) {
        float radius = Math.min(width, height) / 5f;
        // The ring is a 24th of the radius, but at least 2 px. For example, a 1080x1920 view gives
        // radius 216 and ring 9, so the rings span 216 to 225 and 225 to 234.
        float ring = Math.max(2f, radius / 24f);
        writeStrip(disc, 0, radius);
        writeStrip(innerRing, radius, radius + ring);
        writeStrip(outerRing, radius + ring, radius + 2 * ring);
    }

    private static void writeStrip(float[] out, float inner, float outer) {
        for (int i = 0; i <= SEGMENTS; i++) {
            double angle = 2 * Math.PI * i / SEGMENTS;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Each step writes two x, y, z vertices (six floats), inner then outer, which is the
            // order a triangle strip alternates in.
            int o = i * 6;
            out[o] = inner * cos;
            out[o + 1] = inner * sin;
            out[o + 2] = 0;
            out[o + 3] = outer * cos;
            out[o + 4] = outer * sin;
            out[o + 5] = 0;
        }
    }

    @Override
    public void setOffset(int x, int y) {
        centerX = x;
        centerY = y;
    }

    @Override
    public float getTranslateX() {
        return centerX;
    }

    @Override
    public float getTranslateY() {
        return centerY;
    }

    @Override
    public int getDrawMode() {
        return GLES11.GL_TRIANGLE_STRIP;
    }

    @Override
    public int getIndexCount() {
        return indices.length;
    }

    @Override
    public short[] getIndices() {
        return indices;
    }

    @Override
    public float[] getVertices() {
        return disc;
    }

    @Override
    public float[] getVertexData() {
        return innerRing;
    }

    @Override
    public float[] getTexCoordData() {
        return outerRing;
    }

    @Override
    public float[] buildVertices(float x, float y, float width, float height, float scale,
            float u, float v) {
        float[] texCoords = new float[indices.length * 2];
        for (int i = 0; i < indices.length; i++) {
            // The view point this vertex shows once magnified around the centre, as a share of the
            // image and then of the texture.
            float viewX = centerX + disc[i * 3] / ZOOM;
            float viewY = centerY + disc[i * 3 + 1] / ZOOM;
            // Example: centre x 500 and disc x 100 give viewX 550. With the image at x 50, scale
            // 2, width 500 and u 1, this is (550 - 50) / 2 / 500 = 0.5.
            texCoords[i * 2] = (viewX - x) / scale / width * u;
            texCoords[i * 2 + 1] = (viewY - y) / scale / height * v;
        }
        return texCoords;
    }
}
