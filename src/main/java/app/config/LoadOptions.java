package app.config;

/**
 * How a page or scene bitmap is decoded: its pixel format and the cap on its longer side.
 */
public class LoadOptions {

    public enum PixelFormat {
        ARGB8888,
        /**
         * 16-bit pixels without alpha, half the memory of ARGB8888.
         */
        RGB565
    }

    public PixelFormat pixelFormat = PixelFormat.ARGB8888;

    /**
     * Largest width or height in pixels; 0 leaves the size as decoded.
     */
    public int maxSize = 0;
}
