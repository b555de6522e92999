/*
 * Runs one self-reposting runnable on the main looper while any listener is registered, counting
 * 10 second ticks and calling every listener on ticks that the divisor divides. Listeners are kept
 * by tag, and stop drops them all and cancels the pending tick.
 */
package in.gartatix.play;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ticks every 10 seconds on the main looper while it has a listener. Listeners are told on every
 * n-th tick, n being set by set_divideByCounter; n = 0 tells nobody.
 */
public class CCustomTimer {
    public interface TickListener {
        void onTick();
    }

    private static final long BASE_TICK_MS = 10000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by tag, so registering a tag again replaces its listener; calls follow the order tags
     * were first added.
     */
    private final Map<String, TickListener> mListeners = new LinkedHashMap<>();
    private int mDivideByCounter, mTicks;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The count is never reset: with n = 2 listeners hear on ticks 2, 4, 6, every 20 s,
            // and a count left over from earlier can make the first call after re-registering come
            // one base tick later.
            mTicks++;
            if (mDivideByCounter > 0 && mTicks % mDivideByCounter == 0) {
                // Iterates a copy so a listener may add or remove tags from inside onTick.
                for (TickListener l : new ArrayList<>(mListeners.values()))
                    l.onTick();
            }
            mHandler.postDelayed(this, BASE_TICK_MS);
        }
    };

    public void setTickListener(TickListener listener, String tag) {
        // Posts only when the first listener arrives, so one tick chain runs however many tags are
        // added.
        if (mListeners.isEmpty())
            mHandler.postDelayed(mTick, BASE_TICK_MS);
        mListeners.put(tag, listener);
    }

    public void removeTickListener(String tag) {
        mListeners.remove(tag);
        if (mListeners.isEmpty())
            mHandler.removeCallbacks(mTick);
    }

    public void set_divideByCounter(int n) {
        mDivideByCounter = n;
    }

    public void stop() {
        mListeners.clear();
        mHandler.removeCallbacks(mTick);
    }
}
