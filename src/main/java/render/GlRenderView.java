/*
 * Draws a paged scroller scene with OpenGL inside a GLSurfaceView that it adds to the given parent
 * layout. The outer class owns ten Sprite texture holders and the public lifecycle and capture
 * controls. The inner FrameRenderer runs on the GL thread. Each frame, it first reassigns page
 * textures to six layer slots, uploading or requesting bitmaps as needed, then draws them in an
 * order chosen by the scene's direction. The scene object is the shared lock: drawing and pause
 * both touch the sprites while holding it.
 */
package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.config.LoadOptions;
import app.pager.scroll.PageController;
import app.pager.scroll.PagerScroller;
import app.pager.scroll.PagerScroller.PageBase;
import app.pager.scroll.PagerScroller.PageRenderer;
import app.pager.scroll.PagerScroller.PageRenderer.PageMesh;
import app.render.PixelReader;
import app.render.Renderer;
import app.render.RendererFactory;
import app.render.Sprite;
import app.render.SpriteUploader;
import app.render.TexturePair;
import app.request.CaptureCallback;
import app.request.EsVersion;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderView implements RenderView {

	private class FrameRenderer implements GLSurfaceView.Renderer {
		private SpriteUploader drawer;
		private LoadOptions config;
		private int viewWidth;
		private int viewHeight;

		public FrameRenderer(SpriteUploader uploader) {
			this.drawer = uploader;
			// Bitmap loads requested by updateLayers use RGB565, matching the RGB_565 temporary
			// bitmaps built in uploadBitmap.
			this.config = new LoadOptions();
			this.config.pixelFormat = LoadOptions.PixelFormat.RGB565;
		}

		/**
		 * Used when the scene is not LTR. It clears to opaque black if either main layer has a
		 * texture, else to fully transparent. It draws each layer only if its page is visible,
		 * using the orderedPages pairing (back/previous, front/next, shadow/far previous, glow/far
		 * next, auxA/back, auxB/far back), and draws the overlay last so it sits on top.
		 */
		private void drawLayers(GL10 prev) {
			if (backLayer.hasTexture() || frontLayer.hasTexture()) {
				drawer.clear(0.0f, 0.0f, 0.0f, 1.0f);
				// In special mode the main layers use drawFading with each page's height; the last
				// flag is true for the next page and false for the previous one.
				if (scene.special) {
					if (backLayer.hasTexture() && scene.getPrevPage().isVisible()) {
						drawer.drawFading(prev, backLayer, scene.getPrevPage(), scene.getPrevPage().getPageHeight(), false);
					}
					if (frontLayer.hasTexture() && scene.getNextPage().isVisible()) {
						drawer.drawFading(prev, frontLayer, scene.getNextPage(), scene.getNextPage().getPageHeight(), true);
					}
				} else {
					if (backLayer.hasTexture() && scene.getPrevPage().isVisible()) {
						drawer.drawSprite(prev, backLayer, scene.getPrevPage());
					}
					if (frontLayer.hasTexture() && scene.getNextPage().isVisible()) {
						drawer.drawSprite(prev, frontLayer, scene.getNextPage());
					}
				}
				if (shadowLayer.hasTexture() && scene.getFarPrevPage().isVisible()) {
					drawer.drawSprite(prev, shadowLayer, scene.getFarPrevPage());
				}
				if (glowLayer.hasTexture() && scene.getFarNextPage().isVisible()) {
					drawer.drawSprite(prev, glowLayer, scene.getFarNextPage());
				}
				if (auxLayerA.hasTexture() && scene.getBackPage().isVisible()) {
					drawer.drawSprite(prev, auxLayerA, scene.getBackPage());
				}
				if (auxLayerB.hasTexture() && scene.getFarBackPage().isVisible()) {
					drawer.drawSprite(prev, auxLayerB, scene.getFarBackPage());
				}
				if (scene.getRenderer().isDrawEnabled()) {
					drawer.drawNode(prev, overlay, scene.getRenderer());
				}
			} else
				drawer.clear(0.0f, 0.0f, 0.0f, 0.0f);
		}

		/**
		 * Used when the scene is LTR. Outside special mode the main layers follow
		 * orderedPagesFlipped (front/previous, back/next) and the other layers map to the opposite
		 * far and back pages. In special mode the main layers keep their unflipped pages, but the
		 * next page is drawn first.
		 */
		private void drawLayersFlipped(GL10 prev) {
			if (backLayer.hasTexture() || frontLayer.hasTexture()) {
				drawer.clear(0.0f, 0.0f, 0.0f, 1.0f);
				if (scene.special) {
					if (frontLayer.hasTexture() && scene.getNextPage().isVisible()) {
						drawer.drawFading(prev, frontLayer, scene.getNextPage(), scene.getNextPage().getPageHeight(), true);
					}
					if (backLayer.hasTexture() && scene.getPrevPage().isVisible()) {
						drawer.drawFading(prev, backLayer, scene.getPrevPage(), scene.getPrevPage().getPageHeight(), false);
					}
				} else {
					if (frontLayer.hasTexture() && scene.getPrevPage().isVisible()) {
						drawer.drawSprite(prev, frontLayer, scene.getPrevPage());
					}
					if (backLayer.hasTexture() && scene.getNextPage().isVisible()) {
						drawer.drawSprite(prev, backLayer, scene.getNextPage());
					}
				}
				if (shadowLayer.hasTexture() && scene.getFarBackPage().isVisible()) {
					drawer.drawSprite(prev, shadowLayer, scene.getFarBackPage());
				}
				if (glowLayer.hasTexture() && scene.getBackPage().isVisible()) {
					drawer.drawSprite(prev, glowLayer, scene.getBackPage());
				}
				if (auxLayerA.hasTexture() && scene.getFarNextPage().isVisible()) {
					drawer.drawSprite(prev, auxLayerA, scene.getFarNextPage());
				}
				if (auxLayerB.hasTexture() && scene.getFarPrevPage().isVisible()) {
					drawer.drawSprite(prev, auxLayerB, scene.getFarPrevPage());
				}
				if (scene.getRenderer().isDrawEnabled()) {
					drawer.drawNode(prev, overlay, scene.getRenderer());
				}
			} else
				drawer.clear(0.0f, 0.0f, 0.0f, 0.0f);
		}

		// Reassigns textures to layer slots, reusing already uploaded ones and uploading the rest.
		private void updateLayers() {
			// Index i of each array names the page whose texture belongs in layerSlots[i]; the
			// flipped order is used only when the scene is LTR and not special.
			PageBase[] orderedPages = new PageBase[] { scene.getPrevPage(), scene.getNextPage(), scene.getFarPrevPage(), scene.getFarNextPage(), scene.getBackPage(), scene.getFarBackPage() };
			PageBase[] orderedPagesFlipped = new PageBase[] { scene.getNextPage(), scene.getPrevPage(), scene.getFarBackPage(), scene.getBackPage(), scene.getFarNextPage(), scene.getFarPrevPage() };
			// Any slot whose stored handle differs from its page's state forces a full reshuffle;
			// with none outdated and overlay drawing off, every texture is reused untouched.
			boolean anyOutdated = false;
			for (int i = 0; i < 6; ++i) {
				Sprite target;
				PageBase page = (scene.special || !scene.isLtr()) ? orderedPages[i] : orderedPagesFlipped[i];
				target = layerSlots[i];
				if (target.rawHandle != page.getPageState()) {
					anyOutdated = true;
					break;
				}
			}
			if (anyOutdated || scene.getRenderer().isDrawEnabled()) {
				// Every slot's texture moves into the six pending sprites, leaving the slots
				// empty, so textures can be matched back to whichever slot now needs them. For
				// example, if slot 1's state now belongs to slot 0's page, that texture moves to
				// slot 0 without a reupload.
				List<Sprite> recycledLayers = new ArrayList<Sprite>(pendingLayers.length);
				for (int i = 0; i < layerSlots.length; ++i) {
					Sprite layer = layerSlots[i];
					Sprite pending = pendingLayers[i];
					pending.moveFrom(layer);
					recycledLayers.add(pending);
				}
				for (int i = 0; i < 6; ++i) {
					PageBase page = (scene.special || !scene.isLtr()) ? orderedPages[i] : orderedPagesFlipped[i];
					int pageState = page.getPageState();
					for (Sprite sprite : recycledLayers) {
						// A sprite matches only a loaded page with an equal state. Removing it and
						// breaking at once keeps one texture from filling two slots.
						if (!page.isLoaded() || pageState != sprite.rawHandle)
							continue;
						recycledLayers.remove(sprite);
						layerSlots[i].moveFrom(sprite);
						break;
					}
				}
				// Textures that no slot claimed are handed back to the uploader.
				for (Sprite sprite : recycledLayers) {
					drawer.recycleSprite(sprite);
				}
				recycledLayers.clear();
				for (int i = 0; i < 6; ++i) {
					PageBase page = (scene.special || !scene.isLtr()) ? orderedPages[i] : orderedPagesFlipped[i];
					boolean pageReady = page.isLoaded();
					Sprite layer = layerSlots[i];
					int pageDrawState = page.getPageState();
					// Slots that still mismatch get fresh content: an available bitmap is uploaded
					// and its state recorded; otherwise a load is requested and the slot waits for
					// a later frame.
					if (pageReady && layer.rawHandle != pageDrawState) {
						if (page.hasBitmap()) {
							uploadLayer(layer, page);
							layer.rawHandle = pageDrawState;
						} else {
							scene.getFrameLoader().loadBitmap(page.getPageNumber(), config, page.getOffsetX(), page.getHeight());
						}
					}
				}
				if (scene.getRenderer().isDrawEnabled()) {
					// The overlay's front and back sprites receive the renderer's buffers only
					// while the overlay reports not ready.
					if (!overlay.isReady()) {
						PageRenderer glow = scene.getRenderer();
						Sprite frontOverlay = overlay.getFront();
						Sprite backOverlay = overlay.getBack();
						drawer.uploadVertices(frontOverlay, glow.getVertexBuffer());
						drawer.uploadIndices(frontOverlay, glow.getIndices());
						drawer.uploadVertices(backOverlay, glow.getTexCoordData());
						drawer.uploadIndices(backOverlay, glow.getIndexBuffer());
					}
					// Each extra overlay sprite follows the main layer at the same index (A with
					// backLayer, B with frontLayer). When their handles differ, it is recycled and
					// relinked with a full mesh upload; when they match, only the texture
					// coordinates are recomputed.
					for (int i = 0; i < overlay.extraSlots.length; ++i) {
						Sprite overlayLayer = overlay.extraSlots[i];
						Sprite mainLayer = mainLayers[i];
						PageMesh mesh = (PageMesh) scene.getRenderer().getChildren()[i];
						if (overlayLayer.rawHandle != mainLayer.rawHandle) {
							drawer.recycleSprite(overlayLayer);
							if (mainLayer.hasTexture()) {
								overlayLayer.linkFrom(mainLayer);
								drawer.uploadVertices(overlayLayer, scene.getRenderer().getNormalData());
								drawer.replaceTexCoords(overlayLayer, mesh.computeMesh(overlayLayer.textureWidth, overlayLayer.textureHeight, overlayLayer.scale));
								drawer.uploadIndices(overlayLayer, mesh.getIndices());
							}
						} else if (overlayLayer.hasTexture()) {
							drawer.uploadTexCoords(overlayLayer, mesh.computeMesh(overlayLayer.textureWidth, overlayLayer.textureHeight, overlayLayer.scale), false);
						}
					}
				}
			}
		}

		/**
		 * The bitmap goes first because the texture coordinates are computed from the sprite's
		 * textureWidth, textureHeight and scale, which are read after the bitmap upload.
		 */
		private void uploadLayer(Sprite layer, PageBase page) {
			uploadBitmap(layer, page);
			drawer.uploadVertices(layer, page.buildQuadVertices());
			drawer.replaceTexCoords(layer, page.buildTexCoords(layer.textureWidth, layer.textureHeight, layer.scale));
			drawer.uploadIndices(layer, page.getIndexOrder());
		}

		private void uploadBitmap(Sprite layer, PageBase page) {
			if (!page.hasBitmap()) {
				return;
			}
			Bitmap source = page.getBitmap();
			// Each side's texture size comes from the uploader's size rule. When downscaleLarge is
			// set and the height reaches 2048, both sides and the scale are halved up front.
			int textureWidth = drawer.getTextureSize(source.getWidth());
			int textureHeight = drawer.getTextureSize(source.getHeight());
			float textureScale = 1.0f;
			if (downscaleLarge && textureHeight >= 2048) {
				textureHeight /= 2;
				textureWidth /= 2;
				textureScale = 0.5f;
			}
			// On out of memory, retry at half size down to a quarter of the original scale.
			while (true) {
				Bitmap texture;
				try {
					texture = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.RGB_565);
				} catch (OutOfMemoryError err) {
					// Starting at scale 1.0, a first failure retries at 0.5 and a second at 0.25;
					// a failure at 0.25 is rethrown, so there are at most three attempts.
					if (textureScale <= 0.25f) {
						throw err;
					}
					textureHeight /= 2;
					textureWidth /= 2;
					textureScale /= 2.0f;
					continue;
				}
				// The temporary bitmap is filled black and the page bitmap is drawn into it
				// scaled. Once the uploader has loaded it, the page bitmap is released and the
				// temporary one recycled.
				Canvas c = new Canvas(texture);
				c.drawRGB(0, 0, 0);
				Matrix m = new Matrix();
				m.postScale(textureScale, textureScale);
				c.drawBitmap(page.getBitmap(), m, null);
				drawer.loadBitmap(layer, source, texture, textureScale);
				page.releaseBitmap();
				texture.recycle();
				break;
			}
		}

		@Override
		public void onDrawFrame(GL10 prev) {
			// Layer updates and drawing hold the scene lock so pause cannot reset sprites
			// mid-frame; the detach and attach calls bracket the draw.
			synchronized (scene) {
				updateLayers();
				scene.onViewDetached(view);
				if (scene.isLtr()) {
					drawLayersFlipped(prev);
				} else {
					drawLayers(prev);
				}
				scene.onViewAttached(view);
			}
			// Capture reads the frame just drawn at the size from the last onSurfaceChanged; the
			// volatile flag lets this GL-thread check see requests made on other threads.
			if (captureRequested) {
				deliverCapture(prev, viewWidth, viewHeight);
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
			drawer.initSurface(gl, eglConfig);
			// A new surface means a new GL context, so all ten sprites, overlay ones included, are
			// reset.
			for (Sprite layer : allLayers) {
				layer.reset();
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			drawer.resize(gl, width, height);
			scene.onSizeChanged(width, height);
			viewWidth = width;
			viewHeight = height;
		}

	}

	private GLSurfaceView view;
	private PagerScroller scene;
	private List<String> tags;
	private boolean downscaleLarge;
	private volatile boolean captureRequested;
	private CaptureCallback captureCallback;

	private Sprite backLayer = new Sprite();
	private Sprite frontLayer = new Sprite();

	private Sprite auxLayerA = new Sprite();
	private Sprite auxLayerB = new Sprite();

	private Sprite shadowLayer = new Sprite();
	private Sprite glowLayer = new Sprite();

	private TexturePair overlay = new TexturePair();
	private Sprite overlayLayerA = new Sprite();
	private Sprite overlayLayerB = new Sprite();
	/**
	 * pendingLayers is scratch space of the same length as layerSlots, used only while reshuffling
	 * textures.
	 */
	private Sprite[] layerSlots;
	private Sprite[] layerOrderFlipped;
	private Sprite[] pendingLayers;
	private Sprite[] allLayers;
	/**
	 * Pairs index by index with overlay.extraSlots.
	 */
	private Sprite[] mainLayers;

	/**
	 * The scene must be a PagerScroller, or the cast throws ClassCastException. The view starts in
	 * on-demand mode, so frames are drawn only after requestRender until setContinuousRender is
	 * called.
	 */
	public GlRenderView(Context theContext, PageController theScene, FrameLayout theParent, EsVersion glVersion, List<String> theTags) {
		layerSlots = new Sprite[] { backLayer, frontLayer, shadowLayer, glowLayer, auxLayerA, auxLayerB };
		layerOrderFlipped = new Sprite[] { frontLayer, backLayer, auxLayerB, auxLayerA, glowLayer, shadowLayer };
		pendingLayers = new Sprite[] { new Sprite(), new Sprite(), new Sprite(), new Sprite(), new Sprite(), new Sprite() };
		allLayers = new Sprite[] { backLayer, frontLayer, shadowLayer, glowLayer, auxLayerA, auxLayerB, overlay.getFront(), overlay.getBack(), overlayLayerA, overlayLayerB };
		mainLayers = new Sprite[] { backLayer, frontLayer };
		this.downscaleLarge = false;
		this.captureRequested = false;
		this.captureCallback = null;
		this.scene = (PagerScroller) theScene;
		this.view = new GLSurfaceView(theContext);
		Renderer core = RendererFactory.createRenderer(glVersion, view);
		core.setProjection(Renderer.ProjectionMode.FRUSTUM);
		SpriteUploader drawer = new SpriteUploader(core);
		this.view.setRenderer(new FrameRenderer(drawer));
		this.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		theParent.addView(this.view);
		this.overlay.extraSlots = new Sprite[] { overlayLayerA, overlayLayerB };
		this.tags = theTags;
	}

	@Override
	public void pause() {
		// The GL view is paused first, then the sprites are reset under the scene lock, the same
		// lock onDrawFrame holds.
		this.view.onPause();
		synchronized (scene) {
			for (Sprite layer : allLayers) {
				layer.reset();
			}
		}
	}

	@Override
	public synchronized void requestCapture(CaptureCallback theCallback) {
		captureRequested = true;
		captureCallback = theCallback;
		requestRender();
	}

	/**
	 * Runs on the GL thread and is synchronized with requestCapture so the flag and callback
	 * change together; clearing both lets the next request start fresh.
	 */
	synchronized void deliverCapture(GL10 theContext, int theWidth, int theHeight) {
		captureRequested = false;
		Bitmap buffer = PixelReader.readPixels(theContext, theWidth, theHeight);
		captureCallback.onCaptured(buffer);
		captureCallback = null;
	}

	@Override
	public void setContinuousRender() {
		view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public void setPaused(boolean b) {

	}

	@Override
	public SurfaceView getSurfaceView() {
		return view;
	}

	@Override
	public void setOnDemandRender() {
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void requestRender() {
		view.requestRender();
	}

	@Override
	public void onResume() {
		view.onResume();
	}

}
