/*
 * Base class that each test extends. Before every test it resets MainActivity's static settings,
 * starts a PublisherServer on a free port with a fresh temporary data directory, and points the
 * JVM http proxy at it; after every test it closes the server and removes the proxy. The helpers
 * write files to emulated storage, build and start MainActivity with optional settings, and wait
 * by idling the main looper. They also read which screen the ViewFlipper shows, and tap or click
 * views the way a user would.
 */
package in.gartatix.play;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import stubs.PublisherServer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would: an ANDROID_ID, READ_EXTERNAL_STORAGE granted, and the
 * publisher's servers (the stand-in in stubs/) reached through the JVM's http proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String ANDROID_ID = "abcd1234"; // PC code 7801
    File serverData;
    PublisherServer server;

    @Before
    public void setUpPhone() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // These statics outlive any single activity and are shared by all tests in the JVM, so
        // each test restores them before MainActivity reads them.
        MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED = null;
        MainActivity.showSubfoldersTip = false;
        MainActivity.HOVENCLIENTID = "YOUR_CLIENT_ID";
        MainActivity.CLIENTVIDEOFOLDER = "CONTENT";
        MainActivity.VIDEXTENSION = "WPI";

        serverData = Files.createTempDirectory("publisher").toFile();
        // Port 0 lets the system pick a free port; getPort then reports the one that was chosen.
        server = new PublisherServer(0, serverData);
        // HTTP connections that honour the JVM proxy properties are sent to the local server,
        // whatever host their URL names.
        useProxy(server.getPort());
    }

    @After
    public void stopServer() throws IOException {
        server.close();
        // Cleared so that a later test which sets up no server does not reach this one's closed
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    // Points the app at a port where nothing listens: the service is unreachable.
    static void serviceUnreachable() throws IOException {
        // The socket binds a free port and closes when the try block ends, so nothing listens
        // there afterwards and connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            useProxy(s.getLocalPort());
        }
    }

    static File storageFile(String path, String content) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        // ISO-8859-1 writes one byte per character below 256; mkdirs creates any missing parent
        // folders first.
        Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    // The settings file as the server keeps it: base64 with its first and last ten characters swapped.
    static String settings(String xml) {
        String b64 = Base64.encodeToString(("<Settings>" + xml + "</Settings>").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The result is the last ten characters, then the middle, then the first ten. The wrapper
        // alone is 21 bytes, which encodes to 28 characters, so the string always has at least the
        // 20 characters this needs.
        return b64.substring(b64.length() - 10) + b64.substring(10, b64.length() - 10) + b64.substring(0, 10);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of about 10 ms each, roughly 20 seconds. Each round idles the main
        // looper so that results posted by background work are delivered before the check.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The screen turns while the first activity's background tasks (its start's, and what act starts)
     * wait for a thread, and the collector takes that activity. Returns the new one once all ran.
     */
    static MainActivity turnedWhileTasksWait(String settingsXml, Consumer<MainActivity> act) throws InterruptedException {
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTasks are queued here instead of being run, so the first activity's tasks are still
        // pending when it is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        WeakReference<MainActivity> first = startedAndClosed(settingsXml, act);
        MainActivity a = built(settingsXml).setup().get();
        // The first activity is destroyed and only weakly referenced. Repeated GC should clear it
        // unless a queued task keeps it reachable, and the assertNull fails if one does.
        for (int i = 0; i < 100 && first.get() != null; i++)
            System.gc();
        assertNull(first.get());
        // Run tasks inline again, then run all queued tasks, both the old activity's and the new
        // one's, in the order they were queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        waiting.forEach(Runnable::run);
        waitFor(() -> screen(a) != 0);
        return a;
    }

    private static WeakReference<MainActivity> startedAndClosed(String settingsXml, Consumer<MainActivity> act) {
        ActivityController<MainActivity> c = built(settingsXml);
        act.accept(c.setup().get());
        c.pause().stop().destroy();
        // The controller is local, so once this returns only the weak reference, and whatever the
        // queued tasks hold, points at the activity.
        return new WeakReference<>(c.get());
    }

    /** Starts MainActivity with the given settings (null for the built-in ones) and waits until it leaves "please wait". */
    static MainActivity startMain(String settingsXml) throws InterruptedException {
        MainActivity a = built(settingsXml).setup().get();
        waitFor(() -> screen(a) != 0);
        return a;
    }

    // MainActivity built with the given settings (null for the built-in ones), not yet started.
    static ActivityController<MainActivity> built(String settingsXml) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        if (settingsXml != null)
            c.get().parse64(settings(settingsXml));
        return c;
    }

    static int screen(MainActivity a) {
        // Child 0 is the "please wait" screen; the tests treat 2 as the file list and 3 as the
        // licence request.
        return ((ViewFlipper) a.findViewById(R.id.vf)).getDisplayedChild();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(MainActivity a, int id) {
        View v = a.findViewById(id);
        // performClick returns false when the view has no click listener, so this also asserts
        // that one is attached.
        assertTrue(v.performClick());
    }

    // A tap on a file of the browser, as the list view hands it on.
    static void tap(MainActivity a, int group, int child) {
        ExpandableListView elv = a.findViewById(R.id.elvFiles);
        // A collapsed group's children have no flat position, so the group must be expanded before
        // the packed position is converted.
        elv.expandGroup(group);
        int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The item click is given a null view and id 0, which reaches the list's child-click
        // handling with only the position.
        elv.performItemClick(null, flat, 0);
    }

    static Intent nextStarted(MainActivity a) {
        // Each call returns and removes the next started intent, and returns null when no activity
        // was started.
        return shadowOf(a).getNextStartedActivity();
    }
}
