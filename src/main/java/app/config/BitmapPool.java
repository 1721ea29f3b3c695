package app.config;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Reference-counted bitmaps. A holder takes a reference with acquire, get or add and gives it back
 * with release; the bitmap is recycled when its last reference goes. The counts belong to the
 * bitmaps, so a bitmap kept in one pool may be held through another (the renderers hold through
 * getInstance()); the keys belong to each pool.
 */
public class BitmapPool {
    private static final BitmapPool instance = new BitmapPool();
    private static final Map<Bitmap, Integer> counts = new IdentityHashMap<Bitmap, Integer>();

    private final Map<String, Bitmap> entries = new HashMap<String, Bitmap>();

    public static BitmapPool getInstance() {
        return instance;
    }

    /**
     * @return a pool with keys of its own
     */
    public static BitmapPool create() {
        return new BitmapPool();
    }

    /**
     * @return the bitmap kept under key, with a reference for the caller, or null when there is
     * none or it has been recycled
     */
    public Bitmap get(String key) {
        synchronized (counts) {
            Bitmap bitmap = entries.get(key);
            if (bitmap == null) {
                return null;
            }
            if (bitmap.isRecycled()) {
                entries.remove(key);
                return null;
            }
            acquire(bitmap);
            return bitmap;
        }
    }

    /**
     * Keeps the bitmap under key, with a reference for the caller.
     *
     * @return the bitmap
     */
    public Bitmap add(String key, Bitmap bitmap) {
        synchronized (counts) {
            entries.put(key, bitmap);
            acquire(bitmap);
            return bitmap;
        }
    }

    /**
     * Keeps the bitmap under key with a reference the pool itself holds, so that it is never
     * recycled.
     */
    public void put(String key, Bitmap bitmap) {
        add(key, bitmap);
    }

    public void acquire(Bitmap bitmap) {
        synchronized (counts) {
            Integer count = counts.get(bitmap);
            counts.put(bitmap, count == null ? 1 : count + 1);
        }
    }

    /**
     * Gives back one reference; the last one recycles the bitmap.
     */
    public void release(Bitmap bitmap) {
        synchronized (counts) {
            Integer count = counts.get(bitmap);
            if (count == null) {
                return;
            }
            if (count > 1) {
                counts.put(bitmap, count - 1);
            } else {
                counts.remove(bitmap);
                bitmap.recycle();
            }
        }
    }
}
