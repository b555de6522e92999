// Stand-in for ExoPlayer 2.10, which no registry here serves: only the members that this app calls,
// spelt as the library spells them, so that the library can replace it.
// A FrameLayout holding the SurfaceView that the video would be drawn on.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    private final SurfaceView mSurfaceView;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getVideoSurfaceView() {
        return mSurfaceView;
    }

    // The stand-in draws no video and has no controls: it has no use for the player or the
    // preparer, and shows no buffering indicator.
    public void setPlayer(Player player) {
    }

    public void setPlaybackPreparer(PlaybackPreparer preparer) {
    }

    public void setShowBuffering(int showBuffering) {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
