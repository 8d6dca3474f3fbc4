/*
 * Adds up play time over start and stop pairs using elapsedRealtime, which keeps counting in deep
 * sleep and ignores wall-clock changes. mStartedAt is -1 while the watch is stopped.
 */
package in.gartatix.play;

import android.os.SystemClock;

/**
 * Times the seconds a video really plays: it runs only between start and stop.
 */
public class StopWatch {

    private long mStartedAt = -1;
    private long mElapsedMillis = 0;

    public void start() {
        // A second start while running keeps the first start time, so the running span is not
        // lost.
        if (mStartedAt < 0) {
            mStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public void stop() {
        if (mStartedAt >= 0) {
            mElapsedMillis += SystemClock.elapsedRealtime() - mStartedAt;
            mStartedAt = -1;
        }
    }

    public void reset() {
        mElapsedMillis = 0;
        // A reset while running restarts the span from now, so time already run is dropped.
        if (mStartedAt >= 0) {
            mStartedAt = SystemClock.elapsedRealtime();
        }
    }

    public int getElapsedSeconds() {
        long running = mStartedAt < 0 ? 0 : SystemClock.elapsedRealtime() - mStartedAt;
        // Stored time plus any running span, cut to whole seconds: 2999 ms gives 2.
        return (int) ((mElapsedMillis + running) / 1000);
    }
}
