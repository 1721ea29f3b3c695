/*
 * Supplies default Transform values so subclasses override only what differs: no pivot offset or
 * translation, a zero rotation angle about the Y axis, full opacity, unit scale and triangle-strip
 * drawing, while getIndexCount is left to subclasses.
 */
package app.render;

import android.opengl.GLES11;

public abstract class DefaultTransform implements Transform {
    @Override
    public float getPivotX() { return 0; }

    @Override
    public float getPivotY() { return 0; }

    @Override
    public float getPivotZ() { return 0; }

    @Override
    public float getRotationAxisX() { return 0; }

    @Override
    public float getRotationAxisY() { return 1; }

    @Override
    public float getRotationAxisZ() { return 0; }

    @Override
    public float getRotationAngle() { return 0; }

    @Override
    public float getAlpha() { return 1; }

    @Override
    public float getScale4() { return 1; }

    @Override
    public int getDrawMode() { return GLES11.GL_TRIANGLE_STRIP; }

    @Override
    public float getTranslateX() { return 0; }

    @Override
    public float getTranslateY() { return 0; }
}
