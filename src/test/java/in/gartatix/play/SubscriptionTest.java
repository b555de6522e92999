/*
 * Tests of the online paths of MainActivity. A paid package with no subscription asks for a key on
 * screen 4, and stored subscriptions open content while the service is down. The service host can
 * come from a links file, and screen 5 downloads settings by name. Each test first seeds storage,
 * the database or the test server's folder, then calls startMain. Background calls are awaited
 * with waitFor on a screen index. The last test parses a service reply without any views.
 */
package in.gartatix.play;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CSQLite;
import in.gartatix.vidlist.CSubscriptionResponse;
import in.gartatix.vidlist.CWatchData;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The online type: the login box, stored subscriptions, the link check and the server entry. */
public class SubscriptionTest extends AppTestBase {
    /**
     * Milliseconds in a day, used to place dates before or after now.
     */
    static final long DAY = 86400000L;

    /**
     * A PKG1 subscription that passes every check: no message, unlimited plays, an expiry 30 days
     * ahead and PC code 7801, which the stored-subscription test expects this device to match.
     * Each refused case changes one field of it.
     */
    static CSubscriptionResponse subscription() {
        long now = System.currentTimeMillis();
        CSubscriptionResponse s = new CSubscriptionResponse();
        s.setPackage("PKG1");
        s.setClientID("YOUR_CLIENT_ID");
        s.setMessage("");
        s.setBindToPC(true);
        s.setPCCode("7801");
        s.setViewerID("V-42");
        s.setPopupText("Licensed to");
        s.setShowPopup(true);
        s.setUnlimitedPlays(true);
        s.setPackageExpiryDate(now + 30 * DAY);
        s.setSyncDate(now - DAY);
        s.setNextLogon(now + 7 * DAY);
        s.setCompanyName("Acme");
        s.setCopyrightNotice("All rights reserved.");
        return s;
    }

    @Test
    public void paidPackageAsksForTheKeyAndTheServiceRefusesIt() throws Exception {
        storageFile("CONTENT/Physics/Waves.PKG1.WPI", "v");
        MainActivity a = startMain(null);
        // With no subscription for PKG1, tapping the first child of the first group is expected to
        // open screen 4, the key screen.
        tap(a, 0, 0);
        assertEquals(4, screen(a));
        assertEquals(a.getString(R.string.lbl_key_instruction), text(a, R.id.lblKeyIns2));

        // An empty key is refused at once with a toast, and screen 4 stays.
        click(a, R.id.btnEnterKey);
        assertEquals("Please enter a valid Product Key.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, screen(a));

        // Creates a watch record with 30 unsent seconds, so the test can check that the login
        // posts the database's new records as its body.
        MainActivity.mSQlite.getWatchData("g1", "PKG1", "Waves", 120);
        MainActivity.mSQlite.savePlaySeconds(30, "g1", "PKG1");
        ((EditText) a.findViewById(R.id.txtKey)).setText("viewer@school.example");
        click(a, R.id.btnEnterKey);
        // The login runs in the background, so the test waits for screen 4 before reading the
        // result.
        waitFor(() -> screen(a) == 4);

        assertEquals(a.getString(R.string.lbl_invalid_login), text(a, R.id.lblKeyIns2));
        assertEquals(MainActivity.mSQlite.getJSONForNewRecords(), server.lastPostBody);
        assertTrue(server.lastPostBody.contains("\"newSecondsWatched\":30"));
        assertNull(a.mAllSubscriptions);
    }

    @Test
    public void storedSubscriptionsOpenThePlayerWithoutTheService() throws Exception {
        storageFile("CONTENT/Physics/Waves.PKG1.WPI", "v");
        // Seeds the database the app will open: a valid subscription, and a watch record whose
        // guid is the name-based UUID of "PKG1/Waves". The saved login ID then lets the app decide
        // without the service.
        CSQLite db = new CSQLite(RuntimeEnvironment.getApplication());
        db.updateLicenses(Collections.singletonList(subscription()));
        CWatchData wd = new CWatchData();
        wd.set_guid(UUID.nameUUIDFromBytes("PKG1/Waves".getBytes(StandardCharsets.UTF_8)).toString());
        wd.set_package("PKG1");
        wd.set_title("Waves");
        wd.setNewViewCount(1);
        db.importAllRecords(Collections.singletonList(wd));
        db.close();
        new CProfileManager(RuntimeEnvironment.getApplication()).setLoginID("viewer@school.example");
        serviceUnreachable();

        MainActivity a = startMain(null);
        assertEquals(2, screen(a));
        tap(a, 0, 0);

        // The started intent carries the content file; its token, popup text and interstitial flag
        // come from the viewer ID, popup text and show-popup flag.
        CContentFile f = (CContentFile) nextStarted(a).getSerializableExtra(MainActivity.VIDEOFILEEXTRA);
        assertEquals("V-42", f.get_tokenID());
        assertEquals("Licensed to", f.get_popupText());
        assertTrue(f.is_showInterstitial());
        assertEquals("Acme. All rights reserved.", text(a, R.id.txtOwner));

        // Each case changes one field; the toast gives the reason and then the package.
        refused(a, s -> s.setMessage("Subscription suspended."), "Subscription suspended. Package: PKG1.");
        refused(a, s -> s.setPCCode("1111"), "Access to this content is not allowed from this machine. Package: PKG1.");
        refused(a, s -> s.setUnlimitedPlays(false), "Play quota exhausted for the entire package. Package: PKG1.");
        refused(a, s -> s.setPackageExpiryDate(System.currentTimeMillis() - DAY), "Package validity has expired. Package: PKG1.");
    }

    /**
     * Puts the subscription both in memory and in the database, then taps the file. A refusal must
     * toast, start nothing and empty the stored subscriptions, so each call writes the
     * subscription again first.
     */
    private static void refused(MainActivity a, Consumer<CSubscriptionResponse> change, String toast) {
        CSubscriptionResponse s = subscription();
        change.accept(s);
        a.mAllSubscriptions = Collections.singletonList(s);
        MainActivity.mSQlite.updateLicenses(a.mAllSubscriptions);

        tap(a, 0, 0);

        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(a));
        assertTrue(MainActivity.mSQlite.getAllSubscriptions().isEmpty());
    }

