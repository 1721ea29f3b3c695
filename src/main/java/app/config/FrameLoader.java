package app.config;

import android.graphics.Bitmap;

import java.util.ArrayDeque;
import java.util.Deque;

import app.bitmapfont.DataFactory;
import app.bitmapfont.Page;

/**
 * Decodes the scenes of the content model into bitmaps on a thread of its own, in the order they
 * were asked for, and hands each one to its listener. A bitmap comes to the listener with a
 * reference of the loader's (BitmapPool), which the loader gives back once the listener returns:
 * a listener that keeps the bitmap takes a reference of its own. The listener is called under the
 * lock on this loader, so a holder that sets it under the same lock gets no call after that.
 * A scene whose content file is not on this device yet is skipped: the viewer asks again once it
 * still lacks it.
 */
public class FrameLoader {

    /**
     * Told of each bitmap decoded; called on the loader's thread.
     */
    public interface PageLoaderListener {
        /**
         * The page asked for with loadBitmap(page, options, width, height), with the width and
         * height it was asked with.
         */
        void onPageLoaded(int page, Bitmap bitmap, int width, int height);

        /**
         * The overlay image asked for with requestOverlay, and its scene's page without overlays.
         */
        void onPreviewReady(int page, int overlay, Bitmap bitmap, Bitmap background);

        /**
         * The scene asked for with requestPage, without its overlays.
         */
        void onPageDecoded(int page, Bitmap bitmap);
    }

    private static final int FRAME = 0;
    private static final int PAGE = 1;
    private static final int OVERLAY = 2;

    private static class Request {
        final int kind;
        final int page;
        final int overlay;
        final LoadOptions options;
        final int width;
        final int height;

        Request(int kind, int page, int overlay, LoadOptions options, int width, int height) {
            this.kind = kind;
            this.page = page;
            this.overlay = overlay;
            this.options = options;
            this.width = width;
            this.height = height;
        }

        boolean sameAs(Request other) {
            return kind == other.kind && page == other.page && overlay == other.overlay;
        }
    }

    private final DataFactory dataFactory;
    private final BitmapPool pool = BitmapPool.getInstance();
    /** Requests waiting, and the one being decoded; guarded by itself, not by this loader. */
    private final Deque<Request> queue = new ArrayDeque<Request>();
    private Request current;
    private PageLoaderListener listener;
    private volatile boolean cancelled;
    private volatile boolean paused;
    private Thread thread;

    public FrameLoader(DataFactory dataFactory, PageLoaderListener listener) {
        this.dataFactory = dataFactory;
        this.listener = listener;
    }

    /**
     * Starts the loader's thread; the parameters are not used.
     */
    public void execute(Object... params) {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "FrameLoader");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void setListener(PageLoaderListener listener) {
        this.listener = listener;
        // A listener again after pauseLoading: loading goes on.
        if (listener != null) {
            paused = false;
            wake();
        }
    }

    /**
     * A cancelled loader drops what it was asked for and its thread ends.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        if (cancelled) {
            synchronized (queue) {
                queue.clear();
            }
        }
        wake();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Drops the requests waiting and decodes nothing until a listener is set again.
     */
    public void pauseLoading() {
        paused = true;
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Forgets the pages asked for so far: after the pager has moved, its view asks again for the
     * pages it still lacks.
     */
    public void refresh() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Asks for the page decoded with these options (defaults when null), for
     * PageLoaderListener.onPageLoaded.
     */
    public void loadBitmap(int page, LoadOptions options, int width, int height) {
        enqueue(new Request(FRAME, page, 0, options, width, height));
    }

    /**
     * Asks for the scene without its overlays, for PageLoaderListener.onPageDecoded.
     */
    public void requestPage(int page) {
        enqueue(new Request(PAGE, page, 0, null, 0, 0));
    }

    /**
     * Asks for an overlay image of the scene (an index a step shows), for
     * PageLoaderListener.onPreviewReady.
     */
    public void requestOverlay(int page, int overlay) {
        enqueue(new Request(OVERLAY, page, overlay, null, 0, 0));
    }

    /**
     * Decodes the page now, on the caller's thread, with these options (defaults when null).
     *
     * @return the page, with a reference for the caller to release; null when its content file
     * is not on this device
     */
    public Bitmap loadBitmap(int page, LoadOptions options) {
        Page scene = dataFactory.getScene(page);
        if (scene == null) {
            return null;
        }
        return held(scene.buildPageSceneBitmap(options != null ? options : new LoadOptions()));
    }

    /**
     * Decodes the scene without its overlays now, on the caller's thread.
     *
     * @return the scene, with a reference for the caller to release; null when its content file
     * is not on this device
     */
    public Bitmap loadPage(int page) {
        Page scene = dataFactory.getScene(page);
        if (scene == null) {
            return null;
        }
        return held(scene.renderPage());
    }

    private Bitmap held(Bitmap bitmap) {
        pool.acquire(bitmap);
        return bitmap;
    }

    private void enqueue(Request request) {
        if (cancelled) {
            return;
        }
        synchronized (queue) {
            // one request a scene (and overlay) at a time
            if (current != null && current.sameAs(request)) {
                return;
            }
            for (Request waiting : queue) {
                if (waiting.sameAs(request)) {
                    return;
                }
            }
            queue.addLast(request);
            queue.notifyAll();
        }
    }

    private void wake() {
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    private void loop() {
        while (!cancelled) {
            Request request;
            synchronized (queue) {
                current = null;
                if (paused || queue.isEmpty()) {
                    try {
                        queue.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                request = queue.pollFirst();
                current = request;
            }
            decode(request);
        }
    }

    private void decode(Request request) {
        Page scene = dataFactory.getScene(request.page);
        if (scene == null) {
            return;
        }
        Bitmap bitmap;
        Bitmap background = null;
        if (request.kind == FRAME) {
            bitmap = scene.buildPageSceneBitmap(request.options != null ? request.options : new LoadOptions());
        } else if (request.kind == PAGE) {
            bitmap = scene.renderPage();
        } else {
            bitmap = scene.renderGlyph(request.overlay);
            background = held(scene.renderPage());
        }
        held(bitmap);
        synchronized (this) {
            if (listener != null && !cancelled) {
                if (request.kind == FRAME) {
                    listener.onPageLoaded(request.page, bitmap, request.width, request.height);
                } else if (request.kind == PAGE) {
                    listener.onPageDecoded(request.page, bitmap);
                } else {
                    listener.onPreviewReady(request.page, request.overlay, bitmap, background);
                }
            }
        }
        pool.release(bitmap);
        if (background != null) {
            pool.release(background);
        }
    }
}
