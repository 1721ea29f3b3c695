/*
 * Draws textured sprites, two-texture cross-fades and solid-coloured frame shapes with OpenGL ES
 * 2.0, using three shader programs built in onSurfaceCreated. The surface callbacks, setScissor
 * and finish set a viewport rectangle, and updateProjection writes one projection matrix into
 * every program. Each draw call rebuilds the shared modelMatrix from a look-at camera, flips Y so
 * the origin sits at the viewport's top-left, applies the caller's transform and uploads the
 * result. The upload methods push geometry and textures either into GPU buffer objects or into
 * direct byte buffers kept on the Sprite, and the delete methods release them. onSurfaceCreated
 * must run before onSurfaceChanged or any draw, because the program holders are null until then.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;
import static java.lang.Math.abs;

/**
 * Every method issues GL calls, so each must run on the thread that has the GL context current.
 */
public class GlRenderer2 implements Renderer {

    /**
     * Full surface size from onSurfaceChanged, kept so finish can restore the whole-surface
     * viewport after setScissor narrowed it.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Current drawing rectangle, replaced by onSurfaceChanged, setScissor and finish. It is read
     * by updateProjection and by every draw call for the Y flip, and it is null until
     * onSurfaceChanged runs.
     */
    private Rect viewport;

    ClipProgram clipProgram;
    BlendProgram blendProgram;
    FrameProgram frameProgram;
    /**
     * One-element cache for GL_MAX_TEXTURE_SIZE; zero means it has not been queried yet.
     */
    private int[] maxTextureSizeBuffer;
    /**
     * Scratch array for the glGen* and glDelete* calls, which all use element 0 with a count of 1.
     */
    private int[] nameBuffer;

    /**
     * Picks GPU buffer objects (true) or client-side direct buffers (false) for geometry. The
     * geometry upload, draw and delete methods branch on it, so it must not change while sprites
     * still hold data from the other mode.
     */
    private boolean useBuffers;
    /**
     * Scratch model-view matrix shared by every draw call; each call resets it through
     * updateModelView before composing its own transform, so nothing carries over between draws.
     */
    private float[] modelMatrix = new float[16];
    /**
     * setProjection only stores this value; it takes effect at the next updateProjection, that is,
     * the next onSurfaceChanged, setScissor or finish.
     */
    private Renderer.ProjectionMode projection = Renderer.ProjectionMode.ORTHO;

    /**
     * Vertex shader shared by the clip and blend programs: positions go through Projection *
     * Modelview, and texture coordinates pass to the fragment stage unchanged.
     */
    private final String texturedVertexSource =
            "attribute vec4 Position;" +
                    "uniform mat4 Projection;" +
                    "uniform mat4 Modelview;" +
                    "attribute vec2 TexCoordIn;" +
                    "varying vec2 TexCoordOut;" +
                    "void main(void) {" +
                    "    gl_Position = Projection * Modelview * Position;" +
                    "    TexCoordOut = TexCoordIn;" +
                    "}";

    /**
     * Single-sprite fragment shader. It discards fragments whose coordinate lies outside the
     * TexCoordMin..TexCoordMax box and mixes the rest toward opaque black by Brightness. For
     * example, Brightness 0.25 gives a quarter of the texel plus three quarters black, and 1 shows
     * the texel as it is.
     */
    private final String clipFragmentSource =
            "varying lowp vec2 TexCoordOut;" +
                    "uniform lowp vec2 TexCoordMin;" +
                    "uniform lowp vec2 TexCoordMax;" +
                    "uniform sampler2D Texture0;" +
                    "uniform lowp float Brightness;" +
                    "void main(void) {" +
                    "    if (TexCoordOut.x < TexCoordMin.x || TexCoordOut.x > TexCoordMax.x || TexCoordOut.y < TexCoordMin.y || TexCoordOut.y > TexCoordMax.y)" +
                    "        discard;"+
                    "    lowp vec4 black = vec4(0, 0, 0, 1);" +
                    "    gl_FragColor = mix(black, texture2D(Texture0, TexCoordOut), Brightness);" +
                    "}";

