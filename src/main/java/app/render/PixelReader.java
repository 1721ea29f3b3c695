package app.render;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the frame just drawn back from the GL surface. Must run on the GL thread, after the draw
 * calls of the frame.
 */
public class PixelReader {

    /**
     * @return a width x height ARGB bitmap of the frame, top row first (GL rows start at the
     * bottom, so they are flipped)
     */
    public static Bitmap readPixels(GL10 gl, int width, int height) {
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        rgba.order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, rgba);

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = rgba.get(i) & 0xff;
                int g = rgba.get(i + 1) & 0xff;
                int b = rgba.get(i + 2) & 0xff;
                int a = rgba.get(i + 3) & 0xff;
                pixels[row + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
