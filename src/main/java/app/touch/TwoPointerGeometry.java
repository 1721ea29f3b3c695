/*
 * Handles two-finger events: the pivot is the midpoint of pointers 0 and 1 and the distance is how
 * far apart they are, so the event must carry at least two pointers.
 */
package app.touch;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * 2ポインターの場合のストラテジ
 */
public class TwoPointerGeometry implements TouchGeometry {

    /** はじめの2つの指の中点を参照するストラテジ */
    private static final TwoPointerGeometry instance = new TwoPointerGeometry();

    @Override
    public PointF midpoint(MotionEvent ev) {
        // 2点間の中点を計算.
        float pivotX = ev.getX(0) + ev.getX(1);
        pivotX = pivotX/2.0f;
        float pivotY = ev.getY(0) + ev.getY(1);
        pivotY = pivotY/2.0f;
        return new PointF(pivotX, pivotY);
    }

    @Override
    public float distance(MotionEvent ev) {
        // 2点間の距離を計算
        float lX = ev.getX(0) - ev.getX(1);
        float lY = ev.getY(0) - ev.getY(1);
        // Pointers at (0,0) and (3,4) give sqrt(9+16) = 5.
        float d = (float) Math.sqrt(lX*lX + lY*lY);
        return d;
    }

    public static TwoPointerGeometry getInstance() {
        return instance;
    }

}
