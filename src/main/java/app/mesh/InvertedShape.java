/*
 * Base rectangle shape flagged as inverted, with blend falling linearly from 1 at progress 0 to 0
 * at progress 1.
 */
package app.mesh;

public class InvertedShape extends BaseShape {

    public InvertedShape(ShapeConfig config) {
        super(config);
    }

    @Override
    public float getBlend(float progress) {
        return 1 - progress;
    }

    @Override
    public boolean isInverted() {
        return true;
    }
}