    /**
     * Transition fragment shader: mix(texel1, texel0, BlendFactor) shows only Texture0 at 1, only
     * Texture1 at 0 and an even mix at 0.5. The result is then darkened by Brightness in the same
     * way as in the clip shader.
     */
    private final String blendFragmentSource =
            "varying lowp vec2 TexCoordOut;" +
                    "uniform sampler2D Texture0;" +
                    "uniform sampler2D Texture1;" +
                    "uniform lowp float BlendFactor;" +
                    "uniform lowp float Brightness;" +
                    "void main(void) {" +
                    "    lowp vec4 texel0 = texture2D(Texture0, TexCoordOut);" +
                    "    lowp vec4 texel1 = texture2D(Texture1, TexCoordOut);" +
                    "    lowp vec4 black = vec4(0, 0, 0, 1);" +
                    "    lowp vec4 base = mix(texel1, texel0, BlendFactor);" +
                    "    gl_FragColor = mix(black, base, Brightness);" +
                    "}";

    /**
     * Vertex shader without texture coordinates; only the frame program uses it.
     */
    private final String plainVertexSource =
            "attribute vec4 Position;" +
                    "uniform mat4 Projection;" +
                    "uniform mat4 Modelview;" +
                    "void main(void) {" +
                    "    gl_Position = Projection * Modelview * Position;" +
                    "}";

    /**
     * Paints solid white when FrameType is 0 and solid black for any other value; drawNode sets
     * FrameType to the slot index.
     */
    private final String frameFragmentSource =
            "uniform int FrameType;" +
                    "void main(void) {" +
                    "    if (FrameType == 0) {" +
                    "        gl_FragColor = vec4(1, 1, 1, 1);" +
                    "    } else {" +
                    "        gl_FragColor = vec4(0, 0, 0, 1);" +
                    "    }" +
                    "}";

    /**
     * Only scratch arrays are made here, because GL objects need a live context, and that first
     * exists in onSurfaceCreated.
     */
    public GlRenderer2() {
        maxTextureSizeBuffer = new int[1];
        nameBuffer = new int[3];
    }

    /**
     * The projection is centred on the origin and spans w by h, and it is written into all three
     * programs, so the frame program is left current. zNear is four times the longer side: for a
     * 1080x1920 view it is 7680, with the near plane at 3840 and the far plane at 11520. The
     * camera in updateModelView sits 7680 from z = 0, so that plane lies between the two. In
     * perspective mode the near plane spans w/2 at half that distance, so the z = 0 plane again
     * spans exactly w by h.
     */
    private void updateProjection() {
        int x = viewport.left;
        int y = viewport.top;
        int w = viewport.width();
        int h = viewport.height();

        glViewport(x, y, w, h);

        float[] mat = new float[16];
        float zNear = Math.max(w, h) * 4;
        float zFar = zNear * 1.5f;
        if (projection == Renderer.ProjectionMode.ORTHO) {
            Matrix.orthoM(mat, 0, -w / 2f, w / 2f, -h / 2f, h / 2f, zNear / 2, zFar);
        } else {
            Matrix.frustumM(mat, 0, -w / 4f, w / 4f, -h / 4f, h / 4f, zNear / 2, zFar);
        }

        glUseProgram(blendProgram.program);
        glUniformMatrix4fv(blendProgram.projectionLocation, 1, false, mat, 0);

        glUseProgram(clipProgram.program);
        glUniformMatrix4fv(clipProgram.projectionLocation, 1, false, mat, 0);

        glUseProgram(frameProgram.program);
        glUniformMatrix4fv(frameProgram.projectionLocation, 1, false, mat, 0);

    }

