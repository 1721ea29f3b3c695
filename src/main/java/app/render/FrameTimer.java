/*
 * Estimates frame time from SystemClock uptime. The first measureFrame call only stores a
 * reference time. Each later call counts a frame; frames 1 to 3 are ignored, and frames 4 to 8
 * each add now minus the reference time to a sum. At frame 8, averageFrame is set once from that
 * sum. onStop moves the reference time to the last measured frame.
 */
package app.render;

import android.os.SystemClock;
import android.view.View;

public abstract class FrameTimer {

    private static float FRAME_MS = 1000f / 60f;
    private static int SKIP_FRAMES = 3;
    private static int SAMPLE_FRAMES = 5;

    public static long NO_TIME = -1L;

    private long frameCount = 0;
    private float accumulatedTime = 0;

    protected float averageFrame = 0;
    protected long previousFrameTime = NO_TIME;
    protected long lastFrameTime;

    public abstract String getLabel();

    public void measureFrame(View viewer) {
        long now = SystemClock.uptimeMillis();

        this.lastFrameTime = now;
        if (this.previousFrameTime == NO_TIME) {
            this.previousFrameTime = now;
        } else if (this.frameCount < SKIP_FRAMES + SAMPLE_FRAMES) {
            this.frameCount++;
            if (this.frameCount > SKIP_FRAMES) {
                this.accumulatedTime += now - this.previousFrameTime;
            }
            if (this.frameCount == SKIP_FRAMES + SAMPLE_FRAMES) {
                // Example: a sum of 100 ms gives 100 / 5 = 20 ms, while a sum of 50 ms gives 10
                // ms, which is raised to the 60 fps floor of about 16.67 ms.
                this.averageFrame = this.accumulatedTime / SAMPLE_FRAMES;
                if (this.averageFrame < FRAME_MS) {
                    this.averageFrame = FRAME_MS;
                }
            }
        }
    }

    public void onStop(View viewer) {
        this.previousFrameTime = this.lastFrameTime;
    }
}
