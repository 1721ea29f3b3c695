/*
 * Chooses GlRenderer2 for ES 2.0 and GlRenderer for any other version. In the 2.0 case the view's
 * EGL client version is set to 2 first, as GLSurfaceView needs it before its renderer is set.
 */
package app.render;

import android.opengl.GLSurfaceView;

import app.request.EsVersion;

/**
 * Chooses the renderer for the requested OpenGL ES version.
 */
public class RendererFactory {
    public static Renderer createRenderer(EsVersion esVersion, GLSurfaceView glSurfaceView) {
        Renderer result;
        if (esVersion == EsVersion.VERSION_2_0) {
            glSurfaceView.setEGLContextClientVersion(2);
            result = new GlRenderer2();
        } else {
            result = new GlRenderer();
        }
        return result;
    }
}
