/*
 * Recognises a circling stroke in a stream of touch points and reports which way it turns.
 * addPoint keeps the last three accepted points, holding points closer than three touch slops to
 * the last one as jitter. It takes the cross product of the two segments joining those points and
 * counts runs of same-sign turns. While inactive, at least four consecutive strong turns at
 * moderate speed, spanning enough of the configured axis, activate the detector. While active,
 * strong opposite turns reverse the direction, and sector changes of the centre-to-point angle
 * trigger resets. reset() clears the tracking state, and GestureDispatcher calls it whenever a
 * scroll starts or ends.
 */
package gesture;

import android.app.Activity;
import android.graphics.PointF;

import app.config.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class StrokeDetector {
    public enum Direction {
        FORWARD, BACKWARD,
    }

    private static class Vector2 {
        float x, y;

        Vector2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        float length() {
            return (float) Math.sqrt(x * x + y * y);
        }
    }

    private StrokeCallback callback;

    /**
     * The last three accepted points, with their times in timestamps at the same indices.
     */
    private List<PointF> points;
    private List<Long> timestamps;
    /**
     * Points rejected as too close since the last accepted one. Turn speed is measured from the
     * newest of them, and the list is emptied when a point is accepted.
     */
    private List<PointF> jitterPoints;

    private Direction direction;

    /**
     * Every threshold below is a multiple of this platform touch slop.
     */
    private int touchSlop;

    private int lastSector;
    private int sameSectorCount;

    /**
     * A signed run length: it grows while cross products stay above 6 slops, falls while they stay
     * below -6 slops, and returns to 0 in between or when the sign flips.
     */
    private int turnCount;

    private boolean active;

    private boolean horizontal;

    public interface StrokeCallback {
        void onStrokeBegan(Direction direction, PointF point);

        void onDirectionReset(Direction direction);

        void onStrokeAdvanced(Direction direction, PointF point);

        void onStrokeTurned(Direction direction, PointF point, float speed);
    }

    public StrokeDetector(Activity activity, StrokeCallback callback, boolean horizontal) {
        this.callback = callback;
        this.points = new ArrayList<PointF>(4);
        this.timestamps = new ArrayList<Long>(4);
        this.jitterPoints = new ArrayList<PointF>(50);
        this.horizontal = horizontal;

        touchSlop = ScreenUtils.getTouchSlop(activity);

    }

    // quadrant (1..4) of an angle in radians
    private int sectorOf(float angle) {
        // For example, an angle of pi gives floor(2)+1 = 3, and an angle in [0, pi/2) gives 1.
        return (int) (Math.floor(angle / (Math.PI / 2)) + 1);
    }

    private int angleSector(PointF p0, PointF p1) {
        float deltaX = p0.x - p1.x;
        float deltaY = p0.y - p1.y;
        // In screen coordinates, where y grows downward, the angle is 0 when p0 lies straight
        // above p1. It grows clockwise, so p0 directly to the right gives pi/2.
        float angle = (float) Math.atan2(deltaX, -deltaY);

        if (angle < 0)
            angle += Math.PI * 2;
        return sectorOf(angle);
    }

    public void addPoint(PointF newPoint) {
        if (points.size() >= 1) {
            // While active, every point, jitter included, reports a turn.
            if (active) {
                List<PointF> cache = points;
                if (jitterPoints.size() > 0) {
                    cache = jitterPoints;
                }

                PointF last = cache.get(cache.size() - 1);

                callback.onStrokeTurned(direction, newPoint,
                        new Vector2(newPoint.x - last.x, newPoint.y - last.y).length());
            }

            // points too close to the last accepted one are only kept as jitter
            PointF last = points.get(points.size() - 1);
            // For example, with a touch slop of 8, points within 24 px of the last accepted one
            // are jitter.
            if (new Vector2(newPoint.x - last.x, newPoint.y - last.y).length() < 3 * touchSlop) {
                jitterPoints.add(newPoint);
                return;
            }
            jitterPoints.clear();
        }
        points.add(newPoint);
        timestamps.add(System.currentTimeMillis());

        while (points.size() > 3) {
            points.remove(0);
            timestamps.remove(0);
        }

        if (points.size() < 3)
            return;

        PointF point0 = points.get(points.size() - 3);
        PointF point1 = points.get(points.size() - 2);

        Vector2 v01 = new Vector2(point1.x - point0.x, point1.y - point0.y);
        Vector2 v12 = new Vector2(newPoint.x - point1.x, newPoint.y - point1.y);
        // This is the z component of the cross product. Its sign gives the turn side, and its size
        // grows with the segment lengths and the sharpness of the turn.
        float ort = v01.x * v12.y - v01.y * v12.x;

        // perpendicular to the chord point0 -> newPoint, scaled to 30 touch slops
        Vector2 ort1 = new Vector2(newPoint.y - point0.y, -(newPoint.x - point0.x));
        float scale = (float) (touchSlop * 10 * 3 / Math.sqrt(ort1.x * ort1.x + ort1.y * ort1.y));
        ort1.x *= scale;
        ort1.y *= scale;

        // Two candidates, 30 slops from point1 on either side of the chord's perpendicular. p2
        // becomes the one on the side the path turns toward, which stands in for the circle's
        // centre.
        PointF ort1point0 = new PointF(ort1.x + point1.x, ort1.y + point1.y);
        PointF ort1point1 = new PointF(-ort1.x + point1.x, -ort1.y + point1.y);

        PointF p2 = ort1point1;

        Vector2 ort1v0 = new Vector2(ort1point0.x - point0.x, ort1point0.y - point0.y);
        float ort0 = v01.x * ort1v0.y - v01.y * ort1v0.x;

        if (ort0 * ort > 0)
            p2 = ort1point0;

        if (ort > 6 * touchSlop) {
            if (turnCount < 0)
                turnCount = 0;
            turnCount++;
        } else if (ort < -6 * touchSlop) {
            if (turnCount > 0)
                turnCount = 0;
            turnCount--;
        } else {
            turnCount = 0;
        }

        if (active) {
            // a sharp or repeated turn against the current direction reverses it
            if (((direction == Direction.FORWARD) && ((ort < -(50 * touchSlop)) || (turnCount < -3)))
                    || ((direction == Direction.BACKWARD) && ((ort > 50 * touchSlop) || (turnCount > 3)))) {
                // On reversal, sector tracking restarts from the new centre.
                turnCount = 0;
                direction = (direction == Direction.FORWARD) ? Direction.BACKWARD : Direction.FORWARD;

                lastSector = angleSector(newPoint, p2);
                sameSectorCount = 0;
                callback.onStrokeBegan(direction, p2);
            } else if ((direction == Direction.FORWARD) && (ort >= 0)
                    || (direction == Direction.BACKWARD) && (ort <= 0)) {
                // Sectors are measured from the centre to the newest point. Going FORWARD, a
                // change of 0, -1 or 3 (a wrap from 1 to 4) is tolerated. The second counted
                // change, and every one after it until reset or reversal, reports a reset and
                // clears the points.
                int sector = angleSector(newPoint, p2);

                int diffSector = sector - lastSector;

                if (((direction == Direction.FORWARD) && diffSector != 0 && diffSector != -1 && diffSector != 3)
                        || ((direction == Direction.BACKWARD) && diffSector != 0 && diffSector != 1 && diffSector != -3)) {
                    lastSector = sector;
                    if (sameSectorCount++ > 0) {
                        callback.onDirectionReset(direction);
                        points.clear();
                        timestamps.clear();
                    }
                }
                return;
            }
        } else {
            // Speed is in px/s over the three points. For example, 300 px in 0.5 s is 600 px/s,
            // and with a slop of 8 the limit is 1600 px/s.
            double dist = v01.length() + v12.length();
            double time = (timestamps.get(2) - timestamps.get(0)) / 1000.0;
            double v = dist / time;

            // The widest gap between any two of the three points along each axis. Only the axis
            // chosen by horizontal is tested.
            double radiusX = Math.max(
                    Math.max(Math.abs(newPoint.x - point0.x), Math.abs(newPoint.x - point1.x)),
                    Math.abs(point1.x - point0.x));
            double radiusY = Math.max(
                    Math.max(Math.abs(newPoint.y - point0.y), Math.abs(newPoint.y - point1.y)),
                    Math.abs(point1.y - point0.y));

            if (v < 10 * (20 * touchSlop) && (turnCount > 3 || turnCount < -3)
                    && ((horizontal && radiusX > 5 * touchSlop)
                            || (!horizontal && radiusY > 5 * touchSlop))) {

                turnCount = 0;
                direction = (ort > 0) ? Direction.FORWARD : Direction.BACKWARD;

                lastSector = angleSector(newPoint, p2);

                active = true;

                // Activation is reported as an advance, with the direction taken from the
                // triggering turn's sign.
                callback.onStrokeAdvanced(direction, p2);
            }
        }
    }

    /**
     * direction and lastSector are left as they are. Activation assigns them again.
     */
    public void reset() {
        points.clear();
        timestamps.clear();
        jitterPoints.clear();
        turnCount = 0;
        active = false;
        sameSectorCount = 0;
    }

    public boolean isActive() {
        return active;
    }
}
