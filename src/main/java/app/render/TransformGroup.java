package app.render;

public abstract class TransformGroup extends DefaultTransform {

    /**
     * @return the children of this transform group
     */
    public abstract Transform[] getChildren();

    @Override
    public abstract int getIndexCount();

    /**
     * Redeclared abstract so a group must supply its own position.
     */
    @Override
    public abstract float getTranslateX();

    @Override
    public abstract float getTranslateY();
}
