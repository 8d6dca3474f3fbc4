package in.gartatix.play;

import android.os.Handler;
import android.os.Looper;

/**
 * The app's clock for notices: counts one tick a second on the main thread while it runs.
 */
public class CCustomTimer {

    private static final long TICK_MILLIS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mTicks = 0;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTicks++;
            mHandler.postDelayed(this, TICK_MILLIS);
        }
    };

    public void start() {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MILLIS);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }

    public long getTicks() {
        return mTicks;
    }
}
