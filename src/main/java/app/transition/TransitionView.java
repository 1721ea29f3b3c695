package app.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import app.render.PixelReader;
import app.render.Renderer;
import app.render.RendererFactory;
import app.render.Sprite;
import app.render.SpriteUploader;
import app.render.TexturePair;
import app.render.Transform;
import app.request.CaptureCallback;
import app.request.EsVersion;
import transition.TransitionRenderer;
import transition.TransitionRenderer.BaseLayer;
import transition.TransitionRenderer.MeshRenderer;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view of the panel reader. Each frame moves the renderer's transition on, then draws its
 * page, the incoming page, the effect and, while dragging, the loupe.
 */
public class TransitionView {

	/**
	 * Runs on the GL thread. A sprite holds the texture of the layer whose bitmap id it keeps in
	 * rawHandle.
	 */
	private class FrameRenderer implements GLSurfaceView.Renderer {
		private SpriteUploader drawer;
		private int viewWidth;
		private int viewHeight;

		public FrameRenderer(SpriteUploader uploader) {
			this.drawer = uploader;
		}

		/**
		 * A new bitmap means a new texture and geometry; a layer marked ready changes its geometry
		 * every frame, so it is uploaded again each time. The bitmap is compared as well as the id,
		 * because the outgoing and incoming pages of a blend can carry the same id.
		 */
		private void syncLayer(Sprite sprite, BaseLayer layer) {
			if (!layer.hasBitmap() || layer.getBitmap() == null) {
				if (sprite.rawHandle != 0) {
					drawer.recycleSprite(sprite);
					textureSources.remove(sprite);
				}
				return;
			}
			boolean changed = sprite.rawHandle != layer.getBitmapId() || textureSources.get(sprite) != layer.getBitmap();
			if (changed) {
				drawer.recycleSprite(sprite);
				uploadBitmap(sprite, layer.getBitmap());
				sprite.rawHandle = layer.getBitmapId();
				textureSources.put(sprite, layer.getBitmap());
			}
			if (changed || layer.isReady()) {
				drawer.uploadVertices(sprite, layer.getVertices());
				drawer.uploadTexCoords(sprite, layer.getTexCoords(sprite.textureWidth, sprite.textureHeight, sprite.scale), true);
				drawer.uploadIndices(sprite, layer.getIndices());
			}
		}

