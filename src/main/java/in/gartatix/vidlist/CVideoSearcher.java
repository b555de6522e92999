/*
 * Scans external storage once and caches two results: the content folders and the licences read
 * from *.lic files. GetVideos does the scan on its first call and returns the same list
 * afterwards, and GetLicenses goes through it, because licences are only collected during that
 * scan. walk recurses depth-first, sends each file either to readLicense or to toContentFile, and
 * keeps a folder only when it ends up with at least one content file. Both public methods are
 * synchronized, so the scan runs at most once even when they are called from several threads.
 */
package in.gartatix.vidlist;

import android.media.MediaMetadataRetriever;
import android.os.Environment;

import in.gartatix.play.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * Walks the storage once, from the CLIENTVIDEOFOLDER folder when there is one, else from the root,
 * and keeps what it found: a CFolder for each directory holding content files (title.package.ext)
 * and the licences of the *.lic files.
 */
public class CVideoSearcher {
    /**
     * Null means not scanned yet; there is no way to rescan, so files added later are not seen by
     * this instance.
     */
    private List<CFolder> mFolders;
    private final List<LicenseData> mLicenses = new ArrayList<>();

    public synchronized List<CFolder> GetVideos() {
        if (mFolders == null) {
            mFolders = new ArrayList<>();
            File root = Environment.getExternalStorageDirectory();
            // CLIENTVIDEOFOLDER is read at scan time, so it must be set before the first GetVideos
            // call.
            File dir = new File(root, MainActivity.CLIENTVIDEOFOLDER);
            if (!dir.isDirectory()) {
                dir = root;
                // A static flag, left set for the rest of the process; this class never clears it.
                MainActivity.showSubfoldersTip = true;
            }
            walk(dir);
            // Natural String order is case-sensitive, so "biology" sorts after "Physics". Two
            // directories with the same last name in different places stay as two entries.
            mFolders.sort(Comparator.comparing(CFolder::get_name));
        }
        return mFolders;
    }

    public synchronized List<LicenseData> GetLicenses() {
        // Ensures the walk has filled mLicenses; on later calls it returns at once.
        GetVideos();
        return mLicenses;
    }

    private void walk(File dir) {
        // listFiles returns null for an unreadable directory, which is then skipped along with
        // everything under it.
        File[] entries = dir.listFiles();
        if (entries == null)
            return;
        // Only the directory's own name is kept, and only files directly inside it count; each
        // subdirectory becomes its own CFolder. That CFolder is added before its parent's, which
        // is why the final sort is needed.
        CFolder folder = new CFolder(dir.getName());
        for (File f : entries) {
            if (f.isDirectory()) {
                walk(f);
            } else if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".lic")) {
                LicenseData ld = readLicense(f);
                if (ld != null)
                    mLicenses.add(ld);
            } else {
                CContentFile cf = toContentFile(f);
                if (cf != null)
                    folder.get_files().add(cf);
            }
        }
        if (!folder.get_files().isEmpty()) {
            folder.get_files().sort(Comparator.comparing(CContentFile::get_videoName));
            mFolders.add(folder);
        }
    }

    // title.package.ext; null for any other file
    static CContentFile toContentFile(File f) {
        String name = f.getName();
        int extDot = name.lastIndexOf('.');
        // Trace of "Waves.PKG1.WPI": extDot = 10, pkgDot = 5, which gives title "Waves", package
        // "PKG1" and extension "WPI". For "cover.jpg" there is no second dot, so pkgDot = -1 and
        // the file is rejected.
        int pkgDot = extDot > 0 ? name.lastIndexOf('.', extDot - 1) : -1;
        // Rejects an empty title (".P.pdf", pkgDot 0) and an empty package ("a..pdf"). A title may
        // itself contain dots, because only the last two dots are used.
        if (pkgDot <= 0 || pkgDot + 1 == extDot)
            return null;
        String title = name.substring(0, pkgDot);
        String pkg = name.substring(pkgDot + 1, extDot);
        String ext = name.substring(extDot + 1);
        boolean pdf = "pdf".equalsIgnoreCase(ext), quiz = "quiz".equalsIgnoreCase(ext);
        // Case-insensitive, so ".wpi" and ".WPI" both count when VIDEXTENSION is "WPI".
        boolean video = ext.equalsIgnoreCase(MainActivity.VIDEXTENSION);
        if (!pdf && !quiz && !video)
            return null;
        // A name-based UUID of package and title only, so the same title and package in any
        // folder, or with a different extension, gives the same guid on every scan.
        String guid = UUID.nameUUIDFromBytes((pkg + "/" + title).getBytes(StandardCharsets.UTF_8)).toString();
        return new CContentFile(f.getPath(), title, pkg, guid, video ? durationSecs(f) : 0, pdf, quiz);
    }

    private static int durationSecs(File f) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(f.getPath());
            String ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds are truncated to whole seconds: "120000" gives 120 and "1999" gives 1.
            // A non-numeric value throws NumberFormatException, which the catch below turns into
            // 0.
            return ms == null ? 0 : (int) (Long.parseLong(ms) / 1000);
        } catch (RuntimeException e) {
            return 0; // not a video the device can read
        } finally {
            // Release errors are swallowed so that they cannot replace the duration already being
            // returned.
            try {
                mmr.release();
            } catch (IOException | RuntimeException e) {
            }
        }
    }

    // A java.util.Properties file whose keys are named as LicenseData's fields; null when unreadable.
    static LicenseData readLicense(File f) {
        Properties p = new Properties();
        try (InputStream is = new FileInputStream(f)) {
            // Properties.load on a byte stream reads ISO-8859-1 and accepts both "key=value" and
            // "key: value" lines.
            p.load(is);
        } catch (IOException e) {
            return null;
        }
        LicenseData ld = new LicenseData();
        ld.PackageID = p.getProperty("PackageID");
        // PackageID is the only required key; every other key falls back to a default below.
        if (ld.PackageID == null)
            return null;
        ld.ClientID = p.getProperty("ClientID", "");
        ld.PCIdentifier = p.getProperty("PCIdentifier", "");
        ld.XKey = p.getProperty("XKey", "");
        ld.EMail = p.getProperty("EMail", "");
        ld.PopupTextColor = p.getProperty("PopupTextColor", "#FFFFFF");
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range value such as
            // "2001-13-01" rolls over into the next year rather than failing. A missing key parses
            // "" and lands in the catch.
            ld.Expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(p.getProperty("Expiry", ""));
        } catch (ParseException e) {
            ld.Expiry = new Date(0); // no valid date: expired
        }
        // parseBoolean is true only for "true" in any letter case; missing keys and anything else
        // give false.
        ld.IsEvergreen = Boolean.parseBoolean(p.getProperty("IsEvergreen"));
        ld.ShowDaysLeft = Boolean.parseBoolean(p.getProperty("ShowDaysLeft"));
        ld.ShowPopup = Boolean.parseBoolean(p.getProperty("ShowPopup"));
        ld.IsSystemTimerFast = Boolean.parseBoolean(p.getProperty("IsSystemTimerFast"));
        try {
            // Surrounding spaces are trimmed, so "PlayQuota= 9 " gives 9; a missing key gives 0.
            ld.PlayQuota = Integer.parseInt(p.getProperty("PlayQuota", "0").trim());
        } catch (NumberFormatException e) {
            ld.PlayQuota = 0;
        }
        return ld;
    }
}
