/*
 * Stand-in for the GL device (tests only). Under Robolectric the GLES10/11/20 statics are native
 * and do nothing, and GLSurfaceView never gets a surface. These shadows keep what the app's
 * renderers hand the GL (textures, buffers, matrices, and each frame's draw calls) and paint a
 * frame with android.graphics for glReadPixels: nearer draws over farther ones, no blending or
 * brightness, one texture per draw, cut to the clip program's texture rectangle (TexCoordMin/Max)
 * as its shader discards the rest. The GLSurfaceView shadow runs its renderer on the main looper:
 * a frame after requestRender, and one every 16 ms while continuous. Register the shadows with
 * @Config(shadows = ...).
 */
package jp.qualalia.spica.nextviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Records the GL calls of the app's renderers in static state and turns them into pictures for
 * tests. The GLES10, GLES11, GLES20 and GLUtils shadows write names, buffer copies, texture
 * bindings, matrices and uniforms into the static maps and fields. Each glClear with the colour
 * bit opens a Frame in frames, and each later glDrawElements projects its vertices into one Draw
 * in that frame. paint rasterises a Frame with a Canvas, and the GL10 proxy's glReadPixels reads
 * the newest painted frame back. The Surface shadow drives the renderer and sets surfaceWidth and
 * surfaceHeight, which both the projection and painting read.
 */
public final class GlStandIn {

    /** One glDrawElements call: its texture (null for a plain colour) and its vertices in view pixels. */
    public static final class Draw {
        /**
         * Comes from the binding of unit 0 only (boundTextures[0]), whichever unit was active when
         * the draw was made.
         */
        public Bitmap texture;
        /**
         * Used only when texture is null. The GLES20 path passes white when FrameType is 0 and
         * black otherwise; the GLES11 path passes 0, which is fully transparent.
         */
        public int color;
        /**
         * GL primitive mode. paint maps GL_TRIANGLES and GL_TRIANGLE_FAN and draws every other
         * mode as a triangle strip.
         */
        public int mode;
        /**
         * Holds one x,y pair per index drawn, with y counted down from the top of the surface.
         */
        public float[] window;
        /**
         * Holds u,v pairs scaled to texture pixels: u 0.5 on a 200-wide texture gives 100. It is
         * null when the draw has no texture.
         */
        public float[] texCoords;
        /** The texture rectangle outside which the clip program discards (texture pixels), or null. */
        public float[] clip;
        /**
         * Mean NDC z over the indices drawn. paint orders depth-tested draws by it, larger values
         * first.
         */
        public float depth;
        /**
         * Holds the GL_DEPTH_TEST state at draw time. Draws made without it are painted after all
         * depth-tested ones, in call order.
         */
        public boolean depthTest;
    }

    /** Everything drawn after one glClear. */
    public static final class Frame {
        /**
         * Packed ARGB from the last glClearColor, taken at the moment of glClear.
         */
        public int clearColor;
        public final List<Draw> draws = new ArrayList<>();
    }

