// Stand-in for ExoPlayer 2.10, which no registry here serves: only the members that this app calls,
// spelt as the library spells them, so that the library can replace it.
// It decodes nothing: prepare opens the source's file, a readable file goes READY and an
// unreadable one reports onPlayerError; the position runs on SystemClock while ready and playing.
// Listeners are told on the main looper, as the library tells them on the application's looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> mListeners = new CopyOnWriteArrayList<>();
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mPositionMs, mRunningSince;
    private ExoPlaybackException mError;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        mListeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPositionMs = getContentPosition();
        mRunningSince = SystemClock.elapsedRealtime();
        mPlayWhenReady = playWhenReady;
        if (mState == STATE_READY)
            notifyState();
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public int getPlaybackState() {
        return mState;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getContentPosition() {
        boolean running = mState == STATE_READY && mPlayWhenReady;
        return mPositionMs + (running ? SystemClock.elapsedRealtime() - mRunningSince : 0);
    }

    public void seekTo(int windowIndex, long positionMs) {
        mPositionMs = Math.max(0, positionMs);
        mRunningSince = SystemClock.elapsedRealtime();
    }

    public ExoPlaybackException getPlaybackError() {
        return mError;
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition)
            mPositionMs = 0;
        try (FileInputStream in = new FileInputStream(((ProgressiveMediaSource) mediaSource).uri.getPath())) {
            mError = null;
            mState = STATE_READY;
            mRunningSince = SystemClock.elapsedRealtime();
            notifyState();
        } catch (IOException e) {
            mError = new ExoPlaybackException(e);
            mState = STATE_IDLE;
            mHandler.post(() -> {
                for (Player.EventListener l : mListeners)
                    l.onPlayerError(mError);
            });
        }
    }

    public void release() {
        mPositionMs = getContentPosition();
        mState = STATE_IDLE;
        mListeners.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void notifyState() {
        boolean playWhenReady = mPlayWhenReady;
        int state = mState;
        mHandler.post(() -> {
            for (Player.EventListener l : mListeners)
                l.onPlayerStateChanged(playWhenReady, state);
        });
    }
}