    /**
     * setLookAtM overwrites the whole matrix. It places the camera zNear above the viewport
     * centre, looking down -Z at that centre with +Y up, so one world unit on the z = 0 plane maps
     * to one pixel. w / 2 and h / 2 are integer divisions, so an odd width such as 1081 centres at
     * 540.
     */
    private void updateModelView() {
        int w = viewport.width();
        int h = viewport.height();

        Matrix.setIdentityM(modelMatrix, 0);

        float zNear = Math.max(w, h) * 4;
        Matrix.setLookAtM(modelMatrix, 0, w / 2, h / 2, zNear, w / 2, h / 2, 0, 0, 0.5f, 0);
    }

    @Override
    public void clear(float r, float g, float b, float a) {
        glClearColor(r, g, b, a);
        // Depth is cleared as well, because onSurfaceCreated enables the depth test and stale
        // depth values would hide new fragments.
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Needs onSurfaceChanged to have set viewWidth and viewHeight; it restores the full-surface
     * rectangle and rebuilds the projection for it.
     */
    @Override
    public void finish() {
        viewport = new Rect(0, 0, viewWidth, viewHeight);
        updateProjection();
    }

    @Override
    public void drawSprite(GL10 gl10, Sprite sprite, Transform transform) {
        final int positionLocation = clipProgram.positionLocation;
        final int texCoordLocation = clipProgram.texCoordLocation;

        glUseProgram(clipProgram.program);
        updateModelView();

        // Translating by the viewport height and then flipping Y maps a caller's y to h - y, so y
        // = 0 is the top edge and y grows downward.
        Matrix.translateM(modelMatrix, 0, 0, viewport.height(), 0);
        Matrix.scaleM(modelMatrix, 0, 1, -1, 1);

        // Rotation is skipped for angles within 1e-6 of zero. Otherwise the matrix moves the pivot
        // to the origin, rotates by the angle in degrees about the given axis, and moves the pivot
        // back.
        if (abs(transform.getRotationAngle()) > 1E-6) {
            float dx = transform.getPivotX();
            float dy = transform.getPivotY();
            float dz = transform.getPivotZ();
            Matrix.translateM(modelMatrix, 0, dx, dy, dz);
            Matrix.rotateM(modelMatrix, 0, transform.getRotationAngle(),
                    transform.getRotationAxisX(), transform.getRotationAxisY(), transform.getRotationAxisZ());
            Matrix.translateM(modelMatrix, 0, -dx, -dy, -dz);
        }

        // Because translate is multiplied in after scale, vertices are translated first and the
        // offset is then scaled: with scale 2 and translateX 10, a vertex at x = 0 ends at x = 20.
        // Z is never scaled.
        Matrix.scaleM(modelMatrix, 0, transform.getScale4(), transform.getScale4(),1);

        Matrix.translateM(modelMatrix, 0, transform.getTranslateX(), transform.getTranslateY(), 0);

        glUniformMatrix4fv(clipProgram.modelviewLocation, 1,false, modelMatrix, 0);

        // The texture is bound to the active unit and the sampler is set to unit 0. Unit 0 is GL's
        // default, and drawTransition leaves it active when it returns.
        glBindTexture(GL_TEXTURE_2D, sprite.textureHandle);
        glUniform1i(clipProgram.texture0Location, 0);
        glUniform1f(clipProgram.brightnessLocation, transform.getAlpha());
        // The shader compares these bounds with the interpolated texture coordinates, so offsetX,
        // offsetY, displayWidth and displayHeight must be in the same units as the data given to
        // uploadTexCoords.
        glUniform2f(clipProgram.texCoordMinLocation, sprite.offsetX, sprite.offsetY);
        glUniform2f(clipProgram.texCoordMaxLocation, sprite.displayWidth, sprite.displayHeight);

        // The attribute arrays are enabled only for this draw and disabled at its end, so a later
        // program never reads arrays left enabled from this one.
        glEnableVertexAttribArray(positionLocation);
        glEnableVertexAttribArray(texCoordLocation);

        // Buffer path: offsets of 0 into the bound buffers, with 3 floats per position, 2 per
        // texture coordinate and 16-bit indices. The primitive mode and index count come from the
        // transform, so they must agree with the uploaded index data.
        if (useBuffers) {
            glBindBuffer(GL_ARRAY_BUFFER, sprite.vertexHandle);
            glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, 0);

            glBindBuffer(GL_ARRAY_BUFFER, sprite.texCoordHandle);
            glVertexAttribPointer(texCoordLocation,2, GL_FLOAT, false, 0, 0);

            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, sprite.indexHandle);
            glDrawElements(transform.getDrawMode(), transform.getIndexCount(), GL_UNSIGNED_SHORT, 0);
        } else {
            // The client-side pointers read from each buffer's current position, so rewinding
            // makes every draw start at the first vertex and index.
            sprite.vertexData.rewind();
            glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, sprite.vertexData);
            sprite.texCoordData.rewind();
            glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, sprite.texCoordData);
            sprite.indexData.rewind();
            glDrawElements(transform.getDrawMode(), transform.getIndexCount(), GL_UNSIGNED_SHORT, sprite.indexData);
        }

        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
    }

    @Override
    public void drawTransition(GL10 gl10, Sprite sprite, Sprite sprite2, Transform transform, float blendFactor) {
        final int positionLocation = blendProgram.positionLocation;
        final int texCoordLocation = blendProgram.texCoordLocation;

        glUseProgram(blendProgram.program);
        updateModelView();

        Matrix.translateM(modelMatrix, 0, 0, viewport.height(), 0);
        // Folds the Y flip into the scale (x by s, y by -s), which gives the same matrix as
        // drawSprite's separate flip followed by scale.
        Matrix.scaleM(modelMatrix, 0, transform.getScale4(), -transform.getScale4(), 1);
        Matrix.translateM(modelMatrix, 0,
                transform.getTranslateX(), transform.getTranslateY(), 0);
        glUniformMatrix4fv(blendProgram.modelviewLocation, 1, false, modelMatrix, 0);

        glUniform1f(blendProgram.blendFactorLocation, blendFactor);
        glUniform1f(blendProgram.brightnessLocation, transform.getAlpha());

        // sprite2 is bound on unit 1 first, then unit 0 is selected for sprite. This leaves unit 0
        // active for the single-texture draws, which bind without choosing a unit.
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, sprite2.textureHandle);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, sprite.textureHandle);

        // Texture0 samples unit 0 (sprite) and Texture1 samples unit 1 (sprite2), so a blendFactor
        // of 1 shows only sprite.
        glUniform1i(blendProgram.texture0Location, 0);
        glUniform1i(blendProgram.texture1Location, 1);

        glEnableVertexAttribArray(positionLocation);
        glEnableVertexAttribArray(texCoordLocation);

        if (useBuffers) {
            glBindBuffer(GL_ARRAY_BUFFER, sprite.vertexHandle);
            glVertexAttribPointer(positionLocation,3, GL_FLOAT, false, 0, 0);

            glBindBuffer(GL_ARRAY_BUFFER, sprite.texCoordHandle);
            glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);

            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, sprite.indexHandle);
            glDrawElements(GL_TRIANGLE_STRIP, transform.getIndexCount(), GL_UNSIGNED_SHORT, 0);
        } else {
            sprite.vertexData.rewind();
            glVertexAttribPointer(clipProgram.positionLocation, 3, GL_FLOAT, false, 0, sprite.vertexData);
            sprite.texCoordData.rewind();
            glVertexAttribPointer(clipProgram.texCoordLocation,2, GL_FLOAT, false, 0, sprite.texCoordData);
            sprite.indexData.rewind();
            glDrawElements(GL_TRIANGLE_STRIP, transform.getIndexCount(), GL_UNSIGNED_SHORT, sprite.indexData);
        }

        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
    }

    @Override
    public void drawFading(GL10 gl10, Sprite sprite, Transform transform, float offset, boolean newOne) {
        final int positionLocation = clipProgram.positionLocation;
        final int texCoordLocation = clipProgram.texCoordLocation;

        glUseProgram(clipProgram.program);
        updateModelView();

        Matrix.translateM(modelMatrix, 0, 0, viewport.height(), 0);
        Matrix.scaleM(modelMatrix, 0, 1, -1, 1);

        float tx = newOne ? (transform.getTranslateX() - offset / 2) : (transform.getTranslateX() + offset / 2);
        Matrix.scaleM(modelMatrix, 0, transform.getScale4(), transform.getScale4(),1);
        Matrix.translateM(modelMatrix, 0, tx, transform.getTranslateY(), 0);

        glUniformMatrix4fv(clipProgram.modelviewLocation, 1, false, modelMatrix, 0);

        glBindTexture(GL_TEXTURE_2D, sprite.textureHandle);
        glUniform1i(clipProgram.texture0Location, 0);
        glUniform1f(clipProgram.brightnessLocation, transform.getAlpha());
        glUniform2f(clipProgram.texCoordMinLocation, sprite.offsetX, sprite.offsetY);
        glUniform2f(clipProgram.texCoordMaxLocation, sprite.displayWidth, sprite.displayHeight);

        glEnableVertexAttribArray(positionLocation);
        glEnableVertexAttribArray(texCoordLocation);

        Log.d("res", "getGLElementM" + transform.getDrawMode());
        Log.d("res", "getGLElementC" + transform.getIndexCount());
        Log.d("res", "getGLElementB" + transform.getAlpha());
        if (useBuffers) {
            glBindBuffer(GL_ARRAY_BUFFER, sprite.vertexHandle);
            glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, 0);

            glBindBuffer(GL_ARRAY_BUFFER, sprite.texCoordHandle);
            glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);

            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, sprite.indexHandle);
            glDrawElements(transform.getDrawMode(), transform.getIndexCount(), GL_UNSIGNED_SHORT, 0);
        } else {
            sprite.vertexData.rewind();
            glVertexAttribPointer(clipProgram.positionLocation, 3, GL_FLOAT, false, 0, sprite.vertexData);
            sprite.texCoordData.rewind();
            glVertexAttribPointer(clipProgram.texCoordLocation,2, GL_FLOAT, false, 0, sprite.texCoordData);
            sprite.indexData.rewind();
            glDrawElements(transform.getDrawMode(), transform.getIndexCount(), GL_UNSIGNED_SHORT, sprite.indexData);
        }

        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
    }

    @Override
    public void uploadVertices(Sprite sprite, FloatBuffer floatBuffer, int floatCount) {
        if (useBuffers) {
            glGenBuffers(1, nameBuffer, 0);
            sprite.vertexHandle = nameBuffer[0];
            glBindBuffer(GL_ARRAY_BUFFER, sprite.vertexHandle);
            glBufferData(GL_ARRAY_BUFFER, floatCount * 4, floatBuffer, GL_STATIC_DRAW);
        } else {
            // The direct buffer is reused only when its capacity lies between the bytes needed and
            // twice that; otherwise it is reallocated at exactly that size. For 12 floats (48
            // bytes), a 64-byte buffer is reused, while a 40-byte or 100-byte buffer is replaced.
            if (sprite.vertexData == null ||
                    sprite.vertexData.capacity() < floatCount * 4 ||
                    sprite.vertexData.capacity() > 2 * floatCount * 4) {
                sprite.vertexData = ByteBuffer.allocateDirect(floatCount * 4);
                // GL reads the raw bytes as floats, so the buffer must be in the platform's native
                // byte order.
                sprite.vertexData.order(ByteOrder.nativeOrder());
            } else {
                // clear only resets position and limit; bytes past the new data keep their old
                // contents.
                sprite.vertexData.clear();
            }
            // Copies every float remaining in floatBuffer and advances its position; more than
            // floatCount floats would overflow a buffer sized exactly for floatCount.
            sprite.vertexData.asFloatBuffer().put(floatBuffer);
        }
    }

    @Override
    public void uploadTexCoords(Sprite sprite, FloatBuffer floatBuffer, int floatCount) {
        if (useBuffers) {
            if (sprite.texCoordHandle == 0) {
                glGenBuffers(1, nameBuffer, 0);
                sprite.texCoordHandle = nameBuffer[0];
                glBindBuffer(GL_ARRAY_BUFFER, sprite.texCoordHandle);
                glBufferData(GL_ARRAY_BUFFER, floatCount * 4, floatBuffer, GL_STATIC_DRAW);
            } else {
                glBindBuffer(GL_ARRAY_BUFFER, sprite.texCoordHandle);
                glBufferSubData(GL_ARRAY_BUFFER, 0, floatCount * 4, floatBuffer);
            }
        } else {
            // Uses the same reuse-or-reallocate rule as uploadVertices, between one and two times
            // floatCount * 4 bytes.
            if (sprite.texCoordData == null ||
                    sprite.texCoordData.capacity() < floatCount * 4 ||
                    sprite.texCoordData.capacity() > 2 * floatCount * 4) {
                sprite.texCoordData = ByteBuffer.allocateDirect(floatCount * 4);
                sprite.texCoordData.order(ByteOrder.nativeOrder());
            } else {
                sprite.texCoordData.clear();
            }
            sprite.texCoordData.asFloatBuffer().put(floatBuffer);
        }
    }

    @Override
    public void setProjection(Renderer.ProjectionMode mode) {
        this.projection = mode;
    }

    @Override
    public void drawNode(GL10 gl10, TexturePair texturePair, TransformGroup transformGroup) {
        final int positionLocation = frameProgram.positionLocation;
        glDisable(GL_DEPTH_TEST);
        glUseProgram(frameProgram.program);
        updateModelView();

        Matrix.translateM(modelMatrix, 0, 0, viewport.height(), 0);
        Matrix.scaleM(modelMatrix, 0, 1, -1, 1);
        Matrix.scaleM(modelMatrix, 0, transformGroup.getScale4(), transformGroup.getScale4(),1);
        Matrix.translateM(modelMatrix, 0,
                transformGroup.getTranslateX(), transformGroup.getTranslateY(), 0);

        glUniformMatrix4fv(frameProgram.modelviewLocation, 1, false, modelMatrix, 0);

        glEnableVertexAttribArray(positionLocation);

        // FrameType is set to the slot index, so slot 0 is white and every later slot is black and
        // drawn on top of it. There is no readiness check here, so each slot's vertices and
        // indices must already be uploaded.
        for (int i = 0; i < texturePair.slots.length; i++) {
            Sprite sprite = texturePair.slots[i];

            glUniform1i(frameProgram.frameTypeLocation, i);

            if (useBuffers) {
                glBindBuffer(GL_ARRAY_BUFFER, sprite.vertexHandle);
                glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, 0);
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, sprite.indexHandle);
                glDrawElements(transformGroup.getDrawMode(), transformGroup.getIndexCount(), GL_UNSIGNED_SHORT, 0);
            } else {
                sprite.vertexData.rewind();
                glVertexAttribPointer(frameProgram.positionLocation, 3, GL_FLOAT, false, 0, sprite.vertexData);
                sprite.indexData.rewind();
                glDrawElements(transformGroup.getDrawMode(), transformGroup.getIndexCount(), GL_UNSIGNED_SHORT, sprite.indexData);
            }
        }

        glDisableVertexAttribArray(positionLocation);

        // extraSlots is indexed by child position, so it needs at least as many entries as there
        // are children. Each drawSprite call resets modelMatrix, so child transforms are not
        // combined with the group transform.
        Transform[] transforms = transformGroup.getChildren();
        for (int i = 0; i < transforms.length; i++) {
            if (texturePair.extraSlots[i].isReady())
                drawSprite(gl10, texturePair.extraSlots[i], transforms[i]);
        }

        glEnable(GL_DEPTH_TEST);
    }

    @Override
    public void deleteIndices(Sprite sprite) {
        if (useBuffers) {
            if (sprite.indexHandle != 0) {
                nameBuffer[0] = sprite.indexHandle;
                glDeleteBuffers(1, nameBuffer, 0);
            }
            sprite.indexHandle = 0;
        }
    }

    @Override
    public void deleteTexCoords(Sprite sprite) {
        if (useBuffers) {
            if (sprite.texCoordHandle != 0) {
                nameBuffer[0] = sprite.texCoordHandle;
                glDeleteBuffers(1, nameBuffer, 0);
            }
            sprite.texCoordHandle = 0;
        }
    }

    @Override
    public void deleteVertices(Sprite sprite) {
        if (useBuffers) {
            if (sprite.vertexHandle != 0) {
                nameBuffer[0] = sprite.vertexHandle;
                glDeleteBuffers(1, nameBuffer, 0);
            }
            sprite.vertexHandle = 0;
        }
    }

    @Override
    public void deleteTexture(Sprite sprite) {
        if (sprite.textureHandle != 0) {
            nameBuffer[0] = sprite.textureHandle;
            glDeleteTextures(1, nameBuffer, 0);
        }
        sprite.textureHandle = 0;
    }

    @Override
    public void setScissor(int x, int y, int w, int h) {
        viewport = new Rect(x, y, x + w, y + h);
        updateProjection();
    }

    @Override
    public int getMaxTextureSize() {
        if (maxTextureSizeBuffer[0] == 0) {
            glGetIntegerv(GL_MAX_TEXTURE_SIZE, maxTextureSizeBuffer, 0);
        }
        return maxTextureSizeBuffer[0];
    }

    @Override
    public void uploadIndices(Sprite sprite, ShortBuffer shortBuffer, int shortCount) {
        if (useBuffers) {
            glGenBuffers(1, nameBuffer, 0);
            sprite.indexHandle = nameBuffer[0];
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, sprite.indexHandle);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, shortCount * 2, shortBuffer, GL_STATIC_DRAW);
        } else {
            if (sprite.indexData == null ||
                    sprite.indexData.capacity() < shortCount * 2 ||
                    sprite.indexData.capacity() > 2 * shortCount * 2) {
                sprite.indexData = ByteBuffer.allocateDirect(shortCount * 2);
                sprite.indexData.order(ByteOrder.nativeOrder());
            } else {
                sprite.indexData.clear();
            }
            sprite.indexData.asShortBuffer().put(shortBuffer);
        }
    }

    @Override
    public void uploadTexture(Sprite sprite, Bitmap bitmap) {
        glGenTextures(1, nameBuffer, 0);
        sprite.textureHandle = nameBuffer[0];
        glBindTexture(GL_TEXTURE_2D, sprite.textureHandle);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        viewWidth = w;
        viewHeight = h;
        viewport = new Rect(0, 0, w, h);
        updateProjection();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        useBuffers = true;
        glDisable(GL_DITHER);
        glDisable(GL_CULL_FACE);
        glEnable(GL_DEPTH_TEST);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);

        // Two vertex and three fragment shaders are compiled, and the textured vertex shader
        // object is attached to both the blend and clip programs.
        int texturedVertexShader = glCreateShader(GL_VERTEX_SHADER);
        glShaderSource(texturedVertexShader, texturedVertexSource);
        glCompileShader(texturedVertexShader);

        int clipFragmentShader = glCreateShader(GL_FRAGMENT_SHADER);
        glShaderSource(clipFragmentShader, clipFragmentSource);
        glCompileShader(clipFragmentShader);

        int blendFragmentShader = glCreateShader(GL_FRAGMENT_SHADER);
        glShaderSource(blendFragmentShader, blendFragmentSource);
        glCompileShader(blendFragmentShader);

        int plainVertexShader = glCreateShader(GL_VERTEX_SHADER);
        glShaderSource(plainVertexShader, plainVertexSource);
        glCompileShader(plainVertexShader);

        int frameFragmentShader = glCreateShader(GL_FRAGMENT_SHADER);
        glShaderSource(frameFragmentShader, frameFragmentSource);
        glCompileShader(frameFragmentShader);

        blendProgram = new BlendProgram();
        blendProgram.program = glCreateProgram();

        glAttachShader(blendProgram.program, texturedVertexShader);
        glAttachShader(blendProgram.program, blendFragmentShader);
        glLinkProgram(blendProgram.program);

        // Discards any pending GL error
        glGetError();

        glUseProgram(blendProgram.program);

        // Locations are looked up by name and must match the shader identifiers exactly; GL
        // returns -1 for a name that is not an active attribute or uniform.
        blendProgram.positionLocation = glGetAttribLocation(blendProgram.program, "Position");
        blendProgram.texCoordLocation = glGetAttribLocation(blendProgram.program, "TexCoordIn");

        blendProgram.projectionLocation = glGetUniformLocation(blendProgram.program, "Projection");
        blendProgram.modelviewLocation = glGetUniformLocation(blendProgram.program, "Modelview");
        blendProgram.texture0Location = glGetUniformLocation(blendProgram.program, "Texture0");
        blendProgram.texture1Location = glGetUniformLocation(blendProgram.program, "Texture1");
        blendProgram.blendFactorLocation = glGetUniformLocation(blendProgram.program, "BlendFactor");
        blendProgram.brightnessLocation = glGetUniformLocation(blendProgram.program, "Brightness");

        clipProgram = new ClipProgram();
        clipProgram.program = glCreateProgram();

        glAttachShader(clipProgram.program, texturedVertexShader);
        glAttachShader(clipProgram.program, clipFragmentShader);
        glLinkProgram(clipProgram.program);

        glUseProgram(clipProgram.program);

        clipProgram.positionLocation = glGetAttribLocation(clipProgram.program, "Position");
        clipProgram.texCoordLocation = glGetAttribLocation(clipProgram.program, "TexCoordIn");

        clipProgram.projectionLocation = glGetUniformLocation(clipProgram.program, "Projection");
        clipProgram.modelviewLocation = glGetUniformLocation(clipProgram.program, "Modelview");
        clipProgram.texture0Location = glGetUniformLocation(clipProgram.program, "Texture0");
        clipProgram.brightnessLocation = glGetUniformLocation(clipProgram.program, "Brightness");
        clipProgram.texCoordMinLocation = glGetUniformLocation(clipProgram.program, "TexCoordMin");
        clipProgram.texCoordMaxLocation = glGetUniformLocation(clipProgram.program, "TexCoordMax");

        frameProgram = new FrameProgram();

        frameProgram.program = glCreateProgram();

        glAttachShader(frameProgram.program, plainVertexShader);
        glAttachShader(frameProgram.program, frameFragmentShader);
        glLinkProgram(frameProgram.program);

        glUseProgram(frameProgram.program);

        frameProgram.positionLocation = glGetAttribLocation(frameProgram.program, "Position");
        frameProgram.projectionLocation = glGetUniformLocation(frameProgram.program, "Projection");
        frameProgram.modelviewLocation = glGetUniformLocation(frameProgram.program, "Modelview");
        frameProgram.frameTypeLocation = glGetUniformLocation(frameProgram.program, "FrameType");
    }

    /**
     * Program name plus the attribute and uniform locations shared by the two textured programs;
     * the clip and blend holders extend it.
     */
    private static class ProgramLocations {
        int program;
        int positionLocation;
        int texCoordLocation;
        int projectionLocation;
        int modelviewLocation;
        int texture0Location;
        int brightnessLocation;
    }

    /**
     * Adds the locations of the clip box bounds used to discard fragments.
     */
    private static class ClipProgram extends ProgramLocations {
        int texCoordMinLocation;
        int texCoordMaxLocation;
    }

    /**
     * Adds the second sampler and the blend factor used by the cross-fade.
     */
    private static class BlendProgram extends ProgramLocations {
        int texture1Location;
        int blendFactorLocation;
    }

    /**
     * Stands alone because the frame shaders have no texture coordinate or sampler inputs.
     */
    private static class FrameProgram {
        int program;
        int positionLocation;
        int projectionLocation;
        int modelviewLocation;
        int frameTypeLocation;
    }
}
