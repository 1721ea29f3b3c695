/*
 * Strategy for a touch event's pivot point and pointer distance.
 */
package app.touch;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * 複数ポインターの決定(ストラテジ)
 */
public interface TouchGeometry {

    PointF midpoint(MotionEvent ev);

    float distance(MotionEvent ev);
}