    /**
     * Gets one entry per colour clear and is emptied only by reset, so tests can look back at
     * earlier frames. readPixels paints only the last one.
     */
    public static final List<Frame> frames = new ArrayList<>();
    /**
     * Maps a texture name to the ARGB_8888 copy made in texImage2D.
     */
    private static final Map<Integer, Bitmap> textures = new HashMap<>();
    /**
     * Maps a buffer name to a float[] or short[] copy of its data. Which one depends on the Buffer
     * class passed to glBufferData.
     */
    private static final Map<Integer, Object> buffers = new HashMap<>();
    /**
     * The key is name@program, so the same name asked for by two programs gets two locations.
     */
    private static final Map<String, Integer> locations = new HashMap<>();
    /**
     * Holds the last value set for each location: an Integer, a float[2] or a float[16].
     */
    private static final Map<Integer, Object> uniforms = new HashMap<>();
    /**
     * Maps an attribute location to the array buffer that was bound when glVertexAttribPointer was
     * called.
     */
    private static final Map<Integer, Integer> attribBuffers = new HashMap<>();
    /**
     * Per-program lookup from shader name to location. GLES20 glDrawElements uses it to find
     * Projection, Modelview and the other inputs by name.
     */
    private static final Map<Integer, Map<String, Integer>> programNames = new HashMap<>();
    /**
     * One counter serves textures, buffers, programs, shaders and locations, so no two of them
     * share a number.
     */
    private static int nextName;
    /**
     * Has one slot per texture unit; with length 2, only units 0 and 1 have a binding.
     */
    private static int[] boundTextures;
    private static int activeUnit, arrayBuffer, elementBuffer, program;
    private static int[] viewport;
    private static float[] clearColor;
    private static boolean depthTest;
    /**
     * current is the same array as projection or modelview, so matrix calls change the selected
     * matrix in place.
     */
    private static float[] projection, modelview, current;
    private static int vertexPointer, texCoordPointer, clientUnit;
    /**
     * Written only by the Surface shadow when the view's size changes. drawElements flips y
     * against surfaceHeight, and paint sizes its bitmap from both.
     */
    private static int surfaceWidth, surfaceHeight;

    static {
        // Puts the fields into their starting state when the class loads. reset is also the body
        // of the Gles10 @Resetter.
        reset();
    }

    /**
     * surfaceWidth and surfaceHeight are left as they are. nextName restarts at 1, so each test
     * gets the same numbering.
     */
    static void reset() {
        frames.clear();
        textures.clear();
        buffers.clear();
        locations.clear();
        uniforms.clear();
        attribBuffers.clear();
        programNames.clear();
        nextName = 1;
        boundTextures = new int[2];
        activeUnit = arrayBuffer = elementBuffer = program = 0;
        viewport = new int[4];
        clearColor = new float[4];
        depthTest = false;
        projection = identity();
        modelview = identity();
        // current starts out as the modelview array, matching GL's default matrix mode.
        current = modelview;
        vertexPointer = texCoordPointer = clientUnit = 0;
    }

