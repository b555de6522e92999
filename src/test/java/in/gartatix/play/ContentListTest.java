/*
 * Checks how the scan of storage turns into the grouped file list, and how a tap on a file is
 * handled with and without a licence. Each test writes files under emulated storage, starts
 * MainActivity and then inspects the list adapter, the screen index, the started intent or the
 * profile manager. Two tests bypass the licence files and add a LicenseData straight to
 * mValidLicenses after startup.
 */
package in.gartatix.play;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CFolder;
import in.gartatix.vidlist.LicenseData;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The file browser and the offline licences. */
public class ContentListTest extends AppTestBase {
    /**
     * Settings used to start the activity in the mode where non-free packages need a licence.
     */
    static final String OFFLINE = "<AppType>false</AppType>";

    @Test
    public void listsEachFolderWithItsFiles() throws Exception {
        storageFile("CONTENT/Physics/Waves.PKG1.WPI", "v");
        storageFile("CONTENT/Physics/Atoms.PKG1.wpi", "v");
        storageFile("CONTENT/Biology/Cells.PKG1.WPI", "v");
        storageFile("CONTENT/Biology/Notes.PKG1.pdf", "%PDF-");
        storageFile("CONTENT/Biology/Test.PKG1.quiz", "[]");
        // Not in title.package.ext form, so it is left out: Biology ends with 3 children, and the
        // groups sort as Biology then Physics.
        storageFile("CONTENT/Biology/cover.jpg", "x");

        MainActivity a = startMain(null);

        ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.elvFiles)).getExpandableListAdapter();
        assertEquals(2, ad.getGroupCount());
        assertEquals("Biology", ((CFolder) ad.getGroup(0)).get_name());
        assertEquals(3, ad.getChildrenCount(0));
        assertEquals("Cells", ((CContentFile) ad.getChild(0, 0)).get_videoName());
        assertTrue(((CContentFile) ad.getChild(0, 1)).get_openAsPDF());
        assertTrue(((CContentFile) ad.getChild(0, 2)).get_openAsQuiz());
        assertEquals("Physics", ((CFolder) ad.getGroup(1)).get_name());
        // "Atoms" with a lower-case .wpi is accepted and sorts before "Waves".
        assertEquals("Atoms", ((CContentFile) ad.getChild(1, 0)).get_videoName());
        assertFalse(text(a, R.id.txtOwner).contains("TIP:"));
    }

    @Test
    public void turningWhileTheFilesAreReadListsThemOnTheNewScreen() throws Exception {
        storageFile("CONTENT/Physics/Waves.ABCDE.WPI", "v");

        // The file read is held back until after the rotation and garbage collection; the new
        // activity still reaches screen 2, the list.
        assertEquals(2, screen(turnedWhileTasksWait(OFFLINE, a -> { })));
    }

    @Test
    public void withoutTheContentFolderTheTipShowsUntilATap() throws Exception {
        // There is no CONTENT folder, so the scan starts at the storage root and sets the tip
        // flag.
        storageFile("Movies/Cells.ABCDE.WPI", "v");

        MainActivity a = startMain(null);
        assertTrue(text(a, R.id.txtOwner).contains("TIP: To obtain a better classification, create a folder called CONTENT"));

        tap(a, 0, 0);
        assertFalse(text(a, R.id.txtOwner).contains("TIP:"));
    }

    @Test
    public void unlicensedPackageAsksForALicence() throws Exception {
        storageFile("CONTENT/Physics/Waves.PKG1.WPI", "v");
        // read, but bound to another device, or expired on this one
        storageFile("CONTENT/other.lic", "PackageID=PKG1\nClientID=YOUR_CLIENT_ID\nPCIdentifier=1234\nXKey=0000\nExpiry=2099-01-01\nIsEvergreen=true\nPlayQuota=9\n");
        storageFile("CONTENT/expired.lic", "PackageID=PKG1\nClientID=YOUR_CLIENT_ID\nPCIdentifier=7801\nExpiry=2001-01-01\nPlayQuota=9\n");

        MainActivity a = startMain(OFFLINE);
        tap(a, 0, 0);

        // Screen 3 is the licence request. The token is the PC code followed by the 4-digit XKey
        // for PKG1, and no player activity is started.
        assertEquals(3, screen(a));
        String xKey = a.mProfileManager.get4DigitXKey("PKG1");
        assertEquals("Token = 7801" + xKey + "\nProduct Code = PKG1", text(a, R.id.lblAuthCode));
        assertTrue(text(a, R.id.lblInstruction).contains("in the folder CONTENT that contains your videos"));
        assertEquals(null, nextStarted(a));

        // Both the back key and the lnkBackToVideos link return to screen 2.
        a.onBackPressed();
        assertEquals(2, screen(a));
        tap(a, 0, 0);
        click(a, R.id.lnkBackToVideos);
        assertEquals(2, screen(a));
    }

    @Test
    public void packageWithNoValidLicenceIsDeactivated() throws Exception {
        storageFile("CONTENT/Physics/Waves.PKG1.WPI", "v");
        storageFile("CONTENT/expired.lic", "PackageID=PKG1\nClientID=YOUR_CLIENT_ID\nPCIdentifier=7801\nExpiry=2001-01-01\nPlayQuota=9\n");
        // The assertions read back through this separate CProfileManager, so the activity's
        // changes must land in state that both instances share.
        CProfileManager pm = new CProfileManager(org.robolectric.RuntimeEnvironment.getApplication());
        pm.setPackageActive("PKG1", true);
        pm.incrementPackagePlays("PKG1");

        startMain(OFFLINE);

        // A start that finds only an expired licence switches the package off and resets its play
        // count to 0.
        assertFalse(pm.getPackageActive("PKG1"));
        assertEquals(0, pm.getPackagePlays("PKG1"));
    }

    @Test
    public void validLicenceOpensThePlayerWithItsToken() throws Exception {
        storageFile("CONTENT/Physics/Waves.PKG1.WPI", "v");
        MainActivity a = startMain(OFFLINE);
        // behind the check: a licence that ReadFilesTask accepted
        LicenseData ld = new LicenseData();
        ld.PackageID = "PKG1";
        ld.PCIdentifier = "7801";
        ld.XKey = "4321";
        ld.PopupTextColor = "#FF0000";
        // 86400000 ms is one day, so the licence expires 30 days from now.
        ld.Expiry = new Date(System.currentTimeMillis() + 86400000L * 30);
        ld.ShowDaysLeft = true;
        a.mValidLicenses.add(ld);

        tap(a, 0, 0);

        Intent i = nextStarted(a);
        assertEquals(VideoViewActivity.class.getName(), i.getComponent().getClassName());
        CContentFile f = (CContentFile) i.getSerializableExtra(MainActivity.VIDEOFILEEXTRA);
        // The token is PCIdentifier "7801" followed by XKey "4321".
        assertEquals("78014321", f.get_tokenID());
        // "#FF0000" becomes the ARGB int 0xFFFF0000, with full alpha added.
        assertEquals(0xffff0000, f.get_popUpColor());
        assertTrue(f.is_showExpiry());
        // Opening the player counts one play for the package.
        assertEquals(1, a.mProfileManager.getPackagePlays("PKG1"));
    }

    @Test
    public void freePackageOpensWithoutALicenceInBothTypes() throws Exception {
        storageFile("CONTENT/Physics/Waves.ABCDE.WPI", "v");
        // null means the built-in settings; each pass starts a fresh activity against the same
        // storage.
        for (String settings : new String[]{OFFLINE, null}) {
            MainActivity a = startMain(settings);
            tap(a, 0, 0);
            assertEquals(VideoViewActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        }
    }
}
