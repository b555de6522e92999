/*
 * Checks what happens after a tap on a video: which player activity opens, and what it records.
 * startWithVideo writes one WPI file of the ABCDE package, reports a 120000 ms duration for it to
 * the metadata shadow, and starts MainActivity; tapVideo returns the intent from tapping that
 * file. Playback time is simulated by advancing the main looper's clock, and the statistics are
 * read back from MainActivity's static database by guid and package. The watermark test adds a
 * licence directly to mValidLicenses and counts the toasts.
 */
package in.gartatix.play;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.exoplayer2.Player;

import in.gartatix.app.GartatixAppController;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CWatchData;
import in.gartatix.vidlist.LicenseData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing a video from a tap in the list: the statistics and the watermark. */
public class PlaybackTest extends AppTestBase {
    /**
     * Set by startWithVideo, so tests can compare its path or delete it later.
     */
    File video;

    static Intent tapVideo(MainActivity a) {
        tap(a, 0, 0);
        return nextStarted(a);
    }

    // The list holds a two-minute video of the free package.
    MainActivity startWithVideo(String settings) throws Exception {
        video = storageFile("CONTENT/Physics/Waves.ABCDE.WPI", "video bytes");
        // CVideoSearcher turns these 120000 ms into 120 seconds.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
        return startMain(settings);
    }

    static void play(Duration d) {
        // Advances the paused main looper's clock by d, running every timer that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    static CWatchData row(CContentFile f) {
        return MainActivity.mSQlite.getWatchStatistics(f.get_videoGUID(), f.get_package());
    }

    @Test
    public void videoViewPlaysAndKeepsTheStatistics() throws Exception {
        Intent i = tapVideo(startWithVideo(null));
        CContentFile f = (CContentFile) i.getSerializableExtra(MainActivity.VIDEOFILEEXTRA);
        assertEquals(120, f.get_videoDuration());

        ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, i).setup();
        // The first toast reports the statistics stored before this viewing.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Viewed 0 times, 0 minutes watched."));
        ShadowVideoView v = shadowOf((VideoView) c.get().findViewById(R.id.vvMain));
        assertEquals(video.getPath(), v.getVideoPath());
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
        // The seek is not counted as watching; only the 20 played seconds go into watchTime.
        c.get().mVideoView.seekTo(45000);
        play(Duration.ofSeconds(20));
        c.pause().stop();

        CWatchData wd = row(f);
        assertEquals(1, wd.get_views());
        assertEquals(20, wd.get_watchTime());
        // After pause and stop, one view and 20 seconds are stored, with 35000 ms as the resume
        // position that the next activity starts from.
        assertEquals(35000, wd.get_lastPlayPos());

        c = Robolectric.buildActivity(VideoViewActivity.class, i).setup();
        assertEquals(35000, c.get().mVideoView.getCurrentPosition());
    }

    @Test
    public void exoPlayerPlaysWhenTheSettingsAllowIt() throws Exception {
        // AllowEXO true makes the tap start VideoViewActivity2 instead of VideoViewActivity.
        Intent i = tapVideo(startWithVideo("<AllowEXO>true</AllowEXO>"));
        assertEquals(VideoViewActivity2.class.getName(), i.getComponent().getClassName());
        // The file comes from the application controller rather than the intent extra.
        CContentFile f = GartatixAppController.getInstance().getCurrentVideoFile();

        ActivityController<VideoViewActivity2> c = Robolectric.buildActivity(VideoViewActivity2.class, i).setup();
        // One idle pass lets the player reach the ready state before any time is advanced.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.STATE_READY, c.get().mPlayer.getPlaybackState());
        play(Duration.ofSeconds(15));
        assertEquals(15, MainActivity.mStopWatch.getElapsedTimeSecs());
        c.pause().stop();
        assertEquals(15, row(f).get_watchTime());
        assertEquals(1, row(f).get_views());

        // With the file gone, the new player must report a playback error rather than play.
        video.delete();
        c = Robolectric.buildActivity(VideoViewActivity2.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(c.get().mPlayer.getPlaybackError());
    }

    @Test
    public void watermarkShowsTheTokenOnTicksUntilPaused() throws Exception {
        MainActivity a = startWithVideo("<AppType>false</AppType>");
        LicenseData ld = new LicenseData(); // behind the check: a licence that ReadFilesTask accepted
        ld.PackageID = "ABCDE";
        ld.PCIdentifier = "7801";
        ld.XKey = "4321";
        ld.PopupTextColor = "#FF0000";
        // The licence expires one day from now, so it is still valid during the test.
        ld.Expiry = new Date(System.currentTimeMillis() + 86400000L);
        ld.ShowPopup = true;
        ld.IsSystemTimerFast = true;
        a.mValidLicenses.add(ld);

        ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, tapVideo(a)).setup();
        // Drops the statistics toast shown at start, so that only watermark toasts are counted.
        ShadowToast.reset();
        play(Duration.ofSeconds(10));
        // With IsSystemTimerFast set, 10 seconds of play give exactly one watermark toast, showing
        // the token "78014321".
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("78014321", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        c.pause();
        // After pause, another 30 seconds add no toast.
        play(Duration.ofSeconds(30));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
