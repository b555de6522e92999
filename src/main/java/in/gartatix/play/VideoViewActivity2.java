/*
 * Plays the app controller's current video with ExoPlayer and records where the viewer stopped and
 * how long they watched. The player is built in onStart above API 23 or in onResume otherwise, and
 * released in the matching onStop or onPause; releasing first copies the live position into
 * startAutoPlay, startWindow and startPosition. The saved-state bundle and onStop's database write
 * both read these fields. Playing and pausing drive the controller's stopwatch, and each timer
 * tick shows a watermark toast at a random spot unless the activity is paused.
 */
package in.gartatix.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;

import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CWatchData;

import java.util.Locale;
import java.util.Random;

public class VideoViewActivity2 extends Activity implements Player.EventListener,
        PlaybackPreparer, CCustomTimer.TickListener {
    private static final String VIDEOPLAYING = "vidplaying";
    private static final String KEY_WINDOW = "keywin";
    private static final String VIDEOPOS = "vidpos";
    private static final String TAG = "VideoViewActivity2-h";

    PlayerView mPlayerView;
    SimpleExoPlayer mPlayer;
    GartatixAppController mHac;
    CContentFile mVideoFile;
    boolean startAutoPlay, mPausePopup;
    int startWindow;
    long startPosition;
    Toast mToast;
    Random mRandom = new Random();
    Handler mHandler = new Handler();
    int mPixelWidth = 240, mPixelHeight = 240;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHac = GartatixAppController.getInstance();
        mVideoFile = mHac.getCurrentVideoFile();
        // Every later method dereferences these without checks, so the activity closes at once if
        // any is missing.
        if (mVideoFile == null || mHac.getSqlite() == null || mHac.getStopWatch() == null
                || mHac.getTimer() == null) {
            Log.d(TAG, "premature finish...");
            finish();
            return;
        }

        setContentView(R.layout.activity_videoview2);

        mPlayerView = findViewById(R.id.vvMain2);
        mPlayerView.requestFocus();

        // A fresh launch resumes from the database's last play position. A recreated activity
        // restores the values saved in onSaveInstanceState instead.
        if (null == savedInstanceState) {

            CWatchData wd = mHac.getSqlite().getWatchData(mVideoFile.get_videoGUID(),
                    mVideoFile.get_package(),
                    mVideoFile.get_videoName(),
                    mVideoFile.get_videoDuration());
            // On this path startWindow keeps its default 0, not C.INDEX_UNSET, so initializePlayer
            // seeks window 0 to this position.
            startPosition = wd.get_lastPlayPos();
            String s = infoText(mVideoFile, wd);

            if (mVideoFile.is_showInterstitial()) {
                // Passes 1 when the file's fast-timer flag is set, otherwise 2; it is only set for
                // files that show interstitials.
                mHac.getTimer().set_divideByCounter(mVideoFile.is_isSystemTimerFast() ? 1 : 2);
            }

            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            startAutoPlay = true;
        } else {
            startPosition = savedInstanceState.getLong(VIDEOPOS, 0);
            startWindow = savedInstanceState.getInt(KEY_WINDOW, 0);
            startAutoPlay = savedInstanceState.getBoolean(VIDEOPLAYING, true);
        }

        mToast = watermarkToast(this, mVideoFile);
    }

    // The info toast of a video: its views and minutes watched, and the expiry and balance lines.
    static String infoText(CContentFile videoFile, CWatchData wd) {
        // Watch time is in seconds and is rounded to minutes, e.g. 150 s gives 2.5, shown as 3.
        // With a 3600 s quota and 900 s watched, the balance line reads 45 of 60.
        return String.format(Locale.ENGLISH, "%s%n%nViewed %d times, %d minutes watched.%s%s",
                videoFile.get_videoName(),
                wd.get_views(),
                Math.round(wd.get_watchTime() / (float) 60),
                videoFile.is_showExpiry() ?
                        String.format(Locale.ENGLISH, "%n%nPackage expires in %d days", videoFile.get_packageExpiry()) : "",
                videoFile.get_watchTimeQuotaSeconds() > 0 ?
                        String.format(Locale.ENGLISH, "%n%nBalance watch miniutes %d of %d allowed.",
                                Math.round((videoFile.get_watchTimeQuotaSeconds() - wd.get_watchTime()) / 60.0f),
                                Math.round(videoFile.get_watchTimeQuotaSeconds() / 60.0f)) :
                        "");
    }

    /**
     * The text is the token id alone when the popup text is null or empty, else "text(tokenID)".
     * It is built once in onCreate and the same toast is reused on every tick.
     */
    static Toast watermarkToast(Context context, CContentFile videoFile) {
        Toast toast = new Toast(context);
        TextView tv = new TextView(context);
        tv.setTextColor(videoFile.get_popUpColor());

        String s = videoFile.get_popupText();
        CharSequence cs = (s == null || s.isEmpty()) ? videoFile.get_tokenID() :
                String.format("%s(%s)", s, videoFile.get_tokenID());
        tv.setText(cs);

        toast.setView(tv);
        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pulls the live position first, so a rotation resumes where playback was.
        updateStartPosition();
        outState.putBoolean(VIDEOPLAYING, startAutoPlay);
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(VIDEOPOS, startPosition);
        Log.d(TAG, "startPositionUpdate " + startPosition);
        super.onSaveInstanceState(outState);
    }

    // Listeners.
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Ending playback closes the activity. In the ready state the stopwatch runs only while
        // play is requested, so paused time is not counted.
        if (playbackState == Player.STATE_ENDED) {
            finish();
        }

        if (playbackState == Player.STATE_READY) {
            if (playWhenReady) {
                mHac.getStopWatch().resume();
                Log.d(TAG, "playing");
            } else {
                mHac.getStopWatch().pause();
                Log.d(TAG, "paused");
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (mPlayer.getPlaybackError() != null) {
            updateStartPosition();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Log.d(TAG, e.getMessage());
    }

    // Playback preparer callback.
    @Override
    public void preparePlayback() {
        initializePlayer();
    }

    private void initializePlayer() {
        // The player is built once until released, but seek and prepare run on every call,
        // including a retry from the PlayerView, which calls preparePlayback.
        if (mPlayer == null) {
            mPlayer = ExoPlayerFactory.newSimpleInstance(this);
            mPlayer.addListener(this);
            mPlayer.setPlayWhenReady(startAutoPlay);

            SurfaceView s = (SurfaceView) mPlayerView.getVideoSurfaceView();
            // A secure surface keeps the video out of screenshots and off non-secure displays.
            if (s != null) s.setSecure(true);
            mPlayerView.setPlayer(mPlayer);
            mPlayerView.setPlaybackPreparer(this);
            mPlayerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);

            Toast.makeText(this, mVideoFile.get_videoName(), Toast.LENGTH_LONG).show();

            Configuration config = getResources().getConfiguration();
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // Converts dp to pixels with integer math, e.g. 360 dp at 480 dpi gives 360 * 480 /
            // 160 = 1080 px.
            mPixelWidth = config.screenWidthDp * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            mPixelHeight = config.screenHeightDp * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        }

        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            mPlayer.seekTo(startWindow, startPosition);
        }
        // With a known window the seek above sets the start, so resetPosition is false. Without
        // one the player starts from its default position.
        mPlayer.prepare(mHac.getMediaSource(), !haveStartPosition, false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent drops the old player and position, so the next initializePlayer starts
        // fresh.
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above Android M the player lives from onStart to onStop; on older versions it lives from
        // onResume to onPause. onResume also builds it if it is still null.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
            if (mPlayerView != null) {
                mPlayerView.onResume();
            }
        }

        // The listener is registered under TAG, and onStop removes it by the same tag.
        mHac.getTimer().setTickListener(this, TAG);
        mHac.getStopWatch().start();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= Build.VERSION_CODES.M || mPlayer == null) {
            initializePlayer();
            if (mPlayerView != null) {
                mPlayerView.onResume();
            }
        }

        mPausePopup = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            if (mPlayerView != null) {
                mPlayerView.onPause();
            }
            releasePlayer();
        }
        // While this flag is set, onTick shows no watermark.
        mPausePopup = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            if (mPlayerView != null) {
                mPlayerView.onPause();
            }
            releasePlayer();
        }

        mHac.getTimer().removeTickListener(TAG);
        // This runs after releasePlayer, so startPosition holds the final position when it is
        // saved.
        saveWatchStatistics(mHac, mVideoFile, startPosition);

        Log.d(TAG, "Activity Stopped!");
    }

    static void saveWatchStatistics(GartatixAppController hac, CContentFile videoFile, long startPosition) {
        // Positions of 30 s or less are not saved. Others are stored 10 s earlier, e.g. 95000 ms
        // is saved as 85000.
        if (startPosition > 30000) {
            hac.getSqlite().savePlayPos((int) (startPosition - 10000), videoFile.get_videoGUID());
        }

        hac.getStopWatch().stop();
        // Elapsed seconds come from MainActivity.mStopWatch and are capped at the video's
        // duration, e.g. 700 s on a 600 s video saves 600.
        hac.getSqlite().savePlaySeconds(Math.min((int) (MainActivity.mStopWatch.getElapsedTimeSecs()), videoFile.get_videoDuration()),
                videoFile.get_videoGUID(), videoFile.get_package());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Rotation swaps the screen dimensions, so the watermark bounds are recomputed from the
        // new configuration.
        mPixelWidth = newConfig.screenWidthDp * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        mPixelHeight = newConfig.screenHeightDp * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            updateStartPosition();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void updateStartPosition() {
        if (mPlayer != null) {
            // Autoplay is kept only if the player was ready and set to play. The position is
            // clamped so it is never negative.
            startAutoPlay = mPlayer.getPlaybackState() == Player.STATE_READY
                    && mPlayer.getPlayWhenReady();
            startWindow = mPlayer.getCurrentWindowIndex();
            startPosition = Math.max(0, mPlayer.getContentPosition());
        }
    }

    private void clearStartPosition() {
        // C.INDEX_UNSET makes initializePlayer skip the seek and let prepare reset the position.
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }


    @Override
    public void onTick() {
        if (mPausePopup) return;

        // The Handler is created with the activity, so the toast is shown on that thread whichever
        // thread delivers the tick.
        mHandler.post(() -> showWatermark(mToast, mRandom, mPixelWidth, mPixelHeight));
    }

    // Shows the watermark toast at a random position on screen.
    static void showWatermark(Toast toast, Random random, int pixelWidth, int pixelHeight) {
        // The offsets stay 40 px from each edge, e.g. a width of 1080 gives nextInt(1000) + 40,
        // which is 40–1039. Each dimension must exceed 80, or nextInt throws.
        toast.setGravity(Gravity.START | Gravity.TOP,
                random.nextInt(pixelWidth - 80) + 40,
                random.nextInt(pixelHeight - 80) + 40);
        toast.show();
    }
}