    @Test
    public void linkCheckTakesTheServiceFromLinksFile() throws Exception {
        // The test expects the host written after the $ to become the service; the line starting
        // with # adds nothing.
        Files.write(new File(serverData, "links.html").toPath(), "# service\n$links-host.example\n".getBytes());
        storageFile("CONTENT/Physics/Waves.ABCDE.WPI", "v");

        // The settings given to startMain mark the install as not migrated. The test then expects
        // the host, its http form and the profile's link lock all to come from the links file.
        MainActivity a = startMain("<IsMigrated>false</IsMigrated>");

        assertEquals(2, screen(a));
        assertEquals("links-host.example", MainActivity.TOKENVERIFICATIONSERVICE);
        assertEquals("http://links-host.example", MainActivity.TOKENVERIFICATIONSERVICE_REDIRECTED);
        assertEquals("links-host.example", a.mProfileManager.getLinkLock());
    }

    @Test
    public void serverEntryDownloadsAndAppliesTheSettings() throws Exception {
        // Two files for the server entry: SCHOOL.txt, built by the settings helper, and BAD.txt,
        // too short to be settings.
        File id = new File(serverData, "id");
        id.mkdirs();
        String school = settings("<ClientID>C9</ClientID><AndroidDirectory>LESSONS</AndroidDirectory>"
                + "<Ext>mp4</Ext><ProducerCompany>Acme Learning</ProducerCompany>");
        Files.write(new File(id, "SCHOOL.txt").toPath(), school.getBytes());
        Files.write(new File(id, "BAD.txt").toPath(), "short".getBytes());
        // The file sits under LESSONS with an mp4 extension, so it is listed only after the
        // downloaded settings change the folder and extension.
        storageFile("LESSONS/Math/Algebra.ABCDE.mp4", "v");
        // The port is read before serviceUnreachable. Passing it to useProxy afterwards is
        // expected to let the server entry's download reach the test server.
        int port = server.getPort();
        serviceUnreachable();
        MainActivity a = startMain(null); // no settings yet: nothing is read
        useProxy(port);
        ((ViewFlipper) a.findViewById(R.id.vf)).setDisplayedChild(5);
        EditText txtServer = a.findViewById(R.id.txtServer);

        click(a, R.id.btnEnterServer);
        assertEquals(5, screen(a));
        assertTrue(txtServer.isFocused());

        txtServer.setText("bad");
        click(a, R.id.btnEnterServer);
        waitFor(() -> screen(a) == 5);
        assertEquals("bad input sbstring", ShadowToast.getTextOfLatestToast());

        // A valid name opens the browser: the about link shows the producer, the client ID is set
        // and the downloaded text is stored in the profile.
        txtServer.setText("school");
        click(a, R.id.btnEnterServer);
        waitFor(() -> screen(a) == 2);
        assertEquals("Acme Learning", text(a, R.id.lnkAboutUs));
        assertEquals("C9", MainActivity.HOVENCLIENTID);
        assertEquals(school, a.mProfileManager.getBase64());
        assertEquals("Algebra", ((CContentFile) ((ExpandableListView) a.findViewById(R.id.elvFiles))
                .getExpandableListAdapter().getChild(0, 0)).get_videoName());
    }

