/*
 * Measures active time on the elapsed-realtime clock, which keeps counting through device sleep,
 * banking each running stretch on pause and adding the current stretch when read.
 */
package in.gartatix.play;

import android.os.SystemClock;

/**
 * Counts the time spent between start and stop, leaving out the paused stretches.
 */
public class StopWatch {
    private long mStartedAt, mAccumulated;
    private boolean mRunning;

    public void start() {
        // start throws away any banked time, while resume keeps it and does nothing if already
        // running.
        mAccumulated = 0;
        mStartedAt = SystemClock.elapsedRealtime();
        mRunning = true;
    }

    public void pause() {
        if (mRunning) {
            mAccumulated += SystemClock.elapsedRealtime() - mStartedAt;
            mRunning = false;
        }
    }

    public void resume() {
        if (!mRunning) {
            mStartedAt = SystemClock.elapsedRealtime();
            mRunning = true;
        }
    }

    public void stop() {
        pause();
    }

    public long getElapsedTimeSecs() {
        // Truncates to whole seconds: 2,999 ms in the current stretch plus 1,500 ms banked gives
        // 4.
        long ms = mAccumulated + (mRunning ? SystemClock.elapsedRealtime() - mStartedAt : 0);
        return ms / 1000;
    }
}
