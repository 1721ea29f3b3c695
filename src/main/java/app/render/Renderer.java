package app.render;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This defines the interface between Java frontend and the renderer.
 */
public interface Renderer {

    /**
     * ORTHO and FRUSTUM as GlRenderer applies them both map the z = 0 plane to viewport pixels,
     * and a change applies at the next onSurfaceChanged. The delete methods must accept handle 0
     * and leave the handle 0, because SpriteUploader deletes before every upload and on every
     * release.
     */
    enum ProjectionMode { ORTHO, FRUSTUM }

    /**
     * Clear the color and depth buffers to the given color
     */
    void clear(float red, float green, float blue, float alpha);

    /**
     * Draw a single element to canvas
     *
     * @param gl GL10 object
     * @param sprite Sprite to draw
     * @param transform Position and transformation information
     */
    void drawSprite(GL10 gl, Sprite sprite, Transform transform);

    /**
     * Draw two sprites and fade between them
     * @param gl GL10 object
     * @param toSprite Alpha fade target
     * @param fromSprite Primary sprite
     * @param transform Position and transformation information
     * @param alpha 0-1.0 where 0 means fromSprite only
     */
    void drawTransition(GL10 gl, Sprite toSprite, Sprite fromSprite, Transform transform, float alpha);

    /**
     * Draw a single element to canvas with fading
     */
    void drawFading(GL10 gl, Sprite sprite, Transform transform, float alpha, boolean isGallery);

    /**
     * Upload vertex buffer data
     *
     * @param sprite Sprite to upload to
     * @param vertex Direct buffer containing vertex data
     * @param length Length of vertex data, in floats
     */
    void uploadVertices(Sprite sprite, FloatBuffer vertex, int length);

    /**
     * Draw a pair of sprites with a transform group
     *
     * @param gl GL10 object
     * @param pair Sprite pair to draw
     * @param group The transform group for this composite
     */
    void drawNode(GL10 gl, TexturePair pair, TransformGroup group);

    /**
     * Cleanup texture coordinate buffer
     *
     * @param sprite Sprite to cleanup
     */
    void deleteTexCoords(Sprite sprite);

    /**
     * Upload texture to GL memory
     *
     * @param sprite Sprite to load image into
     * @param image Bitmap to load
     */
    void uploadTexture(Sprite sprite, Bitmap image);

    /**
     * Notify renderer we are changing projection modes
     *
     * @param projectionMode new ProjectionMode
     */
    void setProjection(ProjectionMode projectionMode);

    /**
     * Cleanup vertex index buffer
     *
     * @param sprite Sprite to cleanup
     */
    void deleteIndices(Sprite sprite);

    /**
     * Cleanup vertex buffer
     *
     * @param sprite Sprite to cleanup
     */
    void deleteVertices(Sprite sprite);

    /**
     * If supported, restricts rendering to a limited area of the output target
     *
     * @param left Left/x
     * @param top Top/y
     * @param width Width to restrict to
     * @param height Height to restrict to
     */
    void setScissor(int left, int top, int width, int height);

    /**
     * @return the maximum drawable texture size supported by the renderer
     */
    int getMaxTextureSize();

    /**
     * Cleanup texture buffer
     *
     * @param sprite Sprite to clean up
     */
    void deleteTexture(Sprite sprite);

    /**
     * Upload vertex index buffer data
     *
     * @param sprite Sprite to upload to
     * @param indexData Sprite index data
     * @param size Number of elements in indexData
     */
    void uploadIndices(Sprite sprite, ShortBuffer indexData, int size);

    /**
     * Set up the GL state when the surface is created
     */
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    /**
     * The GLSurface has changed resolution
     */
    void onSurfaceChanged(GL10 gl, int width, int height);

    /**
     * Upload texture coordinate buffer data
     *
     * @param sprite Sprite to upload to
     * @param texCoord Texture coordinate buffer
     * @param size Size of texCoord
     */
    void uploadTexCoords(Sprite sprite, FloatBuffer texCoord, int size);

    /**
     * GlRenderer leaves finish, setScissor, drawFading and drawNode empty, so callers get no
     * effect from them there.
     */
    void finish();
}
