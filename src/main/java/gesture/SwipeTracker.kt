/*
 * Keeps a sliding window of the five most recent touch points, each paired with the time it was
 * added, together with the axis it is meant to track.
 */
package gesture

import android.app.Activity
import android.graphics.PointF
import java.util.Date

class SwipeTracker(context: Activity, detectDirection: Axis) {
    enum class Axis {
        VERTICAL, HORIZONTAL
    }

    private val context: Activity
    private var direction:Axis

    private var points: ArrayList<PointF>

    private val maxPoints = 5


    private var threshold = 3

    /**
     * 各点を追加した時刻
     */
    private var timestamps: ArrayList<Date>



    fun addPoint(x: Float, y: Float)
    {
        points.add(PointF(x, y))
        timestamps.add(Date())

        // Points and timestamps are added and removed in pairs, so index i of each list describes
        // the same touch. When a sixth point arrives, the oldest is dropped.
        while( points.count() > maxPoints )
        {
            points.removeAt(0)
            timestamps.removeAt(0)
        }
    }

    fun clear()
    {
        points.clear()
        timestamps.clear()
    }

    init {
        points = ArrayList<PointF>()
        timestamps = ArrayList<Date>()
        direction = detectDirection
        this.context = context
    }
}
