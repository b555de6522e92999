/*
 * Plays one content file from the intent with VideoView, starting at the play position stored for
 * it in the shared SQLite helper. onStart loads the file, seeks, registers on the shared timer and
 * restarts the shared stopwatch, and onResume and onPause play or pause the video and the
 * stopwatch together. onStop keeps the position, releases the player and passes the position to
 * VideoViewActivity2.saveWatchStatistics. Timer ticks post a watermark toast unless paused, and
 * playing to the end finishes the activity.
 */
package in.gartatix.play;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;
import android.widget.VideoView;

import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CWatchData;

import java.util.Random;

/**
 * Plays the video of the VIDEOFILEEXTRA extra with the framework's VideoView. Like
 * VideoViewActivity2 it tracks watched seconds with the shared stopwatch, shows the token
 * watermark on each timer tick and saves the position and watch time on stop.
 */
public class VideoViewActivity extends Activity implements MediaPlayer.OnCompletionListener,
        CCustomTimer.TickListener {
    private static final String TAG = "VideoViewActivity-h";

    VideoView mVideoView;
    GartatixAppController mHac;
    CContentFile mVideoFile;
    int startPosition;
    boolean mPausePopup;
    Toast mToast;
    Random mRandom = new Random();
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHac = GartatixAppController.getInstance();
        mVideoFile = (CContentFile) getIntent().getSerializableExtra(MainActivity.VIDEOFILEEXTRA);
        // Without the file or the helper there is nothing to play or record, so the activity ends
        // before any view is set; the lifecycle methods below rely on both being present.
        if (mVideoFile == null || mHac.getSqlite() == null) {
            Log.d(TAG, "premature finish...");
            finish();
            return;
        }

        setContentView(R.layout.activity_videoview);
        mVideoView = findViewById(R.id.vvMain);
        mVideoView.setOnCompletionListener(this);

        // Creates the row with zero counts the first time this guid and package are played, so a
        // new video starts at position 0.
        CWatchData wd = mHac.getSqlite().getWatchData(mVideoFile.get_videoGUID(),
                mVideoFile.get_package(),
                mVideoFile.get_videoName(),
                mVideoFile.get_videoDuration());
        startPosition = wd.get_lastPlayPos();

        if (mVideoFile.is_showInterstitial()) {
            // Fast files tell listeners on every 10 s tick, others on every second tick (20 s);
            // without the interstitial flag the shared timer keeps whatever divisor it already
            // had.
            mHac.getTimer().set_divideByCounter(mVideoFile.is_isSystemTimerFast() ? 1 : 2);
        }
        Toast.makeText(this, VideoViewActivity2.infoText(mVideoFile, wd), Toast.LENGTH_LONG).show();
        mToast = VideoViewActivity2.watermarkToast(this, mVideoFile);
    }

    @Override
    public void onStart() {
        super.onStart();
        mVideoView.setVideoPath(mVideoFile.get_path());
        // startPosition is the stored position on the first start and the one kept by onStop
        // afterwards, so returning to the activity resumes where playback stopped.
        mVideoView.seekTo(startPosition);

        mHac.getTimer().setTickListener(this, TAG);
        // start clears the stopwatch, so each start counts a fresh viewing; the resume in onResume
        // then finds it already running and does nothing.
        mHac.getStopWatch().start();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVideoView.start();
        mHac.getStopWatch().resume();
        mPausePopup = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideoView.pause();
        mHac.getStopWatch().pause();
        // While paused, onTick shows no watermark.
        mPausePopup = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read before stopPlayback, which releases the player.
        startPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();

        mHac.getTimer().removeTickListener(TAG);
        VideoViewActivity2.saveWatchStatistics(mHac, mVideoFile, startPosition);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public void onTick() {
        // Ticks arriving while paused are dropped.
        if (mPausePopup) return;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The screen size is read at tick time, and the watermark is posted to the activity's own
        // handler instead of being shown inside the tick.
        mHandler.post(() -> VideoViewActivity2.showWatermark(mToast, mRandom, dm.widthPixels, dm.heightPixels));
    }
}
