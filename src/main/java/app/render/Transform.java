package app.render;

/**
 * GlRenderer draws getIndexCount 16-bit indices as a strip. It takes the combine path when
 * getAlpha is below 1 and skips rotation within 1e-6 of zero.
 */
public interface Transform {
    float getTranslateX();

    float getTranslateY();

    int getDrawMode();

    //---- Rotation Part

    /**
     * @return the X coordinate of the rotation pivot point
     */
    float getPivotX();

    /**
     * @return the Y coordinate of the rotation pivot point
     */
    float getPivotY();

    /**
     * @return the Z coordinate of the rotation pivot point
     */
    float getPivotZ();

    /**
     * @return the X component of the rotation axis
     */
    float getRotationAxisX();

    /**
     * @return the Y component of the rotation axis
     */
    float getRotationAxisY();

    /**
     * @return the Z component of the rotation axis
     */
    float getRotationAxisZ();

    /**
     * @return the rotation angle in degrees
     */
    float getRotationAngle();

    /**
     * @return alpha value (0-1)
     */
    float getAlpha();

    /**
     * @return a value to multiply mesh coordinate by
     */
    float getScale4();

    /**
     * @return a count of vertices (indices) to draw
     */
    int getIndexCount();
}
