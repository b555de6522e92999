/*
 * Tests of CVideoSearcher's two parsers. toContentFile turns a file name into a content entry or
 * null. readLicense turns a key=value licence file into LicenseData or null.
 */
package in.gartatix.vidlist;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the file list rests on: the content file names and the licence file's fields. */
@RunWith(RobolectricTestRunner.class)
public class CVideoSearcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesTitlePackageAndKind() {
        // The last two dot parts are the package and the extension, so dots in the title stay:
        // "Cell.division.PKG1.wpi" gives the title Cell.division and the package PKG1, and the
        // extension matches in any case.
        CContentFile v = CVideoSearcher.toContentFile(new File("/s/Cell.division.PKG1.wpi"));
        assertEquals("Cell.division", v.get_videoName());
        assertEquals("PKG1", v.get_package());
        assertFalse(v.get_openAsPDF() || v.get_openAsQuiz());
        // The guid stays the same across folders and extensions but changes with the package.
        assertEquals(v.get_videoGUID(), CVideoSearcher.toContentFile(new File("/t/Cell.division.PKG1.pdf")).get_videoGUID());
        assertNotEquals(v.get_videoGUID(), CVideoSearcher.toContentFile(new File("/s/Cell.division.PKG2.wpi")).get_videoGUID());
        assertTrue(CVideoSearcher.toContentFile(new File("/s/T.PKG1.PDF")).get_openAsPDF());

        // Each is refused: an unknown extension, no package, an empty title, an empty package.
        assertNull(CVideoSearcher.toContentFile(new File("/s/Cell.PKG1.mp4")));
        assertNull(CVideoSearcher.toContentFile(new File("/s/Cell.WPI")));
        assertNull(CVideoSearcher.toContentFile(new File("/s/.PKG1.WPI")));
        assertNull(CVideoSearcher.toContentFile(new File("/s/Cell..WPI")));
    }

    @Test
    public void readsTheLicenceFields() throws Exception {
        File f = tmp.newFile("a.lic");
        Files.write(f.toPath(), ("PackageID=PKG1\nClientID=C1\nPCIdentifier=7801\nXKey=0123\nEMail=a@b.c\n"
                + "PopupTextColor=#00FF00\nExpiry=2030-05-06\nIsEvergreen=true\nShowDaysLeft=true\nShowPopup=true\n"
                + "IsSystemTimerFast=true\nPlayQuota=12\n").getBytes());
        LicenseData ld = CVideoSearcher.readLicense(f);
        assertEquals("PKG1", ld.PackageID);
        assertEquals("C1", ld.ClientID);
        assertEquals("7801", ld.PCIdentifier);
        assertEquals("0123", ld.XKey);
        assertEquals("a@b.c", ld.EMail);
        assertEquals("#00FF00", ld.PopupTextColor);
        // Expiry is read as yyyy-MM-dd with the English locale.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("2030-05-06"), ld.Expiry);
        assertTrue(ld.IsEvergreen && ld.ShowDaysLeft && ld.ShowPopup && ld.IsSystemTimerFast);
        assertEquals(12, ld.PlayQuota);

        // Values that cannot be parsed fall back: an Expiry of "soon" becomes the epoch, a
        // PlayQuota of "many" becomes 0, and missing flags are false.
        Files.write(f.toPath(), "PackageID=PKG1\nExpiry=soon\nPlayQuota=many\n".getBytes());
        ld = CVideoSearcher.readLicense(f);
        assertEquals(0, ld.Expiry.getTime());
        assertEquals(0, ld.PlayQuota);
        assertFalse(ld.IsEvergreen);

        Files.write(f.toPath(), "ClientID=C1\n".getBytes());
        // A file without PackageID gives null.
        assertNull(CVideoSearcher.readLicense(f));
    }
}
