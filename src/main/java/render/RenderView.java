/*
 * Controls a rendering surface in the view tree: pause and resume, on-demand or continuous redraw,
 * single-frame requests, and asynchronous frame capture through a callback.
 */
package render;

import android.view.SurfaceView;

import app.request.CaptureCallback;

public interface RenderView {
	public abstract void pause();

	public abstract void onResume();

	public abstract void setOnDemandRender();

	public abstract void setContinuousRender();

	public abstract void requestRender();

	public abstract void setPaused(boolean change);

	public abstract SurfaceView getSurfaceView();

	public abstract void requestCapture(CaptureCallback callback);
}
