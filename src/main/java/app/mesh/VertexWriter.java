/*
 * Writes axis-aligned rectangles into flat float arrays as four corner vertices, (x1,y1), (x1,y2),
 * (x2,y1), (x2,y2), with two or three floats per vertex. The flags add a copy of the first or last
 * corner. A quad with both flags takes six vertices, which is the stride the shapes use.
 */
package app.mesh;

public class VertexWriter {

    // Writes a 2D quad; the flags repeat the first/last vertex.
    public static void writeQuad(float[] data, int offset, float x1, float y1,
                                 float x2, float y2, boolean includeStart, boolean includeEnd) {
        // Without flags this writes 8 floats; with both, 12. The array must have room from offset
        // on or the write throws.
        data[offset++] = x1;
        data[offset++] = y1;
        if (includeStart) {
            data[offset++] = x1;
            data[offset++] = y1;
        }
        data[offset++] = x1;
        data[offset++] = y2;
        data[offset++] = x2;
        data[offset++] = y1;
        data[offset++] = x2;
        data[offset++] = y2;
        if (includeEnd) {
            data[offset++] = x2;
            data[offset++] = y2;
        }
    }

    // Same as writeQuad, with a z value per vertex.
    public static void writeHexQuad(float[] data, int offset, float x1,
                                    float y1, float x2, float y2, float z, boolean includeStart,
                                    boolean includeEnd) {
        // Three floats per vertex: 12 floats without flags, 18 with both.
        data[offset++] = x1;
        data[offset++] = y1;
        data[offset++] = z;
        if (includeStart) {
            data[offset++] = x1;
            data[offset++] = y1;
            data[offset++] = z;
        }
        data[offset++] = x1;
        data[offset++] = y2;
        data[offset++] = z;
        data[offset++] = x2;
        data[offset++] = y1;
        data[offset++] = z;
        data[offset++] = x2;
        data[offset++] = y2;
        data[offset++] = z;
        if (includeEnd) {
            data[offset++] = x2;
            data[offset++] = y2;
            data[offset++] = z;
        }
    }

    public static void writeRect(float[] data, int offset, float x1,
                                 float y1, float x2, float y2) {
        // No repeated corners, so exactly four vertices; RampShape and SlantShape size their
        // buffers at 8 and 12 floats for this.
        writeQuad(data, offset, x1, y1, x2, y2, false, false);
    }

    public static void writeHexRect(float[] data, int offset, float x1,
                                    float y1, float x2, float y2, float z) {
        writeHexQuad(data, offset, x1, y1, x2, y2, z, false, false);
    }
}
