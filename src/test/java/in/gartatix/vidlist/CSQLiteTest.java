/*
 * Tests of CSQLite on the test application's database. updateLicenses replaces the stored
 * subscriptions, and watch records count local plays as new until importAllRecords takes the
 * service's figures. Login IDs are made safe for queries. Each test opens its own CSQLite, and the
 * After method closes it.
 */
package in.gartatix.vidlist;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the stored subscriptions and watch statistics. */
@RunWith(RobolectricTestRunner.class)
public class CSQLiteTest {
    CSQLite db = new CSQLite(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        db.close();
    }

    /**
     * Distinct field values, so the round trip shows that each one is stored and read back.
     */
    static CSubscriptionResponse subscription(String pkg) {
        CSubscriptionResponse s = new CSubscriptionResponse();
        s.setPackage(pkg);
        s.setBindToPC(true);
        s.setSyncDate(1234567890123L);
        s.setPopupTextColor(0x00ff00);
        s.setMessage("");
        return s;
    }

    @Test
    public void subscriptionsAreReplacedWhole() {
        db.updateLicenses(Arrays.asList(subscription("A"), subscription("B")));
        db.updateLicenses(Collections.singletonList(subscription("C")));

        List<CSubscriptionResponse> all = db.getAllSubscriptions();
        assertEquals(1, all.size());
        CSubscriptionResponse c = all.get(0);
        assertEquals("C", c.getPackage());
        assertTrue(c.getBindToPC());
        assertEquals(1234567890123L, c.SyncDate);
        assertEquals(0x00ff00, c.PopupTextColor);
        assertEquals("", c.getMessage());

        // A null list empties the table.
        db.updateLicenses(null);
        assertTrue(db.getAllSubscriptions().isEmpty());
    }

    @Test
    public void viewingsAddUpUntilTheServiceSendsItsValues() throws Exception {
        // Before getWatchData runs, no record exists and there is nothing new to send.
        assertNull(db.getWatchStatistics("g", "P"));
        assertEquals("[]", db.getJSONForNewRecords());
        CWatchData wd = db.getWatchData("g", "P", "Title", 600);
        assertEquals(0, wd.get_views());
        assertEquals(600, wd.getVideoDurationSeconds());
        // A second record for the same guid under package Q; it later shows that the import leaves
        // Q at zero views.
        db.getWatchData("g", "Q", "Title", 600);

        // Each call counts one view and adds its seconds: 30 + 45 = 75 over 2 views, all of them
        // new. savePlayPos takes only the guid.
        db.savePlaySeconds(30, "g", "P");
        db.savePlaySeconds(45, "g", "P");
        db.savePlayPos(35000, "g");

        wd = db.getWatchStatistics("g", "P");
        assertEquals(2, wd.get_views());
        assertEquals(75, wd.get_watchTime());
        assertEquals(2, wd.getNewViewCount());
        assertEquals(35000, wd.get_lastPlayPos());
        JSONArray news = new JSONArray(db.getJSONForNewRecords());
        // Only P has new data, so Q is not sent.
        assertEquals(1, news.length());
        JSONObject o = news.getJSONObject(0);
        assertEquals("P", o.getString("package"));
        assertEquals(2, o.getInt("viewCount"));
        assertEquals(75, o.getInt("secondsWatched"));
        assertEquals(75, o.getInt("newSecondsWatched"));

        CWatchData fromService = new CWatchData();
        fromService.set_guid("g");
        fromService.set_package("P");
        fromService.set_title("Title");
        fromService.set_views(9);
        fromService.set_watchTime(300);
        fromService.setViewBoost(2);
        // The service's totals replace the local ones, and the new counts return to 0. The last
        // play position is kept.
        db.importAllRecords(Collections.singletonList(fromService));

        wd = db.getWatchStatistics("g", "P");
        assertEquals(9, wd.get_views());
        assertEquals(0, wd.getNewViewCount());
        assertEquals(2, wd.getViewBoost());
        assertEquals(35000, wd.get_lastPlayPos());
        assertEquals("[]", db.getJSONForNewRecords());
        assertEquals(0, db.getWatchStatistics("g", "Q").get_views());
    }

    @Test
    public void loginIdIsMadeSafeForTheQuery() {
        assertEquals("a_b_c_x-y_z_com", CWatchData.EMailToUnderscoredSafe("a.b+c@x-y_z.com"));
    }
}
