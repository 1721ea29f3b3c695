package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.config.LoadOptions;
import app.pager.scroll.PageController;
import app.pager.scroll.PagerView;
import app.pager.scroll.PagerView.PageItem;
import app.pager.scroll.PagerView.PageSource;
import app.request.CaptureCallback;
import app.request.EsVersion;

/**
 * The single-page view of the page reader: draws the pages of a PagerView, and its loupe while the
 * pager is touched, with android.graphics. Frames are drawn on the main thread into a bitmap the
 * view shows, one after requestRender and one every 16 ms while continuous, as the GL views do; a
 * frame first advances the pager's animation and asks the pager's frame loader for the pages it
 * lacks.
 */
public class CanvasRenderView implements RenderView {

	private static final long FRAME_MS = 16;

	/**
	 * Shows the last frame drawn.
	 */
	private class PageSurface extends SurfaceView {
		PageSurface(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (w > 0 && h > 0) {
				pager.setViewSize(w, h);
				requestRender();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			synchronized (CanvasRenderView.this) {
				if (frame != null) {
					canvas.drawBitmap(frame, 0, 0, null);
				}
			}
		}
	}

	private final PagerView pager;
	private final PageSurface view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LoadOptions config = new LoadOptions();
	private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap frame;
	private boolean continuous;
	private boolean paused;
	/** When the one frame waiting is due (uptime ms), or -1 when none waits. */
	private long due = -1;
	private CaptureCallback captureCallback;

	private final Runnable drawTask = new Runnable() {
		@Override
		public void run() {
			synchronized (CanvasRenderView.this) {
				due = -1;
			}
			drawFrame();
		}
	};

	public CanvasRenderView(Context context, PageController controller, FrameLayout parent, EsVersion glVersion) {
		this.pager = (PagerView) controller;
		this.view = new PageSurface(context);
		this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		parent.addView(this.view);
	}

	private void drawFrame() {
		int width = view.getWidth();
		int height = view.getHeight();
		if (paused || width == 0 || height == 0) {
			return;
		}
		// Frames are drawn and shown on the main thread, so one bitmap serves while the size holds.
		Bitmap next = frame != null && frame.getWidth() == width && frame.getHeight() == height
				? frame : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(next);
		canvas.drawColor(Color.BLACK);
		synchronized (pager) {
			pager.notifyAnimationEnd(view);
			PageItem[] pages = new PageItem[] { pager.getFarLeftPage(), pager.getFarRightPage(),
					pager.getLeftPage(), pager.getRightPage(), pager.getCurrentPage() };
			for (PageItem page : pages) {
				if (page.isLoaded() && !page.hasBitmap()) {
					// Far pages are only loaded ahead; they are never drawn.
					pager.getView().loadBitmap(page.getIndex(), config, page.getWidth(), page.getHeight());
				} else if (page.hasBitmap() && page.isReady() && page.getZoom() > 0) {
					float x = page.getX();
					float y = page.getY();
					canvas.drawBitmap(page.getBitmap(), null,
							new RectF(x, y, x + page.getWidth() * page.getZoom(), y + page.getHeight() * page.getZoom()), pagePaint);
				}
			}
			PageSource loupe = pager.getPageSource();
			PageItem current = pager.getCurrentPage();
			if (loupe.isTouching() && current.hasBitmap()) {
				drawLoupe(canvas, loupe, current.getBitmap());
			}
			pager.notifyAnimationStart(view);
		}
		CaptureCallback callback;
		synchronized (this) {
			frame = next;
			callback = captureCallback;
			captureCallback = null;
			if (continuous) {
				schedule(FRAME_MS);
			}
		}
		view.invalidate();
		if (callback != null) {
			callback.onCaptured(next.copy(Bitmap.Config.ARGB_8888, false));
		}
	}

	/**
	 * The white inner ring, the black outer ring, and the page magnified in the disc, at the point
	 * the pager was touched.
	 */
	private void drawLoupe(Canvas canvas, PageSource loupe, Bitmap page) {
		float x = loupe.getTranslateX();
		float y = loupe.getTranslateY();
		ringPaint.setColor(Color.WHITE);
		drawStrip(canvas, loupe.getVertexData(), null, x, y, ringPaint);
		ringPaint.setColor(Color.BLACK);
		drawStrip(canvas, loupe.getTexData(), null, x, y, ringPaint);
		PagerView.PageSource.PageMesh mesh = (PagerView.PageSource.PageMesh) loupe.getChildren()[0];
		// The bitmap is the whole texture here, at its own scale to the page.
		float[] fractions = mesh.computeVertices(page.getWidth(), page.getHeight(),
				page.getWidth() / (float) pager.getCurrentPage().getWidth());
		float[] texs = new float[fractions.length];
		for (int i = 0; i < fractions.length; i += 2) {
			texs[i] = fractions[i] * page.getWidth();
			texs[i + 1] = fractions[i + 1] * page.getHeight();
		}
		Paint lens = new Paint(Paint.FILTER_BITMAP_FLAG);
		lens.setShader(new BitmapShader(page, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		drawStrip(canvas, mesh.getTexCoords(), texs, x, y, lens);
	}

	/**
	 * Draws a triangle strip of three floats a vertex, around x, y.
	 */
	private static void drawStrip(Canvas canvas, float[] vertices, float[] texs, float x, float y, Paint paint) {
		float[] points = new float[vertices.length / 3 * 2];
		for (int i = 0, j = 0; j < points.length; i += 3, j += 2) {
			points[j] = x + vertices[i];
			points[j + 1] = y + vertices[i + 1];
		}
		canvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, points.length, points, 0, texs, 0, null, 0, null, 0, 0, paint);
	}

	@Override
	public void pause() {
		synchronized (this) {
			paused = true;
		}
	}

	@Override
	public void onResume() {
		synchronized (this) {
			paused = false;
		}
		requestRender();
	}

	@Override
	public void setOnDemandRender() {
		synchronized (this) {
			continuous = false;
		}
	}

	@Override
	public void setContinuousRender() {
		synchronized (this) {
			continuous = true;
		}
		requestRender();
	}

	@Override
	public void requestRender() {
		synchronized (this) {
			schedule(0);
		}
	}

	/**
	 * One frame waits at a time, at the soonest time asked for.
	 */
	private void schedule(long delay) {
		long at = SystemClock.uptimeMillis() + delay;
		if (due >= 0 && due <= at) {
			return;
		}
		handler.removeCallbacks(drawTask);
		due = at;
		handler.postAtTime(drawTask, at);
	}

	/**
	 * Frames go on while a stroke turns pages, as in the spread view.
	 */
	@Override
	public void setPaused(boolean change) {
	}

	@Override
	public SurfaceView getSurfaceView() {
		return view;
	}

	@Override
	public void requestCapture(CaptureCallback callback) {
		synchronized (this) {
			captureCallback = callback;
		}
		requestRender();
	}
}
