/*
 * Application subclass that stays reachable through a static getter and holds the state the
 * activities share. That state is a SQLite helper set from outside, one timer and one stopwatch
 * created with the app, and the content file chosen last. Activities read the current file through
 * it, and getMediaSource builds an ExoPlayer source from that file's path, so setCurrentVideoFile
 * must come first. cleanOff releases the helper and stops the timer.
 */
package in.gartatix.app;

import android.app.Application;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;

import in.gartatix.play.CCustomTimer;
import in.gartatix.play.StopWatch;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CSQLite;

import java.io.File;

/**
 * The application: holds what the activities share, the SQLite helper, the watermark timer, the
 * stopwatch and the file being played.
 */
public class GartatixAppController extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static GartatixAppController mInstance;

    /**
     * Null until setSqlite is called and again after cleanOff, so readers such as
     * VideoViewActivity check it before use.
     */
    private CSQLite mSqlite;
    private final CCustomTimer mTimer = new CCustomTimer();
    private final StopWatch mStopWatch = new StopWatch();
    private CContentFile mCurrentVideoFile;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static GartatixAppController getInstance() {
        return mInstance;
    }

    public CSQLite getSqlite() {
        return mSqlite;
    }

    public void setSqlite(CSQLite sqlite) {
        mSqlite = sqlite;
    }

    public CCustomTimer getTimer() {
        return mTimer;
    }

    public StopWatch getStopWatch() {
        return mStopWatch;
    }

    public CContentFile getCurrentVideoFile() {
        return mCurrentVideoFile;
    }

    public void setCurrentVideoFile(CContentFile file) {
        mCurrentVideoFile = file;
    }

    /**
     * Builds a new local-file progressive source on each call from the path of the file last given
     * to setCurrentVideoFile, which must not be null here.
     */
    public MediaSource getMediaSource() {
        return new ProgressiveMediaSource.Factory(new FileDataSourceFactory())
                .createMediaSource(Uri.fromFile(new File(mCurrentVideoFile.get_path())));
    }

    // Closes and forgets the SQLite helper, so the next initApp makes a new one, and stops the timer.
    public void cleanOff() {
        if (mSqlite != null) {
            mSqlite.close();
            mSqlite = null;
        }
        // The timer's stop also clears every tick listener, so a screen that wants ticks
        // afterwards has to register again.
        mTimer.stop();
    }
}