    private static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /**
     * Computes current × right, as glMultMatrixf does, so the matrix given last acts first on
     * vertices. The result goes through a temporary array because multiplyMM must not write into
     * one of its inputs.
     */
    private static void multiply(float[] right) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, current, 0, right, 0);
        // The result is copied back into the existing array so the current alias and
        // projection/modelview still point to the same storage.
        System.arraycopy(result, 0, current, 0, 16);
    }

    private static void genNames(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = nextName++;
        }
    }

    /**
     * Snapshots the data, so later writes to the app's Buffer do not show. duplicate plus rewind
     * reads from position 0 without moving the caller's position. size is in bytes: 48 bytes of
     * floats gives 12 floats. Any Buffer that is not a FloatBuffer is read as shorts.
     */
    private static void bufferData(int target, int size, Buffer data) {
        Object copy;
        if (data instanceof FloatBuffer) {
            FloatBuffer source = ((FloatBuffer) data).duplicate();
            source.rewind();
            float[] floats = new float[size / 4];
            source.get(floats);
            copy = floats;
        } else {
            ShortBuffer source = ((ShortBuffer) data).duplicate();
            source.rewind();
            short[] shorts = new short[size / 2];
            source.get(shorts);
            copy = shorts;
        }
        // The copy is stored under the name currently bound to that target, and replaces any
        // earlier copy.
        buffers.put(target == GLES20.GL_ELEMENT_ARRAY_BUFFER ? elementBuffer : arrayBuffer, copy);
    }

    private static void clear(int mask) {
        // A clear without the colour bit (depth only) leaves the current frame open.
        if ((mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) {
            Frame frame = new Frame();
            // Color.argb takes alpha first, so the stored r, g, b, a are reordered.
            frame.clearColor = Color.argb(clearColor[3], clearColor[0], clearColor[1], clearColor[2]);
            frames.add(frame);
        }
    }

    /**
     * The first request for a program and name hands out a fresh name, and later requests return
     * the same one. The name is also recorded in programNames for drawing.
     */
    private static int location(int program, String name) {
        Integer location = locations.get(name + "@" + program);
        if (location == null) {
            location = nextName++;
            locations.put(name + "@" + program, location);
            programNames.computeIfAbsent(program, p -> new HashMap<>()).put(name, location);
        }
        return location;
    }

    /** Follows each index through the matrices and the viewport to a view pixel. */
    private static Draw drawElements(int mode, int count, int offset, float[] mvp, int positions, int texCoords, boolean textured, int color) {
        short[] elements = (short[]) buffers.get(elementBuffer);
        float[] xyz = (float[]) buffers.get(positions);
        float[] uv = textured ? (float[]) buffers.get(texCoords) : null;
        // Returns null, and records nothing, before the first colour clear or when the index or
        // position buffer is missing.
        if (frames.isEmpty() || elements == null || xyz == null) {
            return null;
        }
        Draw draw = new Draw();
        draw.mode = mode;
        draw.color = color;
        draw.depthTest = depthTest;
        // A texture is taken only for draws that have texture coordinates.
        draw.texture = uv != null ? textures.get(boundTextures[0]) : null;
        draw.window = new float[count * 2];
        draw.texCoords = draw.texture != null ? new float[count * 2] : null;
        float[] in = new float[4];
        float[] clip = new float[4];
        for (int k = 0; k < count; k++) {
            // offset is in bytes and the indices are shorts, so offset 6 starts at the fourth
            // index. Positions are read as packed x,y,z triples and texture coordinates as u,v
            // pairs; the size and stride given to the pointer calls are not used.
            int index = elements[offset / 2 + k];
            in[0] = xyz[index * 3];
            in[1] = xyz[index * 3 + 1];
            in[2] = xyz[index * 3 + 2];
            in[3] = 1;
            Matrix.multiplyMV(clip, 0, mvp, 0, in, 0);
            // Perspective divide to normalised device coordinates.
            float x = clip[0] / clip[3], y = clip[1] / clip[3];
            // Maps NDC -1..1 onto the viewport. With viewport {0, 0, 400, 300}, x = 0 gives 200.
            draw.window[k * 2] = viewport[0] + (x + 1) / 2 * viewport[2];
            // GL's y grows upward and the Canvas's y grows downward. With surfaceHeight 300 and
            // the viewport above, y = 1 gives 300 − 300 = 0, the top row.
            draw.window[k * 2 + 1] = surfaceHeight - (viewport[1] + (y + 1) / 2 * viewport[3]);
            // Adding z/w divided by count at each step leaves the mean over all count indices. A
            // repeated index counts again.
            draw.depth += clip[2] / clip[3] / count;
            if (draw.texCoords != null) {
                draw.texCoords[k * 2] = uv[index * 2] * draw.texture.getWidth();
                draw.texCoords[k * 2 + 1] = uv[index * 2 + 1] * draw.texture.getHeight();
            }
        }
        frames.get(frames.size() - 1).draws.add(draw);
        return draw;
    }

    /** @return the frame as the view shows it */
    public static Bitmap paint(Frame frame) {
        Bitmap out = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(frame.clearColor);
        List<Draw> order = new ArrayList<>();
        // Each depth-tested draw is inserted at the front, which reverses call order. Because
        // List.sort is stable, the later-called of two equal-depth draws ends up first, and the
        // earlier one is painted last, on top.
        for (Draw draw : frame.draws) {
            if (draw.depthTest) {
                order.add(0, draw);
            }
        }
        // Farther first; at one depth the earlier draw stays on top, as with GL_LESS.
        order.sort((a, b) -> Float.compare(b.depth, a.depth));
        // Draws without depth testing follow in call order, so they cover every depth-tested draw
        // whatever their depth.
        for (Draw draw : frame.draws) {
            if (!draw.depthTest) {
                order.add(draw);
            }
        }
        for (Draw draw : order) {
            Paint paint = new Paint();
            // clip is set only for GLES20 draws that have a texture, so draw.texture is present in
            // this branch.
            if (draw.clip != null) {
                // what the clip program discards stays clear
                Bitmap clipped = Bitmap.createBitmap(draw.texture.getWidth(), draw.texture.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas texture = new Canvas(clipped);
                // The clip is in texture pixels. Clip {0, 0, 100, 50} on a 200×100 texture keeps
                // only the top-left quarter; the rest stays transparent.
                texture.clipRect(draw.clip[0], draw.clip[1], draw.clip[2], draw.clip[3]);
                texture.drawBitmap(draw.texture, 0, 0, null);
                // DECAL leaves samples outside the bitmap transparent. CLAMP, used below, repeats
                // the edge pixels instead.
                paint.setShader(new BitmapShader(clipped, Shader.TileMode.DECAL, Shader.TileMode.DECAL));
            } else if (draw.texture != null) {
                paint.setShader(new BitmapShader(draw.texture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            } else {
                paint.setColor(draw.color);
            }
            Canvas.VertexMode mode = draw.mode == GLES20.GL_TRIANGLES ? Canvas.VertexMode.TRIANGLES
                    : draw.mode == GLES20.GL_TRIANGLE_FAN ? Canvas.VertexMode.TRIANGLE_FAN : Canvas.VertexMode.TRIANGLE_STRIP;
            // drawVertices counts floats rather than points, so window.length is passed unchanged.
            // texCoords are shader coordinates in texture pixels and are null for plain colours.
            canvas.drawVertices(mode, draw.window.length, draw.window, 0, draw.texCoords, 0, null, 0, null, 0, 0, paint);
        }
        return out;
    }

    /** The GL10 the surface hands the renderer: matrices for GLU, and glReadPixels. */
    public static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                // Handles only the float[] overload of glMultMatrixf, multiplying the 16 floats at
                // the given offset onto the selected matrix. glReadPixels receives its buffer as
                // the seventh argument, after format and type.
                if (method.getName().equals("glMultMatrixf") && args[0] instanceof float[]) {
                    float[] m = new float[16];
                    System.arraycopy((float[]) args[0], (Integer) args[1], m, 0, 16);
                    multiply(m);
                } else if (method.getName().equals("glReadPixels")) {
                    readPixels((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3], (ByteBuffer) args[6]);
                }
                // Every other call has no effect: int methods return 0, boolean ones return false,
                // and others return null.
                Class<?> type = method.getReturnType();
                return type == int.class ? 0 : type == boolean.class ? false : null;
            });

    /**
     * Paints the newest frame again on each call and copies the rectangle as RGBA bytes, bottom
     * row first as GL lays them out. With surfaceHeight 300 and y 0, buffer row 0 comes from
     * bitmap row 299. The absolute puts start at index 0 and leave the buffer's position
     * unchanged.
     */
    private static void readPixels(int x, int y, int width, int height, ByteBuffer out) {
        Bitmap frame = paint(frames.get(frames.size() - 1));
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = frame.getPixel(x + column, surfaceHeight - 1 - (y + row));
                int i = (row * width + column) * 4;
                out.put(i, (byte) Color.red(pixel));
                out.put(i + 1, (byte) Color.green(pixel));
                out.put(i + 2, (byte) Color.blue(pixel));
                out.put(i + 3, (byte) Color.alpha(pixel));
            }
        }
    }

    @Implements(GLES10.class)
    public static class Gles10 {
        /**
         * When Robolectric runs this resetter, it clears the static state that all the GL shadows
         * share.
         */
        @Resetter
        public static void resetState() {
            reset();
        }

        @Implementation protected static void glClear(int mask) { clear(mask); }
        @Implementation protected static void glClearColor(float r, float g, float b, float a) { clearColor = new float[] { r, g, b, a }; }
        @Implementation protected static void glViewport(int x, int y, int w, int h) { viewport = new int[] { x, y, w, h }; }
        @Implementation protected static void glGenTextures(int n, int[] names, int offset) { genNames(n, names, offset); }
        @Implementation protected static void glDeleteTextures(int n, int[] names, int offset) { textures.remove(names[offset]); }
        @Implementation protected static void glBindTexture(int target, int name) { boundTextures[activeUnit] = name; }
        /**
         * Stores the unit 0-based, so GL_TEXTURE1 becomes 1, the index into boundTextures.
         */
        @Implementation protected static void glActiveTexture(int unit) { activeUnit = unit - GLES10.GL_TEXTURE0; }
        /**
         * Only glTexCoordPointer reads the client unit.
         */
        @Implementation protected static void glClientActiveTexture(int unit) { clientUnit = unit - GLES10.GL_TEXTURE0; }
        @Implementation protected static void glEnable(int cap) { if (cap == GLES10.GL_DEPTH_TEST) depthTest = true; }
        @Implementation protected static void glDisable(int cap) { if (cap == GLES10.GL_DEPTH_TEST) depthTest = false; }
        /**
         * Reports 2048 as the largest texture size. Other queries leave params untouched.
         */
        @Implementation protected static void glGetIntegerv(int name, int[] params, int offset) { if (name == GLES10.GL_MAX_TEXTURE_SIZE) params[offset] = 2048; }
        /**
         * Any mode other than GL_PROJECTION selects modelview.
         */
        @Implementation protected static void glMatrixMode(int mode) { current = mode == GLES10.GL_PROJECTION ? projection : modelview; }
        @Implementation protected static void glLoadIdentity() { Matrix.setIdentityM(current, 0); }
        /**
         * translateM, scaleM and rotateM post-multiply in place, the same order that multiply
         * uses.
         */
        @Implementation protected static void glTranslatef(float x, float y, float z) { Matrix.translateM(current, 0, x, y, z); }
        @Implementation protected static void glScalef(float x, float y, float z) { Matrix.scaleM(current, 0, x, y, z); }
        @Implementation protected static void glRotatef(float angle, float x, float y, float z) { Matrix.rotateM(current, 0, angle, x, y, z); }

        /**
         * Multiplies onto the current matrix rather than replacing it, as GL does, so a plain
         * projection needs glLoadIdentity first.
         */
        @Implementation
        protected static void glOrthof(float l, float r, float b, float t, float n, float f) {
            float[] m = new float[16];
            Matrix.orthoM(m, 0, l, r, b, t, n, f);
            multiply(m);
        }

        @Implementation
        protected static void glFrustumf(float l, float r, float b, float t, float n, float f) {
            float[] m = new float[16];
            Matrix.frustumM(m, 0, l, r, b, t, n, f);
            multiply(m);
        }
    }

    @Implements(GLES11.class)
    public static class Gles11 {
        @Implementation protected static void glGenBuffers(int n, int[] names, int offset) { genNames(n, names, offset); }
        @Implementation protected static void glDeleteBuffers(int n, int[] names, int offset) { buffers.remove(names[offset]); }
        /**
         * Any target other than GL_ARRAY_BUFFER binds the element buffer.
         */
        @Implementation protected static void glBindBuffer(int target, int name) { if (target == GLES11.GL_ARRAY_BUFFER) arrayBuffer = name; else elementBuffer = name; }
        @Implementation protected static void glBufferData(int target, int size, Buffer data, int usage) { bufferData(target, size, data); }
        /**
         * Keeps only which array buffer holds positions; size, type, stride and offset are
         * dropped.
         */
        @Implementation protected static void glVertexPointer(int size, int type, int stride, int offset) { vertexPointer = arrayBuffer; }
        /**
         * Only a pointer set while client unit 0 is active is used for texture coordinates.
         */
        @Implementation protected static void glTexCoordPointer(int size, int type, int stride, int offset) { if (clientUnit == 0) texCoordPointer = arrayBuffer; }

        /**
         * The fixed-function path uses projection × modelview and always asks for texture
         * coordinates. A draw ends up untextured only when that buffer or unit 0's texture is
         * missing.
         */
        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            float[] mvp = new float[16];
            Matrix.multiplyMM(mvp, 0, projection, 0, modelview, 0);
            drawElements(mode, count, offset, mvp, vertexPointer, texCoordPointer, true, 0);
        }
    }

    @Implements(GLES20.class)
    public static class Gles20 {
        @Implementation protected static void glClear(int mask) { clear(mask); }
        @Implementation protected static void glClearColor(float r, float g, float b, float a) { clearColor = new float[] { r, g, b, a }; }
        @Implementation protected static void glViewport(int x, int y, int w, int h) { viewport = new int[] { x, y, w, h }; }
        @Implementation protected static void glGenTextures(int n, int[] names, int offset) { genNames(n, names, offset); }
        @Implementation protected static void glDeleteTextures(int n, int[] names, int offset) { textures.remove(names[offset]); }
        @Implementation protected static void glBindTexture(int target, int name) { boundTextures[activeUnit] = name; }
        @Implementation protected static void glActiveTexture(int unit) { activeUnit = unit - GLES20.GL_TEXTURE0; }
        @Implementation protected static void glEnable(int cap) { if (cap == GLES20.GL_DEPTH_TEST) depthTest = true; }
        @Implementation protected static void glDisable(int cap) { if (cap == GLES20.GL_DEPTH_TEST) depthTest = false; }
        @Implementation protected static void glGetIntegerv(int name, int[] params, int offset) { if (name == GLES20.GL_MAX_TEXTURE_SIZE) params[offset] = 2048; }
        @Implementation protected static void glGenBuffers(int n, int[] names, int offset) { genNames(n, names, offset); }
        @Implementation protected static void glDeleteBuffers(int n, int[] names, int offset) { buffers.remove(names[offset]); }
        @Implementation protected static void glBindBuffer(int target, int name) { if (target == GLES20.GL_ARRAY_BUFFER) arrayBuffer = name; else elementBuffer = name; }
        @Implementation protected static void glBufferData(int target, int size, Buffer data, int usage) { bufferData(target, size, data); }
        /**
         * Programs and shaders are only fresh names. Nothing is compiled, so locations exist only
         * for the names the app asks for.
         */
        @Implementation protected static int glCreateProgram() { return nextName++; }
        @Implementation protected static int glCreateShader(int type) { return nextName++; }
        @Implementation protected static void glUseProgram(int name) { program = name; }
        @Implementation protected static int glGetUniformLocation(int program, String name) { return location(program, name); }
        @Implementation protected static int glGetAttribLocation(int program, String name) { return location(program, name); }
        @Implementation protected static void glUniform1i(int location, int value) { uniforms.put(location, value); }
        @Implementation protected static void glUniform2f(int location, float x, float y) { uniforms.put(location, new float[] { x, y }); }
        @Implementation protected static void glVertexAttribPointer(int location, int size, int type, boolean normalized, int stride, int offset) { attribBuffers.put(location, arrayBuffer); }

        /**
         * Only the first matrix is kept; count and transpose are ignored.
         */
        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            float[] m = new float[16];
            System.arraycopy(value, offset, m, 0, 16);
            uniforms.put(location, m);
        }

        /**
         * Overwrites part of the float copy that glBufferData made, in place. Offsets and sizes
         * are in bytes, so offset 32 and size 16 replace floats 8 to 11 with the first four floats
         * of data.
         */
        @Implementation
        protected static void glBufferSubData(int target, int offset, int size, Buffer data) {
            Object target2 = buffers.get(target == GLES20.GL_ELEMENT_ARRAY_BUFFER ? elementBuffer : arrayBuffer);
            FloatBuffer source = ((FloatBuffer) data).duplicate();
            source.rewind();
            source.get((float[]) target2, offset / 4, size / 4);
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            // Every input is found through the names the current program asked locations for. mvp
            // is the last uploaded Projection × Modelview.
            Map<String, Integer> names = programNames.get(program);
            float[] mvp = new float[16];
            Matrix.multiplyMM(mvp, 0, (float[]) uniforms.get(names.get("Projection")), 0, (float[]) uniforms.get(names.get("Modelview")), 0);
            // The plain colour is white when FrameType is 0, and black for any other value or when
            // FrameType is unset.
            Integer frameType = names.containsKey("FrameType") ? (Integer) uniforms.get(names.get("FrameType")) : null;
            // A program without a TexCoordIn location draws untextured. One that has the location
            // but no attribute pointer passes buffer 0.
            Integer texCoords = names.get("TexCoordIn");
            Draw draw = drawElements(mode, count, offset, mvp, attribBuffers.get(names.get("Position")),
                    texCoords == null ? 0 : attribBuffers.getOrDefault(texCoords, 0), texCoords != null,
                    frameType != null && frameType == 0 ? Color.WHITE : Color.BLACK);
            float[] min = (float[]) uniforms.get(names.get("TexCoordMin"));
            float[] max = (float[]) uniforms.get(names.get("TexCoordMax"));
            // Stores the discard rectangle in texture pixels. min (0.25, 0) and max (0.75, 1) on a
            // 200×100 texture give {50, 0, 150, 100}.
            if (draw != null && draw.texture != null && min != null && max != null) {
                int w = draw.texture.getWidth(), h = draw.texture.getHeight();
                draw.clip = new float[] { min[0] * w, min[1] * h, max[0] * w, max[1] * h };
            }
        }
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Stores a copy under the active unit's binding, so later changes to the app's bitmap
            // do not change what paint shows.
            textures.put(boundTextures[activeUnit], bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    /** Runs the renderer on the main looper with a surface of the view's size. */
    @Implements(GLSurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        @RealObject private GLSurfaceView view;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance lets removeCallbacks cancel the pending frame.
         */
        private final Runnable frameTask = this::frame;
        private GLSurfaceView.Renderer renderer;
        /**
         * Starts in continuous mode, GLSurfaceView's default.
         */
        private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        private boolean paused, created;
        /**
         * Uptime at which the pending frame runs, or -1 when no frame is posted.
         */
        private long due = -1;
        /**
         * Size last passed to onSurfaceChanged.
         */
        private int width, height;

        /**
         * Posts the first frame right away. Until a renderer is set, schedule does nothing.
         */
        @Implementation protected void setRenderer(GLSurfaceView.Renderer renderer) { this.renderer = renderer; schedule(0); }
        @Implementation protected int getRenderMode() { return renderMode; }
        @Implementation protected void requestRender() { schedule(0); }
        /**
         * A posted frame still runs but returns early, and continuous rendering stops until
         * onResume posts a new frame.
         */
        @Implementation protected void onPause() { paused = true; }
        @Implementation protected void onResume() { paused = false; schedule(0); }
        /**
         * Events run on the main looper, the same thread as frames, so events and frames run in
         * the order of their post times.
         */
        @Implementation protected void queueEvent(Runnable r) { handler.post(r); }

        @Implementation
        protected void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                schedule(16);
            }
        }

        /** One frame is pending at a time, at the soonest time asked for. */
        private void schedule(long delay) {
            // If a frame is due at 1016 and a request asks for 1000, the old post is removed and a
            // new one is made for 1000. A later request for 1020 is dropped.
            long at = SystemClock.uptimeMillis() + delay;
            if (renderer == null || (due >= 0 && due <= at)) {
                return;
            }
            handler.removeCallbacks(frameTask);
            due = at;
            handler.postAtTime(frameTask, at);
        }

        private void frame() {
            // Cleared first, so schedule calls made during the frame can post the next one.
            due = -1;
            if (paused) {
                return;
            }
            // Retries every 16 ms, even outside continuous mode, until layout gives the view a
            // size.
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                // no surface before layout
                schedule(16);
                return;
            }
            // onSurfaceCreated runs once per view, before the first onSurfaceChanged.
            if (!created) {
                created = true;
                renderer.onSurfaceCreated(gl, null);
            }
            // Any size change, including the first, updates the shared surface size before
            // onSurfaceChanged, so the renderer's viewport and paint's bitmap agree.
            if (view.getWidth() != width || view.getHeight() != height) {
                width = surfaceWidth = view.getWidth();
                height = surfaceHeight = view.getHeight();
                renderer.onSurfaceChanged(gl, width, height);
            }
            renderer.onDrawFrame(gl);
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                schedule(16);
            }
        }
    }
}
