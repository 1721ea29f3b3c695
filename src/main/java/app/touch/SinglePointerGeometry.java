/*
 * Handles one-finger events: the pivot is the event's first pointer position and the distance is
 * always zero.
 */
package app.touch;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * １ポインタの場合のストラテジ
 */
public class SinglePointerGeometry implements TouchGeometry{

    /** ただ一つの指の座標を参照するストラテジ */
    private static final SinglePointerGeometry instance = new SinglePointerGeometry();

    @Override
    public PointF midpoint(MotionEvent ev) {
        // ただ一つの点を返す
        float pivotX = ev.getX();
        float pivotY = ev.getY();
        return new PointF(pivotX, pivotY);
    }

    @Override
    public float distance(MotionEvent ev) {
        // 一つの指なのでゼロ
        return 0.f;
    }

    /**
     * The class holds no state, so this one eagerly created instance serves every caller.
     */
    public static SinglePointerGeometry getInstance() {
        return instance;
    }
}