		private void uploadBitmap(Sprite sprite, Bitmap source) {
			int textureWidth = drawer.getTextureSize(source.getWidth());
			int textureHeight = drawer.getTextureSize(source.getHeight());
			// Texture area not covered by the bitmap stays black (or clear where it has alpha).
			Bitmap texture = Bitmap.createBitmap(textureWidth, textureHeight,
					source.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			new Canvas(texture).drawBitmap(source, new Matrix(), null);
			drawer.loadBitmap(sprite, source, texture, 1.0f);
			texture.recycle();
		}

		/**
		 * The incoming page is drawn first, so where both pages lie at one depth the incoming one
		 * shows; where the shape mixes them, both go into one draw.
		 */
		private void drawLayers(GL10 gl) {
			TransitionRenderer.ImageLayer image = renderer.getImageLayer();
			TransitionRenderer.ImageLayer next = renderer.getNextImageLayer();
			TransitionRenderer.EffectLayer effect = renderer.getEffectLayer();
			boolean showImage = image.isDrawable() && imageSprite.hasTexture();
			boolean showNext = next.isDrawable() && nextSprite.hasTexture();
			float blend = renderer.getTransitionProgress();
			if (showImage && showNext && blend > 0) {
				drawer.drawTransition(gl, imageSprite, nextSprite, image, blend);
			} else {
				if (showNext) {
					drawer.drawSprite(gl, nextSprite, next);
				}
				if (showImage) {
					drawer.drawSprite(gl, imageSprite, image);
				}
			}
			if (effect.isDrawable() && effectSprite.hasTexture()) {
				drawer.drawSprite(gl, effectSprite, effect);
			}
		}

		/**
		 * The rings are uploaded once per surface size. Each lens tile borrows the texture of the
		 * layer it magnifies and is clipped to the page.
		 */
		private void syncLoupe(MeshRenderer mesh) {
			if (!loupe.isReady()) {
				drawer.uploadVertices(loupe.getFront(), mesh.getVertexData());
				drawer.uploadIndices(loupe.getFront(), mesh.getIndexData());
				drawer.uploadVertices(loupe.getBack(), mesh.getTexCoordData());
				drawer.uploadIndices(loupe.getBack(), mesh.getIndexBuffer());
			}
			Transform[] tiles = mesh.getChildren();
			Sprite[] sources = new Sprite[] { imageSprite, effectSprite };
			for (int i = 0; i < tiles.length; ++i) {
				Sprite tileSprite = loupe.extraSlots[i];
				Sprite source = sources[i];
				MeshRenderer.Tile tile = (MeshRenderer.Tile) tiles[i];
				if (!source.hasTexture()) {
					drawer.recycleSprite(tileSprite);
					continue;
				}
				if (tileSprite.textureHandle != source.textureHandle) {
					drawer.recycleSprite(tileSprite);
					tileSprite.linkFrom(source);
				}
				drawer.uploadVertices(tileSprite, tile.getVertices());
				drawer.uploadTexCoords(tileSprite, tile.buildVertices(source.textureWidth, source.textureHeight, source.scale), true);
				drawer.uploadIndices(tileSprite, tile.getIndices());
				RectF clip = tile.buildClipRect(source.textureWidth, source.textureHeight, source.scale);
				tileSprite.offsetX = clip.left;
				tileSprite.offsetY = clip.top;
				tileSprite.displayWidth = clip.right;
				tileSprite.displayHeight = clip.bottom;
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Same lock as the renderer's setters, so layers cannot change in the middle of a frame.
			synchronized (renderer) {
				// Moves the transition on by this frame's time.
				renderer.onStop(view);
				syncLayer(imageSprite, renderer.getImageLayer());
				syncLayer(nextSprite, renderer.getNextImageLayer());
				syncLayer(effectSprite, renderer.getEffectLayer());
				BaseLayer image = renderer.getImageLayer();
				drawer.clear(image.getRed(), image.getGreen(), image.getBlue(), 1.0f);
				// Pages are laid out in the centred square.
				Rect bounds = renderer.getSquareBounds();
				drawer.setScissor(bounds.left, viewHeight - bounds.bottom, bounds.width(), bounds.height());
				drawLayers(gl);
				drawer.finish();
				MeshRenderer mesh = renderer.getMesh();
				if (mesh.isPaused()) {
					syncLoupe(mesh);
					drawer.drawNode(gl, loupe, mesh);
				}
				// Ends the transition once it has run through.
				renderer.onStart(view);
			}
			if (captureRequested) {
				deliverCapture(gl, viewWidth, viewHeight);
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
			// A new context invalidates earlier textures and buffers.
			drawer.initSurface(gl, eglConfig);
			for (Sprite sprite : allSprites) {
				sprite.reset();
			}
			textureSources.clear();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			drawer.resize(gl, width, height);
			renderer.setViewSize(width, height);
			// The lens is sized by the view, so its rings are uploaded again.
			drawer.recycleSprite(loupe.getFront());
			drawer.recycleSprite(loupe.getBack());
			viewWidth = width;
			viewHeight = height;
		}
	}

	private GLSurfaceView view;
	private TransitionRenderer renderer;
	private volatile boolean captureRequested;
	private CaptureCallback captureCallback;

	private Sprite imageSprite = new Sprite();
	private Sprite nextSprite = new Sprite();
	private Sprite effectSprite = new Sprite();
	/**
	 * Front and back hold the lens rings; the extra slots the image and effect tiles, in the order
	 * of the mesh's children.
	 */
	private TexturePair loupe = new TexturePair();
	private Sprite[] allSprites;
	/**
	 * The bitmap each layer sprite's texture was made from.
	 */
	private Map<Sprite, Bitmap> textureSources = new IdentityHashMap<Sprite, Bitmap>();

	public TransitionView(Context context, TransitionRenderer theRenderer, EsVersion glVersion) {
		this.renderer = theRenderer;
		this.loupe.extraSlots = new Sprite[] { new Sprite(), new Sprite() };
		this.allSprites = new Sprite[] { imageSprite, nextSprite, effectSprite, loupe.getFront(), loupe.getBack(), loupe.extraSlots[0], loupe.extraSlots[1] };
		this.view = new GLSurfaceView(context);
		Renderer core = RendererFactory.createRenderer(glVersion, view);
		this.view.setRenderer(new FrameRenderer(new SpriteUploader(core)));
		// Frames are drawn on request, and continuously while input is locked for an animation.
		this.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public GLSurfaceView getSurfaceView() {
		return view;
	}

	public void requestRender() {
		view.requestRender();
	}

	/**
	 * An animation has started: frames are drawn until it ends.
	 */
	public void lockInput() {
		view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	public void unlockInput() {
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void onPause() {
		view.onPause();
	}

	public void onResume() {
		view.onResume();
	}

	/**
	 * The callback receives the next frame drawn. A second request before that frame replaces the
	 * callback.
	 */
	public void setCaptureCallback(CaptureCallback callback) {
		synchronized (this) {
			captureCallback = callback;
			captureRequested = true;
		}
		requestRender();
	}

	private void deliverCapture(GL10 gl, int width, int height) {
		CaptureCallback callback;
		synchronized (this) {
			callback = captureCallback;
			captureCallback = null;
			captureRequested = false;
		}
		Bitmap frame = PixelReader.readPixels(gl, width, height);
		callback.onCaptured(frame);
	}
}
