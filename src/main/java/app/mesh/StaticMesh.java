/*
 * A shape that always reports itself as not animated.
 */
package app.mesh;

public class StaticMesh extends BaseShape {
    public StaticMesh(ShapeConfig cfg) {
        super(cfg);
    }

    @Override
    public boolean isAnimated() {
        return false;
    }
}
