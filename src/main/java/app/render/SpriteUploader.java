package app.render;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stages arrays into reused native direct buffers for the Renderer. It is not for concurrent use,
 * because the staging buffers are shared across calls.
 */
public class SpriteUploader {
    private Renderer renderer;
    private ByteBuffer texCoordBuffer = null;
    private ByteBuffer vertexBuffer = null;
    private ByteBuffer indexBuffer = null;

    /**
     * @param renderer The renderer to use
     */
    public SpriteUploader(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Shortcut for releaseSprite
     *
     * @param sprite Sprite to recycle
     */
    public void recycleSprite(Sprite sprite) {
        releaseSprite(sprite, true);
    }

    /**
     * Release the GL resources of a sprite; the texture of a linked sprite is only detached
     *
     * @param sprite The Sprite to release
     * @param reset If true, call reset() to turn the Sprite into a default one; if false, just release resources
     */
    public void releaseSprite(Sprite sprite, boolean reset) {
        // A linked sprite borrows another sprite's texture, so only its handle is cleared. Its own
        // geometry buffers are still deleted.
        if (!sprite.linked) renderer.deleteTexture(sprite);
        else sprite.textureHandle = 0;

        renderer.deleteVertices(sprite);
        renderer.deleteTexCoords(sprite);
        renderer.deleteIndices(sprite);

        if (reset) {
            sprite.reset();
        }
    }

    /**
     * @return The smallest power of two from 256 that is not below the dimension,
     * stopping once the maximum texture size is reached
     */
    public int getTextureSize(int dimension) {
        int t, max = renderer.getMaxTextureSize();
        // Doubles from 256 until the dimension fits or max is reached. A dimension of 1000 gives
        // 1024. With max 2048, a dimension of 5000 gives 2048 and logs. The result is never below
        // 256.
        for (t = 256; t < dimension; t *= 2) {
            if (t >= max) {
                Log.e("CoreNextViewer", "image size (width or height) " + dimension + " is over max texture size " + max);
                break;
            }
        }
        return t;
    }

    public void replaceTexCoords(Sprite sprite, float[] texCoords) {
        uploadTexCoords(sprite, texCoords, true);
    }

    public void uploadIndices(Sprite sprite, short[] indices) {
        int byteLength = indices.length * 2;

        // Reallocates when the buffer is too small or over twice the size needed. For 400 bytes, a
        // 600-byte buffer is kept and a 1000-byte one is replaced. GL reads this memory directly,
        // hence direct native order.
        if (indexBuffer == null || indexBuffer.capacity() < byteLength || indexBuffer.capacity() > byteLength * 2) {
            indexBuffer = ByteBuffer.allocateDirect(byteLength);
            indexBuffer.order(ByteOrder.nativeOrder());
        } else {
            ((Buffer) indexBuffer).clear();
        }

        // The view starts at 0 after the clear, and flip sets its limit to indices.length. Calling
        // through Buffer uses the base-class methods present on every Java version.
        ShortBuffer rawIndices = indexBuffer.asShortBuffer();
        ((Buffer) rawIndices).clear();
        rawIndices.put(indices);
        ((Buffer) rawIndices).flip();

        // The previous buffer is deleted first so its handle is not lost.
        renderer.deleteIndices(sprite);
        renderer.uploadIndices(sprite, rawIndices, indices.length);
    }

    /**
     * Upload a texture bitmap and record its size and the part of it that is displayed
     *
     * @param sprite The sprite to load the Bitmap into
     * @param display The Bitmap whose size is displayed
     * @param texture The Bitmap to upload as texture
     * @param scale Scale applied to the displayed size
     */
    public void loadBitmap(Sprite sprite, Bitmap display, Bitmap texture, float scale) {
        // The old texture is deleted, or only detached if linked, before the new name is generated.
        if (!sprite.linked) renderer.deleteTexture(sprite);
        else sprite.textureHandle = 0;
        sprite.linked = false;
        renderer.uploadTexture(sprite, texture);
        sprite.textureWidth = texture.getWidth();
        sprite.textureHeight = texture.getHeight();

        sprite.scale = scale;
        sprite.offsetX = 0f;
        sprite.offsetY = 0f;

        // This is the fraction of the texture the image fills. A 600-pixel display at scale 1 on a
        // 1024 texture gives 0.586.
        sprite.displayWidth = display.getWidth() * scale / sprite.textureWidth;
        sprite.displayHeight = display.getHeight() * scale / sprite.textureHeight;
    }

    /**
     * Upload texture coordinates
     *
     * @param sprite The Sprite to upload to
     * @param texCoords The texture coordinates
     * @param isReplacing If true, the previous texture coordinate buffer is deleted first
     */
    public void uploadTexCoords(Sprite sprite, float[] texCoords, boolean isReplacing) {
        int byteLength = texCoords.length * 4;
        if (texCoordBuffer == null || texCoordBuffer.capacity() < byteLength || texCoordBuffer.capacity() > byteLength * 2) {
            texCoordBuffer = ByteBuffer.allocateDirect(byteLength);
            texCoordBuffer.order(ByteOrder.nativeOrder());
        } else {
            ((Buffer) texCoordBuffer).clear();
        }

        FloatBuffer rawTexCoords = texCoordBuffer.asFloatBuffer();
        ((Buffer) rawTexCoords).clear();
        rawTexCoords.put(texCoords);
        ((Buffer) rawTexCoords).flip();

        // Without isReplacing, an existing texCoordHandle is overwritten undeleted, so pass false
        // only when there is none.
        if (isReplacing) renderer.deleteTexCoords(sprite);
        renderer.uploadTexCoords(sprite, rawTexCoords, texCoords.length);
    }

    /**
     * Upload vertex coordinates, replacing the previous vertex buffer
     *
     * @param sprite The Sprite to upload to
     * @param vertices The vertices
     */
    public void uploadVertices(Sprite sprite, float[] vertices) {
        int byteLength = vertices.length * 4;
        if (vertexBuffer == null || vertexBuffer.capacity() < byteLength || vertexBuffer.capacity() > byteLength * 2) {
            vertexBuffer = ByteBuffer.allocateDirect(byteLength);
            vertexBuffer.order(ByteOrder.nativeOrder());
        } else {
            ((Buffer) vertexBuffer).clear();
        }

        FloatBuffer rawVertices = vertexBuffer.asFloatBuffer();
        ((Buffer) rawVertices).clear();
        rawVertices.put(vertices);
        ((Buffer) rawVertices).flip();

        renderer.deleteVertices(sprite);
        renderer.uploadVertices(sprite, rawVertices, vertices.length);
    }

    public void drawSprite(GL10 gl, Sprite sprite, Transform transform) {
        renderer.drawSprite(gl, sprite, transform);
    }

    public void finish() {
        renderer.finish();
    }

    public void drawFading(GL10 gl, Sprite sprite, Transform transform, float alpha, boolean isGallery) {
        renderer.drawFading(gl, sprite, transform, alpha, isGallery);
    }

    public void drawNode(GL10 gl, TexturePair pair, TransformGroup group) {
        renderer.drawNode(gl, pair, group);
    }

    public void setScissor(int left, int top, int width, int height) {
        renderer.setScissor(left, top, width, height);
    }

    public void drawTransition(GL10 gl, Sprite toSprite, Sprite fromSprite, Transform transform, float transition) {
        renderer.drawTransition(gl, toSprite, fromSprite, transform, transition);
    }

    /**
     * Clear the frame to the given color
     */
    public void clear(float r, float g, float b, float a) {
        renderer.clear(r, g, b, a);
    }

    public void resize(GL10 gl, int width, int height) {
        renderer.onSurfaceChanged(gl, width, height);
    }

    public void initSurface(GL10 gl, EGLConfig config) {
        renderer.onSurfaceCreated(gl, config);
    }
}
