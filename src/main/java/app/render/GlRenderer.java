/*
 * Implements Renderer with OpenGL ES 1.1 fixed-function calls. onSurfaceCreated sets blending,
 * depth testing and the texture combiners of units 0 and 1. onSurfaceChanged builds the projection
 * and stores the view size, which drawSprite and drawTransition use to place their camera. The
 * upload methods give a Sprite its GL texture and buffer names, and the delete methods free them
 * and set each name back to 0. All GL calls here need the thread that owns the current GL context.
 */
package app.render;

import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements Renderer {

    /**
     * One-element scratch array for buffer names, shared by buffer generation and deletion.
     */
    private int[] mBufNames = new int[3];
    /**
     * Cached GL_MAX_TEXTURE_SIZE, where 0 means it has not been queried yet.
     */
    private int[] mMaxTextureSize = new int[1];
    /**
     * Scratch RGBA array for GL_TEXTURE_ENV_COLOR; glTexEnvfv reads it during the call, so one
     * draw can refill it for each texture unit.
     */
    private float[] mEnvColor = new float[4];
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Read only in onSurfaceChanged, so a value passed to setProjection takes effect at the next
     * surface change.
     */
    private ProjectionMode mProjectionMode = ProjectionMode.ORTHO;

    /**
     * Depth is cleared as well, because onSurfaceCreated enables the depth test and stale depth
     * values would reject new fragments.
     */
    @Override
    public void clear(float r, float g, float b, float a) {
        GLES11.glClearColor(r, g, b, a);
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * A mesh point (x, y) ends at view position (s*(x+tx), h - s*(y+ty)), where s = getScale4().
     * The origin is therefore the top-left corner and y grows downward. Example: with h 1920, s 2,
     * tx 10 and ty 0, the point (5, 100) lands at (30, 1720).
     */
    @Override
    public void drawSprite(GL10 gl, Sprite sprite, Transform transform) {
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        GLES11.glLoadIdentity();
        int maxSide = (mViewWidth > mViewHeight) ? mViewWidth : mViewHeight;
        // The eye sits 4 * maxSide above the view centre and looks down -Z, so the z = 0 plane
        // falls between the near and far planes set in onSurfaceChanged, and 0..width by 0..height
        // fills the viewport.
        GLU.gluLookAt(gl, mViewWidth / 2, mViewHeight / 2, maxSide * 4, mViewWidth / 2, mViewHeight / 2, 0, 0, 0.5f, 0);
        // Angles within 1e-6 of zero skip rotation. Any other angle turns the sprite about the
        // pivot by translating to the pivot, rotating, and translating back.
        if (Math.abs(transform.getRotationAngle()) > 1e-6) {
            float px = transform.getPivotX(), py = transform.getPivotY(), pz = transform.getPivotZ();
            GLES11.glTranslatef(px, py, pz);
            GLES11.glRotatef(transform.getRotationAngle(), transform.getRotationAxisX(), transform.getRotationAxisY(), transform.getRotationAxisZ());
            GLES11.glTranslatef(-px, -py, -pz);
        }
        GLES11.glTranslatef(0, mViewHeight, 0);
        GLES11.glScalef(transform.getScale4(), -transform.getScale4(), 1.0f);
        // This translation comes after the scale, so tx and ty are in mesh units and get
        // multiplied by s.
        GLES11.glTranslatef(transform.getTranslateX(), transform.getTranslateY(), 0);

        float alpha = transform.getAlpha();
        // Below full alpha, the unit 0 combiner computes black*c + texture*(1 - c) with c = 1 -
        // alpha, which is the texture RGB times alpha; the output alpha is the texture alpha times
        // the primary alpha of 1. Example: alpha 0.25 gives c = 0.75 and a quarter of the texture
        // colour.
        if (alpha < 1.0f) {
            GLES11.glColor4f(0, 0, 0, 1);
            GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);

            mEnvColor[3] = mEnvColor[2] = mEnvColor[1] = mEnvColor[0] = 1.0f - alpha;
            GLES11.glTexEnvfv(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_COLOR, mEnvColor, 0);
        } else {
            // REPLACE outputs the texel unchanged. The combiner parameters stay stored, so a later
            // switch to COMBINE reuses them.
            GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
        }

        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, sprite.textureHandle);
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, sprite.vertexHandle);
        // While a buffer is bound, the pointer argument 0 is a byte offset into that buffer: 3
        // floats per vertex here and 2 per texture coordinate below.
        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, 0);
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, sprite.texCoordHandle);
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, 0);
        GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, sprite.indexHandle);
        GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        // The count must not exceed the number of indices uploaded to indexHandle, and each index
        // is read as an unsigned 16-bit value.
        GLES11.glDrawElements(GLES11.GL_TRIANGLE_STRIP, transform.getIndexCount(), GLES11.GL_UNSIGNED_SHORT, 0);
        GLES11.glDisableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Each call generates a new texture name and does not delete the current one;
     * SpriteUploader.loadBitmap deletes or detaches the old name first. GLUtils uploads the bitmap
     * as mip level 0.
     */
    @Override
    public void uploadTexture(Sprite sprite, Bitmap image) {
        int[] texNames = new int[1];
        GLES11.glGenTextures(1, texNames, 0);
        sprite.textureHandle = texNames[0];
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, sprite.textureHandle);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, image, 0);
    }

    /**
     * Unit 0 yields the spriteH texel as in drawSprite, and unit 1 outputs previous*blend +
     * spriteL texel*(1 - blend). Example: blend 0.3 gives 30% spriteH and 70% spriteL, and blend 0
     * shows only spriteL. No rotation is applied here.
     */
    @Override
    public void drawTransition(GL10 gl, Sprite spriteH, Sprite spriteL, Transform transform, float blend) {
        // Unit 1 is enabled only for this draw and is disabled again at the end, so drawSprite
        // keeps producing single-texture output.
        GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, spriteL.textureHandle);

        // Unit 1 is the active unit here, so this sets its constant colour; the same array is
        // refilled for unit 0 after the switch below.
        mEnvColor[3] = mEnvColor[2] = mEnvColor[1] = mEnvColor[0] = blend;
        GLES11.glTexEnvfv(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_COLOR, mEnvColor, 0);

        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, spriteH.textureHandle);

        float alpha = transform.getAlpha();
        if (alpha < 1.0f) {
            GLES11.glColor4f(0, 0, 0, 1);
            GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);

            mEnvColor[3] = mEnvColor[2] = mEnvColor[1] = mEnvColor[0] = 1.0f - alpha;
            GLES11.glTexEnvfv(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_COLOR, mEnvColor, 0);
        } else {
            GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
        }

        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        GLES11.glLoadIdentity();
        int maxSide = (mViewWidth > mViewHeight) ? mViewWidth : mViewHeight;
        GLU.gluLookAt(gl, mViewWidth / 2, mViewHeight / 2, maxSide * 4, mViewWidth / 2, mViewHeight / 2, 0, 0, 0.5f, 0);
        GLES11.glTranslatef(0, mViewHeight, 0);
        GLES11.glScalef(transform.getScale4(), -transform.getScale4(), 1.0f);
        GLES11.glTranslatef(transform.getTranslateX(), transform.getTranslateY(), 0);

        // Texture coordinate arrays are chosen with glClientActiveTexture, a selector separate
        // from glActiveTexture, so each unit's coordinates are bound under its own client unit.
        GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, spriteL.texCoordHandle);
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, 0);
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

        GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, spriteH.texCoordHandle);
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, 0);
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        // Vertices and indices come from spriteH only, so spriteL's texture coordinates need one
        // entry per spriteH vertex.
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, spriteH.vertexHandle);
        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, 0);
        GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, spriteH.indexHandle);
        GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glDrawElements(GLES11.GL_TRIANGLE_STRIP, transform.getIndexCount(), GLES11.GL_UNSIGNED_SHORT, 0);

        GLES11.glDisableClientState(GLES11.GL_VERTEX_ARRAY);

        GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

        GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
        GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

        // Switching back to unit 0 makes later texture binds in drawSprite and uploadTexture go to
        // unit 0.
        GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glDisable(GLES11.GL_TEXTURE_2D);
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
    }

    /**
     * The buffer is deleted only if a handle exists, and the handle is set to 0 in either case, so
     * repeated calls do nothing. The vertex, texture coordinate and texture delete methods follow
     * the same pattern.
     */
    @Override
    public void deleteIndices(Sprite sprite) {
        if (sprite.indexHandle != 0) {
            mBufNames[0] = sprite.indexHandle;
            GLES11.glDeleteBuffers(1, mBufNames, 0);
        }
        sprite.indexHandle = 0;
    }

    @Override
    public void finish() {
        // do nothing
    }

    @Override
    public void deleteVertices(Sprite sprite) {
        if (sprite.vertexHandle != 0) {
            mBufNames[0] = sprite.vertexHandle;
            GLES11.glDeleteBuffers(1, mBufNames, 0);
        }
        sprite.vertexHandle = 0;
    }

    @Override
    public void setScissor(int x, int y, int width, int height) {
        // do nothing
    }

    /**
     * length counts floats, so the byte size is length * 4. Example: 4 vertices of xyz are 12
     * floats, or 48 bytes. SpriteUploader.uploadVertices deletes the previous buffer before this
     * new name is generated.
     */
    @Override
    public void uploadVertices(Sprite sprite, FloatBuffer vertex, int length) {
        GLES11.glGenBuffers(1, mBufNames, 0);
        sprite.vertexHandle = mBufNames[0];
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, sprite.vertexHandle);
        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, length * 4, vertex, GLES11.GL_STATIC_DRAW);
    }

    @Override
    public void drawFading(GL10 gl, Sprite sprite, Transform transform, float fading, boolean isScaleFade) {
        // do nothing
    }

    /**
     * Queries the value on first use and then returns the cached copy; a result of 0 would be
     * queried again on the next call.
     */
    @Override
    public int getMaxTextureSize() {
        if (mMaxTextureSize[0] == 0) {
            GLES11.glGetIntegerv(GLES11.GL_MAX_TEXTURE_SIZE, mMaxTextureSize, 0);
        }
        return mMaxTextureSize[0];
    }

    /**
     * depth is 4 times the longer side, the same as the eye distance in the draw methods. The
     * frustum is width/4 wide on each side at the near plane (depth/2), which grows to width/2 at
     * distance depth, so both modes show the same area on the z = 0 plane. Example: 1080x1920
     * gives depth 7680, near 3840 and far 11520.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES11.glViewport(0, 0, width, height);
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        GLES11.glLoadIdentity();
        float depth = ((width > height) ? width : height) * 4;
        if (mProjectionMode == ProjectionMode.ORTHO) {
            GLES11.glOrthof(-width / 2.0f, width / 2.0f, -height / 2.0f, height / 2.0f, depth / 2.0f, depth * 1.5f);
        } else {
            GLES11.glFrustumf(-width / 4.0f, width / 4.0f, -height / 4.0f, height / 4.0f, depth / 2.0f, depth * 1.5f);
        }

        mViewWidth = width;
        mViewHeight = height;
    }

    @Override
    public void drawNode(GL10 gl, TexturePair pair, TransformGroup group) {
        // do nothing
    }

    /**
     * Blending adds the source colour unscaled and scales the destination by 1 - source alpha. The
     * depth test stays on, and face culling stays off, so the y-mirrored sprites from the draw
     * methods, whose winding is reversed, still render.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES11.glDisable(GLES11.GL_DITHER);
        GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_FASTEST);
        GLES11.glShadeModel(GLES11.GL_SMOOTH);
        GLES11.glDisable(GLES11.GL_CULL_FACE);
        GLES11.glEnable(GLES11.GL_DEPTH_TEST);
        GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        GLES11.glEnable(GLES11.GL_BLEND);

        // Unit 1 blends the previous unit with its own texture by the constant color
        GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_COMBINE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES11.GL_INTERPOLATE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES11.GL_PREVIOUS);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES11.GL_TEXTURE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC2_RGB, GLES11.GL_CONSTANT);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_RGB, GLES11.GL_SRC_COLOR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_RGB, GLES11.GL_SRC_COLOR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND2_RGB, GLES11.GL_SRC_COLOR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_COMBINE_ALPHA, GLES11.GL_INTERPOLATE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC0_ALPHA, GLES11.GL_PREVIOUS);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC1_ALPHA, GLES11.GL_TEXTURE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC2_ALPHA, GLES11.GL_CONSTANT);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_ALPHA, GLES11.GL_SRC_ALPHA);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_ALPHA, GLES11.GL_SRC_ALPHA);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND2_ALPHA, GLES11.GL_SRC_ALPHA);
        GLES11.glDisable(GLES11.GL_TEXTURE_2D);

        // Unit 0 interpolates between the primary colour and the texture by the constant colour,
        // and multiplies their alphas. This applies only while a draw sets the mode to COMBINE,
        // and unit 0 texturing stays enabled.
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_COMBINE_RGB, GLES11.GL_INTERPOLATE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC0_RGB, GLES11.GL_PRIMARY_COLOR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC1_RGB, GLES11.GL_TEXTURE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC2_RGB, GLES11.GL_CONSTANT);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_RGB, GLES11.GL_SRC_COLOR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_RGB, GLES11.GL_SRC_COLOR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND2_RGB, GLES11.GL_SRC_COLOR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_COMBINE_ALPHA, GLES11.GL_MODULATE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC0_ALPHA, GLES11.GL_PRIMARY_COLOR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_SRC1_ALPHA, GLES11.GL_TEXTURE);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND0_ALPHA, GLES11.GL_SRC_ALPHA);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_OPERAND1_ALPHA, GLES11.GL_SRC_ALPHA);
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
    }

    @Override
    public void deleteTexCoords(Sprite sprite) {
        if (sprite.texCoordHandle != 0) {
            mBufNames[0] = sprite.texCoordHandle;
            GLES11.glDeleteBuffers(1, mBufNames, 0);
        }
        sprite.texCoordHandle = 0;
    }

    /**
     * length counts shorts, so the byte size is length * 2. Example: a 4-index strip takes 8
     * bytes.
     */
    @Override
    public void uploadIndices(Sprite sprite, ShortBuffer indices, int length) {
        GLES11.glGenBuffers(1, mBufNames, 0);
        sprite.indexHandle = mBufNames[0];
        GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, sprite.indexHandle);
        GLES11.glBufferData(GLES11.GL_ELEMENT_ARRAY_BUFFER, length * 2, indices, GLES11.GL_STATIC_DRAW);
    }

    @Override
    public void setProjection(ProjectionMode projectionMode) {
        this.mProjectionMode = projectionMode;
    }

    /**
     * size counts floats at 4 bytes each. Example: 4 vertices of (s, t) are 8 floats, or 32 bytes.
     */
    @Override
    public void uploadTexCoords(Sprite sprite, FloatBuffer texCoords, int size) {
        GLES11.glGenBuffers(1, mBufNames, 0);
        sprite.texCoordHandle = mBufNames[0];
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, sprite.texCoordHandle);
        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, size * 4, texCoords, GLES11.GL_STATIC_DRAW);
    }

    @Override
    public void deleteTexture(Sprite sprite) {
        int[] texNames = new int[1];
        if (sprite.textureHandle != 0) {
            texNames[0] = sprite.textureHandle;
            GLES11.glDeleteTextures(1, texNames, 0);
        }
        sprite.textureHandle = 0;
    }

}