    @Test
    public void turningWhileTheServerEntryDownloadsStartsTheNewScreen() throws Exception {
        new File(serverData, "id").mkdirs();
        Files.write(new File(serverData, "id/SCHOOL.txt").toPath(), settings("<ClientID>YOUR_CLIENT_ID</ClientID>").getBytes());
        storageFile("CONTENT/Math/Algebra.ABCDE.WPI", "v");

        // The callback starts the server entry on the first activity; the activity after the turn
        // must still reach the browser.
        MainActivity turned = turnedWhileTasksWait(null, a -> {
            ((ViewFlipper) a.findViewById(R.id.vf)).setDisplayedChild(5);
            ((EditText) a.findViewById(R.id.txtServer)).setText("school");
            click(a, R.id.btnEnterServer);
        });
        assertEquals(2, screen(turned));
    }

    @Test
    public void serviceResponseIsParsed() throws Exception {
        String json = "{\"Response\":[{\"PCCode\":\"7801\",\"ViewerID\":\"V\",\"Package\":\"P\",\"Message\":\"\","
                + "\"ClientID\":\"C\",\"CopyrightNotice\":\"N\",\"CompanyName\":\"Co\",\"PlayerName\":\"Pl\","
                + "\"BindToPC\":true,\"UnlimitedPlays\":false,\"ShowPopup\":true,\"ShowDaysLeft\":false,"
                + "\"PackageExpiryDate\":\"2030-01-02\",\"NextLogon\":\"never\",\"SyncDate\":\"2020-01-01\","
                + "\"PackagePlayQuota\":5,\"PerVideoPlayQuota\":3,\"PopupTextColor\":255,\"SystemTimerSpeed\":1}],"
                + "\"VideoViewData\":[{\"guid\":\"g\",\"package\":\"P\",\"title\":\"T\",\"viewCount\":4,\"secondsWatched\":90,"
                + "\"newViewCount\":1,\"newSecondsWatched\":10,\"idAtServer\":7,\"idFKSubscription\":8,"
                + "\"videoDurationSeconds\":600,\"viewBoost\":2}]}";
        MainActivity a = new MainActivity();

        Object r = a.jsonToServerResponse(json);

        CSubscriptionResponse s = ReflectionHelpers.<List<CSubscriptionResponse>>getField(r, "subscriptionResponses").get(0);
        // PopupText is absent from the reply and comes back as an empty string.
        assertEquals("", s.getPopupText());
        assertEquals("P", s.getPackage());
        assertTrue(s.getBindToPC() && s.getShowPopup());
        assertFalse(s.getUnlimitedPlays() || s.getShowDaysLeft());
        // Dates are read as yyyy-MM-dd in the default time zone and kept as milliseconds; "never"
        // does not parse and gives 0.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2030-01-02").getTime(), s.getPackageExpiryDate());
        assertEquals(0, s.NextLogon);
        assertEquals(255, s.PopupTextColor);
        assertEquals(5, s.getPackagePlayQuota());
        CWatchData w = ReflectionHelpers.<List<CWatchData>>getField(r, "watchDatas").get(0);
        assertEquals(4, w.get_views());
        assertEquals(90, w.get_watchTime());
        assertEquals(1, w.getNewViewCount());
        assertEquals(600, w.getVideoDurationSeconds());
        assertEquals(2, w.getViewBoost());

        // A subscription with only Package fails with a JSONException.
        assertThrows(JSONException.class, () -> a.jsonToServerResponse("{\"Response\":[{\"Package\":\"P\"}],\"VideoViewData\":[]}"));
    }
}
