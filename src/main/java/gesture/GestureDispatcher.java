/*
 * Turns raw touch events into listener calls. Events with exactly two pointers become
 * onRotateStart or onRotateMove calls, carrying the pointers' distance and midpoint. All other
 * events go through a platform GestureDetector whose callbacks (GestureHandler) add a timer-driven
 * long press and feed single-pointer scroll positions into a StrokeDetector. The StrokeDetector
 * reports back through the StrokeCallback methods here, which forward each report to the listener
 * under another name. The fields multiTouch, scrolling, longPressFired and longPressTimer carry
 * state across one touch sequence. onTouchEvent clears that state when it sees an up, a second
 * pointer down or a cancel.
 */
package gesture;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.touch.TouchGeometry;
import app.touch.TwoPointerGeometry;
import app.touch.SinglePointerGeometry;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GestureDispatcher implements StrokeDetector.StrokeCallback {

    /**
     * Position of the latest single-pointer down. onScroll measures movement from it to decide
     * whether the pending long press must be cancelled.
     */
    private PointF lastPoint;

    private GestureEventListener listener;
    private GestureDetector gestureDetector;

    private GestureDetector.OnGestureListener gestureListener;
    private StrokeDetector strokeDetector;

    Activity activity;
    Timer longPressTimer;
    /**
     * Set on the UI thread when the long-press task runs. While it is true, flings and taps are
     * suppressed and scrolls turn into onScrollMove calls. It is cleared only in onTouchEvent.
     */
    boolean longPressFired;

    /**
     * Set when a second pointer goes down. While it is set, the GestureDetector receives no
     * events.
     */
    private boolean multiTouch;
    /**
     * Becomes true on the first single-pointer scroll, which only resets the stroke detector.
     * Later scrolls add their points to the detector.
     */
    private boolean scrolling;

    View rootView;

    /**
     * Reused buffer for getLocationInWindow. Subtracting it from an event position gives a
     * position relative to the content view.
     */
    int[] location = new int[2];

    /**
     * Time in milliseconds of the last scroll that had two or more pointers. onFling drops flings
     * that come within 500 ms of it.
     */
    private long lastMultiTouchTime = 0;

    private TouchGeometry scaleHelper;

    public GestureDispatcher(Context context, GestureEventListener listener, boolean horizontal) {
        this.activity = (Activity) context;
        this.listener = listener;

        strokeDetector = new StrokeDetector(activity, this, horizontal);
        gestureListener = new GestureHandler();
        gestureDetector = new GestureDetector(context, gestureListener);
        // The platform long press is turned off. The 500 ms Timer started in onDown replaces it,
        // so a long press can also set longPressFired and report onPinchMove.
        gestureDetector.setIsLongpressEnabled(false);
        longPressTimer = null;
        longPressFired = false;
        scrolling = false;

        rootView = activity.findViewById(android.R.id.content);

        // use the multi-pointer geometry only where pointer actions are available
        try {
            // getField throws NoSuchFieldException when MotionEvent has no such constant, and that
            // case selects the single-pointer helper.
            Class.forName(MotionEvent.class.getName()).getField("ACTION_POINTER_1_DOWN");
            scaleHelper = TwoPointerGeometry.getInstance();
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            scaleHelper = SinglePointerGeometry.getInstance();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {

        boolean result = false;
        boolean fireFinish = false;
        boolean wasLongPressFired = false;

        // On up, second pointer down or cancel, any pending long press is cancelled and a fired
        // one is remembered for later. A stroke finish is owed only if a scroll was running and
        // the detector had already become active.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_CANCEL:
            if (longPressTimer != null) {
                longPressTimer.cancel();
                longPressTimer = null;
            }
            wasLongPressFired = longPressFired;
            if (scrolling) {
                scrolling = false;
                if (strokeDetector.isActive()) {
                    fireFinish = true;
                }
            }
        }

        boolean pinch = false;

        // Only exactly two pointers count. For example, a second finger going down gives
        // onRotateStart and sets multiTouch, and moves after that give onRotateMove. With three
        // pointers, no rotate call is made.
        if ((event.getPointerCount() == 2)
                && (((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
                        || ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE))) {
            float distance = scaleHelper.distance(event);
            PointF pos = scaleHelper.midpoint(event);
            pinch = true;
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                multiTouch = true;
                this.listener.onRotateStart(pos, distance);
            } else {
                this.listener.onRotateMove(pos, distance);
            }
        }

        // While multiTouch is set, the result is simply whether this event was handled as a pinch.
        if (!multiTouch) {
            result = this.gestureDetector.onTouchEvent(event);
        } else {
            result = pinch;
        }

        int pointerAction = event.getAction() & MotionEvent.ACTION_MASK;

        // multiTouch ends only on the final ACTION_UP, not on ACTION_POINTER_UP. So after one of
        // two fingers is lifted, the GestureDetector stays bypassed.
        if ((multiTouch) && (pointerAction == MotionEvent.ACTION_UP)) {
            multiTouch = false;
            this.listener.onGestureEnd();
            result = true;
        }

        if (fireFinish) {
            this.listener.onMultiTouchEnd();
            strokeDetector.reset();
        }

        // longPressFired is cleared only after the detector has handled this event. That way a
        // tap-up or fling on the lift that ends a long press is still suppressed, and
        // onGestureReset follows it.
        if (wasLongPressFired) {
            longPressFired = false;
            this.listener.onGestureReset();
        }

        return result;
    }

    /**
     * A detector reset reaches the listener as the end of a stroke.
     */
    @Override
    public void onDirectionReset(StrokeDetector.Direction direction) {
        this.listener.onStrokeFinish(direction);
    }

    @Override
    public void onStrokeBegan(StrokeDetector.Direction direction, PointF point) {
        this.listener.onStrokeBegin(direction, point);
    }

    @Override
    public void onStrokeAdvanced(StrokeDetector.Direction direction, PointF point) {
        this.listener.onStrokeUpdate(direction, point);
    }

    @Override
    public void onStrokeTurned(StrokeDetector.Direction direction, PointF point, float speed) {
        // speed is the distance in pixels from the previous point, not a rate over time.
        this.listener.onRotateTurn(direction, point, speed);
    }

    /**
     * True from the moment the detector recognises a curving stroke until it is reset.
     */
    public boolean isStrokeActive() {
        return strokeDetector.isActive();
    }

    /**
     * True from a second pointer going down until the last one is lifted.
     */
    public boolean isZooming() {
        return multiTouch;
    }

    /**
     * Extends OnGestureListener so that the detector callbacks can be passed on unchanged. The
     * extra methods carry the rotate, stroke and long-press-drag events.
     */
    public interface GestureEventListener extends GestureDetector.OnGestureListener {
        void onGestureReset();

        void onMultiTouchEnd();

        void onGestureEnd();

        void onScrollMove(float x, float y);

        void onPinchMove(float x, float y);

        void onRotateStart(PointF pos, float distance);

        void onRotateMove(PointF pos, float distance);

        void onRotateTurn(StrokeDetector.Direction direction, PointF pos, float speed);

        void onStrokeBegin(StrokeDetector.Direction direction, PointF point);

        void onStrokeUpdate(StrokeDetector.Direction direction, PointF point);

        void onStrokeFinish(StrokeDetector.Direction direction);
    }

    class GestureHandler implements GestureDetector.OnGestureListener {
        /**
         * Runs on the Timer's own thread. It clears longPressTimer there, then moves the
         * long-press work to the UI thread.
         */
        class LongPressTask extends TimerTask {
            final GestureHandler handler;
            final MotionEvent event;

            class LongPressRunnable implements Runnable {
                final LongPressTask task;

                @Override
                public void run() {
                    // The flag is set before the listener hears of the long press, so any later
                    // fling, tap or scroll already sees it.
                    longPressFired = true;
                    task.handler.onLongPress(task.event);
                }

                LongPressRunnable(LongPressTask task) {
                    this.task = task;
                }
            }

            LongPressTask(GestureHandler handler, MotionEvent event) {
                this.handler = handler;
                this.event = event;
            }

            @Override
            public void run() {
                longPressTimer = null;
                activity.runOnUiThread(new LongPressRunnable(this));
            }
        }

        private GestureHandler() {
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Only a single-pointer down starts the 500 ms long-press timer. A multi-pointer down
            // cancels any pending one.
            if (event.getPointerCount() == 1) {
                longPressTimer = new Timer();
                longPressTimer.schedule(new LongPressTask(this, event), 500);
                lastPoint = new PointF(event.getX(), event.getY());
            } else {
                if (longPressTimer != null) {
                    longPressTimer.cancel();
                    longPressTimer = null;
                }
            }

            return listener.onDown(event);
        }

        @Override
        public boolean onFling(MotionEvent firstEvent, MotionEvent lastEvent, float speedX, float speedY) {
            // A fling is dropped after a long press, within 500 ms of a multi-finger scroll, or
            // while a stroke is active.
            if (longPressFired)
                return false;
            // ignore flings shortly after a multi-finger scroll
            if (new Date().getTime() - lastMultiTouchTime > 500) {
                if (strokeDetector.isActive()) {
                    return false;
                } else {
                    return listener.onFling(firstEvent, lastEvent, speedX, speedY);
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            listener.onLongPress(event);
            // The long-press position is also reported through onPinchMove, relative to the
            // content view.
            rootView.getLocationInWindow(location);
            listener.onPinchMove(event.getX() - location[0], event.getY() - location[1]);
        }

        @Override
        public boolean onScroll(MotionEvent firstEvent, MotionEvent lastEvent, float deltaX, float deltaY) {
            if (lastEvent.getPointerCount() >= 2)
                lastMultiTouchTime = new Date().getTime();
            // After a long press, scrolls report only drag positions. They never reach
            // listener.onScroll or the stroke detector.
            if (longPressFired) {
                rootView.getLocationInWindow(location);
                listener.onScrollMove(lastEvent.getX() - location[0], lastEvent.getY() - location[1]);
            } else {
                // The squared distance must exceed 25, that is, more than 5 px. For example, a
                // move of (3,4) gives 25 and keeps the timer, while a move of (4,4) gives 32 and
                // cancels it.
                if (longPressTimer != null)
                    if (((lastPoint.x - lastEvent.getX()) * (lastPoint.x - lastEvent.getX())
                            + (lastPoint.y - lastEvent.getY()) * (lastPoint.y - lastEvent.getY())) > 25) {
                        longPressTimer.cancel();
                        longPressTimer = null;
                    }

                // If the listener consumes the scroll, stroke tracking skips this event.
                if (listener.onScroll(firstEvent, lastEvent, deltaX, deltaY)) {
                    return true;
                }

                // A scroll with several pointers stops stroke tracking and clears the detector.
                if (lastEvent.getPointerCount() >= 2) {
                    scrolling = false;
                    strokeDetector.reset();
                    return false;
                } else {
                    if (!scrolling) {
                        scrolling = true;
                        strokeDetector.reset();
                    } else {
                        PointF point = new PointF(lastEvent.getX(), lastEvent.getY());
                        strokeDetector.addPoint(point);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // A tap that ends a long press is not passed on.
            if (longPressFired)
                return false;
            return listener.onSingleTapUp(event);
        }

        @Override
        public void onShowPress(MotionEvent event) {
            listener.onShowPress(event);
        }
    }
}
