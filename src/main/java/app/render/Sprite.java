package app.render;

import java.nio.ByteBuffer;

/**
 * Contains the GL handles and texture geometry required to draw a single element.
 */
public class Sprite {
    public int rawHandle = 0;

    /**
     * GL texture name, 0 if none
     */
    public int textureHandle = 0;

    public int texCoordHandle = 0;
    public int vertexHandle = 0;
    public int indexHandle = 0;

    /**
     * Size of the uploaded texture bitmap in pixels
     */
    public int textureWidth, textureHeight;

    /**
     * Texture scale modifier
     */
    public float scale = 1.0f;

    /**
     * Displayed size relative to the texture size
     */
    public float displayWidth, displayHeight;

    public float offsetX, offsetY;

    public ByteBuffer vertexData = null;

    public ByteBuffer texCoordData = null;

    public ByteBuffer indexData = null;

    /**
     * Copies all fields from another Sprite
     *
     * @param value The Sprite we copy from
     */
    public void copyFrom(Sprite value) {
        // Handles are copied too, so both sprites name the same GL objects. Release only one, or
        // use moveFrom, which resets the source.
        rawHandle = value.rawHandle;
        textureHandle = value.textureHandle;
        texCoordHandle = value.texCoordHandle;
        vertexHandle = value.vertexHandle;
        indexHandle = value.indexHandle;
        textureWidth = value.textureWidth;
        textureHeight = value.textureHeight;
        displayWidth = value.displayWidth;
        displayHeight = value.displayHeight;
        offsetX = value.offsetX;
        offsetY = value.offsetY;
        scale = value.scale;
        vertexData = value.vertexData;
        texCoordData = value.texCoordData;
        indexData = value.indexData;
        linked = value.linked;
    }

    /**
     * Shares the texture of another Sprite and marks this one as linked, so that releasing
     * it does not delete the shared texture.
     *
     * @param value The Sprite we link to
     */
    public void linkFrom(Sprite value) {
        // Geometry handles and CPU data are not copied. The linked sprite keeps its own buffers
        // and borrows only the texture and its sizes.
        rawHandle = value.rawHandle;

        textureHandle = value.textureHandle;
        textureWidth = value.textureWidth;
        textureHeight = value.textureHeight;
        displayWidth = value.displayWidth;
        displayHeight = value.displayHeight;
        offsetX = value.offsetX;
        offsetY = value.offsetY;
        scale = value.scale;
        linked = true;
    }

    /**
     * Copies all fields from another Sprite and resets it
     *
     * @param value The Sprite we copy from
     */
    public void moveFrom(Sprite value) {
        copyFrom(value);
        value.reset();
    }

    /**
     * @return if we have any texture data
     */
    public boolean hasTexture() {
        return textureHandle != 0;
    }

    /**
     * @return if we have vertex data, as a ByteBuffer or as an uploaded buffer
     */
    public boolean isReady() {
        return vertexData != null || vertexHandle != 0;
    }

    public void reset() {
        // Only zeroes fields and deletes no GL objects, so release them first, as releaseSprite
        // does.
        rawHandle = 0;
        textureHandle = 0;
        texCoordHandle = 0;
        vertexHandle = 0;
        indexHandle = 0;
        textureWidth = 0;
        textureHeight = 0;
        displayWidth = 0;
        displayHeight = 0;
        offsetX = 0;
        offsetY = 0;
        scale = 1.0f;
        vertexData = null;
        texCoordData = null;
        indexData = null;
        linked = false;
    }

    /**
     * When true, releaseSprite clears textureHandle instead of deleting it. copyFrom carries the
     * flag over and reset clears it.
     */
    public boolean linked = false;
}
