/*
 * Runs the player's main screen: it may first apply a base64-packed XML configuration, then asks
 * for storage read permission and starts either offline or online mode. Offline mode scans local
 * files and checks local license records; online mode finds the token-service host through link
 * files and a redirect probe, reuses cached subscriptions, and syncs watch data with the server by
 * POST. A click on a list entry validates the matching license and then opens a PDF, quiz or video
 * activity. Network and file work runs in AsyncTasks that hold only weak references and report
 * back through onPostExecute on the UI thread. The static service URLs, client ID, folder name and
 * mSQlite are shared across those tasks.
 */
package in.gartatix.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import in.gartatix.app.GartatixAppController;
import in.gartatix.pdfdoc.ScreenSlidePagerActivity;
import in.gartatix.quizdoc.CMyQuizActivity;
import in.gartatix.vidlist.CContentFile;
import in.gartatix.vidlist.CFolder;
import in.gartatix.vidlist.CFolderAdapter;
import in.gartatix.vidlist.CSQLite;
import in.gartatix.vidlist.CSubscriptionResponse;
import in.gartatix.vidlist.CVideoSearcher;
import in.gartatix.vidlist.CWatchData;
import in.gartatix.vidlist.LicenseData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class MainActivity extends Activity implements ExpandableListView.OnChildClickListener, View.OnClickListener {
    /**
     * Starts from the build flag, but parse64 overwrites it when the configuration has an AppType
     * element, so its value depends on parse64 running before initApp.
     */
    private boolean IS_ONLINETYPE = BuildConfig.ISPLAYERONLINETYPE;
    static CCustomTimer mTimer;

    private static final String TAG = "_MainActivity";

    public static final String VIDEOFILEEXTRA = "vidfile";
    /**
     * DownloadServerTask appends the typed server ID and ".txt" to this base, so an ID of ABC
     * fetches ".../id/ABC.txt".
     */
    public static final String SERVER_LOC = "http://primary.example/" + "id/";

    public static String HOVENCLIENTID = "YOUR_CLIENT_ID"; // overwritten by parse64
    public static String CLIENTVIDEOFOLDER = "CONTENT"; // overwritten by parse64
    public static String VIDEXTENSION = "WPI"; // overwritten by parse64
    public static String TOKENVERIFICATIONSERVICE = ""; // set from BCFG_TOKENVERIFICATIONSVC or the link check
    /**
     * Holds the final URL reached by obtainRedirectLocation; because the field is static and that
     * method returns at once when it is non-null, the probe runs only once per process, and
     * getAppType3URL needs it to be set first.
     */
    public static String TOKENVERIFICATIONSERVICE_REDIRECTED;
    public static final String USER_AGENT = "VIDEO_PLAYER/7.0 (Android)";

    /**
     * Static so the static AsyncTask classes can reach it from onPostExecute; initApp assigns it
     * only when the app controller has no database yet.
     */
    static CSQLite mSQlite;

    /**
     * Default host that parse64 may replace from the TokenService element; initApp copies it into
     * TOKENVERIFICATIONSERVICE, and beginOnlineInit falls back to it when a link check leaves the
     * service empty.
     */
    String BCFG_TOKENVERIFICATIONSVC = "tokens.example";
    String CustomerCompany = "Example Training Academy";
    boolean HideHelp = BuildConfig.HIDE_HELP;
    boolean isMigrated = BuildConfig.IS_MIGRATED;
    boolean isPlayerEXO = BuildConfig.IS_PLAYER_EXO;
    String customerWebsite = "http://www.publisher.example/";

    /**
     * Created in initApp, so it is still null if onCreate returned early; onBackPressed checks for
     * that.
     */
    CViewFlipper m_cvf;
    CVideoSearcher m_cvs = new CVideoSearcher();
    CProfileManager mProfileManager;


    /**
     * Null means no usable subscriptions are loaded; onChildClick then shows the login box instead
     * of checking a license.
     */
    List<CSubscriptionResponse> mAllSubscriptions;
    /**
     * Filled only in offline mode by ReadFilesTask, which keeps only licenses that passed the
     * validity test.
     */
    List<LicenseData> mValidLicenses;
    /**
     * A single "now" captured in initApp; every expiry, clock-setback and days-left calculation
     * compares against this value, not the current time.
     */
    long mTicksNow = 0;

    static StopWatch mStopWatch;

    static int CONNECT_TO = 45000;//45 secs
    static int READ_TO = 45000;
    private final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 9;

    /**
     * When true, setDefaultCopyright appends a folder tip to the notice; the first list click
     * clears it and redraws the notice without the tip.
     */
    public static boolean showSubfoldersTip;
    /**
     * The entry chosen by the last list click; the license checks fill in its token, popup and
     * quota settings before launchVideo hands it on.
     */
    CContentFile currentVideoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mProfileManager = new CProfileManager(this);
        // With IS_MAY2k2k set, the stored configuration string is applied through parse64 first.
        // Any non-null result, including the one for a stored string of 25 characters or fewer,
        // leaves child 5 of the flipper showing and skips initApp; DownloadServerTask calls
        // initApp later.
        if (BuildConfig.IS_MAY2k2k) {
            if (parse64(mProfileManager.getBase64()) != null) {
                ViewFlipper vf = findViewById(R.id.vf);
                vf.setDisplayedChild(5);
                return;
            }
        }
        initApp();
    }

    void initApp() {
        // Runs after any parse64 call, so a TokenService value from the configuration is the one
        // used.
        TOKENVERIFICATIONSERVICE = BCFG_TOKENVERIFICATIONSVC;

        GartatixAppController c = GartatixAppController.getInstance();
        if (c.getSqlite() == null) {
            mSQlite = new CSQLite(this);
            c.setSqlite(mSQlite);
        }
        // mTimer and mStopWatch are static and come from the shared app controller.
        mTimer = c.getTimer();

        mStopWatch = c.getStopWatch();

        // The flipper wrapper needs the status, message and key-instruction views that all later
        // screens write to.
        m_cvf = new CViewFlipper(findViewById(R.id.vf), findViewById(R.id.txtStatus), findViewById(R.id.txtMessage), findViewById(R.id.lblKeyIns2));
        mTicksNow = System.currentTimeMillis();//reference for this function per call

        TextView txtCustomer = findViewById(R.id.lnkAboutUs);
        txtCustomer.setText(CustomerCompany);
        txtCustomer.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (HideHelp) {
            findViewById(R.id.lnkPoweredBy).setVisibility(View.GONE);
        }

        // Without this permission nothing else starts. If the system says a rationale should be
        // shown, the user already refused once, so a message replaces the request.
        if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_EXTERNAL_STORAGE)) {
                m_cvf.ShowMessage("The app cannot proceed further without the permission to read external storage. Uninstall the app and retry by accepting the permission when asked. You could even go to Settings > Apps and manually grant the storage permissions to this app. If you don't understand this, search the internet for 'How do I change permissions on Android apps?'");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
            // Start-up resumes in onRequestPermissionsResult once the user answers the request.
            return;
        }

        // Offline builds go straight to scanning files. Online builds either probe the configured
        // service directly (migrated) or first look up the host from the link files.
        if (!IS_ONLINETYPE)
            beginReadingFilesAsync();
        else {
            if (isMigrated)
                beginOnlineInit();
            else
                beginLinkInit();
        }
    }

    void beginLinkInit() {
        // LINKCHECK ignores the URL argument; downloadUrl reads the stored link lock or the mirror
        // list instead.
        new DownloadWebpageTask(hitType.LINKCHECK, null, mProfileManager.getLinkLock(), false, this).execute("");//doInBackground params
    }

    void beginOnlineInit() {
        EditText txtK = findViewById(R.id.txtKey);
        txtK.setText(mProfileManager.getLoginID());
        mAllSubscriptions = null;
        // A link check that found no host sets the service to an empty string, so the configured
        // default is used instead.
        if (TOKENVERIFICATIONSERVICE == null || TOKENVERIFICATIONSERVICE.isEmpty()) {
            TOKENVERIFICATIONSERVICE = BCFG_TOKENVERIFICATIONSVC;
        }
        // secret is true, so a later background POST driven by this check shows no error UI and
        // always goes on to reading files.
        DownloadWebpageTask download = new DownloadWebpageTask(hitType.INTERNETCHECK, null, mProfileManager.getLoginID(), true, this);
        // The probe always uses plain http; obtainRedirectLocation follows any redirect and keeps
        // the final location.
        download.execute(String.format(Locale.ENGLISH, "%s://%s", "http", TOKENVERIFICATIONSERVICE));//doInBackground params
    }

    void beginReadingFilesAsync() {
        m_cvf.ShowPleaseWait("Reading files...");
        // When checkEmulator reports a match, the activity closes without scanning files.
        if (checkEmulator()) {
            Toast.makeText(this, "This android clone is not supported.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            ReadFilesTask task = new ReadFilesTask(this);
            task.execute();
        }
    }

    /**
     * Builds the owner notice from CustomerCompany; the folder tip is appended only while
     * showSubfoldersTip is true.
     */
    void setDefaultCopyright() {
        ((TextView) findViewById(R.id.txtOwner)).setText(String.format(Locale.ENGLISH,"%s. All rights reserved. IMPORTANT NOTICE: The unauthorized reproduction or distribution of this content is illegal. Any attempt by a user to steal/copy this content will result in the user being prosecuted under the applicable national and international copyright laws. Convictions under criminal/civil copyright infringement, including infringement without monetary gain may include jail term and/or severe fines for each instance of copyright infringement.%s",
                CustomerCompany, showSubfoldersTip ? String.format("%n%nTIP: To obtain a better classification, create a folder called %s on the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it)and create subfolders and place your videos inside them.",CLIENTVIDEOFOLDER) : ""));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Mirrors the branch at the end of initApp, so a granted permission resumes start-up on
        // the same path.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (IS_ONLINETYPE) {
                    if (isMigrated)
                        beginOnlineInit();
                    else
                        beginLinkInit();
                } else
                    beginReadingFilesAsync();
            } else {
                // A refusal closes the activity; the user has to relaunch to be asked again.
                String msg = "The app cannot proceed further without the permission to read external storage. Run this app again and accept the permissions when asked.";
                showToast(msg, this, true);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        GartatixAppController c = GartatixAppController.getInstance();
        // The controller holds the shared database, timer and stopwatch, so its cleanup runs here
        // before the superclass teardown.
        c.cleanOff();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // m_cvf is null when onCreate returned before initApp, so the default back behaviour
        // applies.
        if (null == m_cvf) {
            super.onBackPressed();
        } else if (m_cvf.IsViewKeyRequiredOpen()) {
            m_cvf.ShowFileBrowser();
        } else
            super.onBackPressed();
    }

    /**
     * Returns true, after showing a toast, as soon as one test matches: an installed package name
     * containing "microvirt", a GL renderer string containing BLUESTACKS or TRANSLATOR, a Build
     * field containing one of the markers, or one of the listed paths existing. Exceptions in the
     * first two tests are swallowed so the later tests still run.
     */
    boolean checkEmulator() {
        try {
            // Lists every installed application; if the package manager throws, this test is
            // skipped rather than failing the whole check.
            List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {

                if (packageInfo.packageName.contains("microvirt")) {
                    Toast.makeText(this, "MEmu like android clone is not supported.", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        } catch (Exception e) {
            //if for some reason we have an exception here, we simply do not check the installed apps
        }

        try {
            // A null renderer string skips this test.
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (renderer != null) {
                String rendererUpper = renderer.toUpperCase(Locale.ENGLISH);
                if (rendererUpper.contains("BLUESTACKS") || rendererUpper.contains("TRANSLATOR")) {
                    Toast.makeText(this, "Bluestacks like android clone is not supported.", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        } catch (Exception e) {
        }

        // known emulator markers searched in the build properties
        String[] emulatorMarkers = {"generic", "google_sdk", "emulator", "droid4x",
                "android sdk built for x86", "genymotion", "goldfish", "vbox86",
                "sdk_x86", "vbox86p", "nox"};
        // Null Build fields are skipped in the loop; matching is a case-insensitive substring
        // test, so a MODEL containing "Nox" matches "nox".
        String[] buildValues = {Build.BOARD, Build.BOOTLOADER, Build.BRAND, Build.DEVICE, Build.DISPLAY, Build.FINGERPRINT,
                Build.HARDWARE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TYPE, "unknown"};

        for (String s : emulatorMarkers) {
            s = s.toLowerCase(Locale.ENGLISH);
            for (String d : buildValues) {
                if (null == d) continue;
                if (d.toLowerCase(Locale.ENGLISH).contains(s)) {
                    Toast.makeText(this, s + " android clone is not supported.", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        }
        // Every entry, including those that begin with a separator, is resolved as a child of the
        // external storage directory below.
        String[] paths = new String[]{
                String.format(Locale.ENGLISH, "%sdev%ssocket%sgenyd", File.separatorChar, File.separatorChar, File.separatorChar),
                String.format(Locale.ENGLISH, "%sdev%ssocket%sbaseband_genyd", File.separatorChar, File.separatorChar, File.separatorChar),
                String.format(Locale.ENGLISH, "%sdev%ssocket%sqemud", File.separatorChar, File.separatorChar, File.separatorChar),
                String.format(Locale.ENGLISH, "%sdev%sqemu_pipe", File.separatorChar, File.separatorChar),
                String.format(Locale.ENGLISH, "%swindows%sbstsharedfolder", File.separatorChar, File.separatorChar),
                "fstab.andy",
                "ueventd.andy.rc",
                "fstab.nox",
                "init.nox.rc",
                "ueventd.nox.rc",
                "ueventd.android_x86.rc",
                "x86.prop",
                "ueventd.ttvm_x86.rc",
                "init.ttvm_x86.rc",
                "fstab.ttvm_x86",
                "fstab.vbox86",
                "init.vbox86.rc",
                "ueventd.vbox86.rc",
        };

        File sdCard = Environment.getExternalStorageDirectory();
        for (int i = 0; i < paths.length; i++) {
            boolean res;
            try {
                res = new File(sdCard, paths[i]).exists();
            } catch (Exception e) {
                res = false;
            }
            if (res) {
                // The toast shows the index of the path that matched, for example 2 for the third
                // entry.
                Toast.makeText(this, String.format(Locale.ENGLISH, " Android clone not supported. Debug bytecode at %d", i), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }


    public static void showToast(String msg, Context context, boolean longd) {
        Toast.makeText(context, msg, longd ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }


    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        // The group and child positions index straight into the folder list from m_cvs, so the
        // list must be in the same order as the adapter built by ReadFilesTask.
        CContentFile f = m_cvs.GetVideos().get(groupPosition).get_files().get(childPosition);
        currentVideoFile = f;
        // The tip is shown only until the first selection.
        if (showSubfoldersTip) {
            showSubfoldersTip = false;
            setDefaultCopyright();
        }

        if (IS_ONLINETYPE) {
            // Entries whose package is exactly "ABCDE" open without any license check in both
            // modes.
            if ("ABCDE".equals(f.get_package())) {
                launchVideo();
            } else {
                // Cached or freshly posted subscriptions are needed; otherwise the login box
                // collects a key and the POSTDATA request checks again.
                if (null != mAllSubscriptions) {
                    if (verifyLicenseAppType3(false))
                        launchVideo();
                } else {
                    m_cvf.showOnlineLoginBox(null);
                }
            }
        } else {
            // Only the first valid license with this package ID is used; its settings are copied
            // onto the file before playback.
            boolean found = false;
            for (LicenseData l0 : mValidLicenses) {
                if (l0.PackageID.equals(f.get_package())) {//skip licenses for other packages
                    found = true;
                    currentVideoFile.set_showExpiry(l0.ShowDaysLeft && !l0.IsEvergreen);
                    // Whole days left, truncated: an expiry 2.5 days after mTicksNow gives 2, and
                    // a past expiry is clamped to 0.
                    currentVideoFile.set_packageExpiry(Math.max(0, TimeUnit.DAYS.convert(l0.Expiry.getTime() - mTicksNow, TimeUnit.MILLISECONDS)));
                    currentVideoFile.set_showInterstitial(l0.ShowPopup);
                    currentVideoFile.set_tokenID(l0.PCIdentifier + l0.XKey);

                    // the last character of EMail is a checksum over the preceding characters
                    if (l0.EMail != null && l0.EMail.length() > 2) {
                        // The last character must equal (sum of each earlier character code times
                        // its 1-based position) mod 80 plus 33. Example: "abV": 97*1 + 98*2 = 293,
                        // 293 mod 80 = 53, 53 + 33 = 86, which is 'V', so the token becomes "ab".
                        // A mismatch keeps the PCIdentifier+XKey token.
                        int i2 = 0;
                        for (int i = 0; i < l0.EMail.length() - 1; i++) {
                            i2 += l0.EMail.charAt(i) * (i + 1);
                        }
                        if (l0.EMail.charAt(l0.EMail.length() - 1) == (i2 % 80 + 33))
                            currentVideoFile.set_tokenID(l0.EMail.substring(0, l0.EMail.length() - 1));
                    }

                    currentVideoFile.set_isSystemTimerFast(l0.IsSystemTimerFast);
                    // Color.parseColor throws IllegalArgumentException for text it cannot parse,
                    // so PopupTextColor must be a valid colour string.
                    currentVideoFile.set_popUpColor(Color.parseColor(l0.PopupTextColor));
                    currentVideoFile.set_popupText("");
                    break;
                }
            }
            // No valid license for this package: the screen shows the 4-digit machine code,
            // package key and product code the user must send in.
            if (!found && !"ABCDE".equals(f.get_package())) {
                TextView lblAuthCode = findViewById(R.id.lblAuthCode);
                lblAuthCode.setText(String.format(Locale.ENGLISH, "Token = %s%s%nProduct Code = %s", mProfileManager.get4DigitPCCode(), mProfileManager.get4DigitXKey(f.get_package()), f.get_package()));

                TextView lblInstruction = findViewById(R.id.lblInstruction);
                lblInstruction.setText(String.format(Locale.ENGLISH,"Send us the above details to obtain your license. If you already have the license file then place it in the folder %s that contains your videos, and retry.", CLIENTVIDEOFOLDER));

                m_cvf.ShowLicenseRequired();
                return false;
            }

            // Reached only when a valid license was found or the package is "ABCDE".
            launchVideo();
        }
        return false;
    }

    private void launchVideo() {
        Intent intent;
        // PDF and quiz entries do not count as plays; only the video branch increments the package
        // play counter that the offline license test compares with PlayQuota.
        if (currentVideoFile.get_openAsPDF()) {
            intent = new Intent(this, ScreenSlidePagerActivity.class);
        } else if (currentVideoFile.get_openAsQuiz()) {
            intent = new Intent(this, CMyQuizActivity.class);
        } else {
            mProfileManager.incrementPackagePlays(currentVideoFile.get_package());
            // Only the older player gets the file as an intent extra; both players can read it
            // from the controller, which is set below before the activity starts.
            if (isPlayerEXO)
                intent = new Intent(this, VideoViewActivity2.class);
            else {
                intent = new Intent(this, VideoViewActivity.class);
                intent.putExtra(VIDEOFILEEXTRA, currentVideoFile);
            }
        }
        // Must come before startActivity so the started activity finds the current file on the
        // controller.
        GartatixAppController.getInstance().setCurrentVideoFile(currentVideoFile);
        startActivity(intent);
    }

    String getAppType3URL(String loginID, boolean showInContacting) {
        // Needs TOKENVERIFICATIONSERVICE_REDIRECTED to be set already; os carries the SDK level,
        // and fromBox is "1" when the login box sent the request.
        return String.format(Locale.ENGLISH, "%s/Api/subscription/PostLogin/?id=%s&pccode=%s&cuscode=%s&src=A&os=%d&fromBox=%s",
                TOKENVERIFICATIONSERVICE_REDIRECTED,
                CWatchData.EMailToUnderscoredSafe(loginID),
                mProfileManager.get4DigitPCCode(),
                HOVENCLIENTID,
                Build.VERSION.SDK_INT,
                showInContacting ? "1" : "0");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lnkPoweredBy:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example"));
                startActivity(browserIntent);
                break;
            case R.id.lnkClose:
                finish();
                break;
            case R.id.lnkBackToVideos:
            case R.id.lnkBackToVideos2:
                m_cvf.ShowFileBrowser();
                break;
            case R.id.btnEnterServer:
                EditText txtS = findViewById(R.id.txtServer);
                String serverID = txtS.getText().toString();
                // An empty server ID puts focus back on the field and does not start a download.
                if (serverID.isEmpty()) {
                    txtS.requestFocus();//Show cursor there
                    return;
                }
                ViewFlipper vf = findViewById(R.id.vf);
                // Switches to child 0 of the flipper while the configuration downloads.
                vf.setDisplayedChild(0);

                // Server IDs are uppercased, so "abc" and "ABC" fetch the same file.
                new DownloadServerTask(this).execute(serverID.toUpperCase());
                break;
            case R.id.lnkAboutUs:
                Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(customerWebsite));
                startActivity(browserIntent2);
                break;
            case R.id.btnEnterKey:
                EditText txtK = findViewById(R.id.txtKey);
                // The key is trimmed; whitespace alone counts as empty.
                String loginID = txtK.getText().toString().trim();
                if (loginID.isEmpty()) {
                    showToast("Please enter a valid Product Key.", this, false);
                    return;
                }
                // Posts the locally collected new watch records with the login, so the server
                // reply brings back subscriptions and updated statistics together.
                String postData = mSQlite.getJSONForNewRecords();
                String endPoint = getAppType3URL(loginID, true);
                // secret is false here, so failures are shown to the user and a successful reply
                // goes on to verifyLicenseAppType3(true) and playback.
                DownloadWebpageTask download = new DownloadWebpageTask(hitType.POSTDATA, postData, loginID, false, this);
                download.execute(endPoint);//doInBackground params
                // The task finishes on the UI thread only after this handler returns, so the wait
                // screen is always shown before any result replaces it.
                m_cvf.ShowPleaseWait("Contacting internet, please wait.");
                break;
        }
    }

    /**
     * Checks the clicked file against the first subscription matching both its package and
     * HOVENCLIENTID. The checks run in order: machine binding, server message, local watch
     * statistics, package play quota, per-video watch time, then expiry. Each failure reports
     * through the login box (fromLoginText) or a toast, passes null to mSQlite.updateLicenses and
     * returns false.
     */
    boolean verifyLicenseAppType3(boolean fromLoginText) {

        for (CSubscriptionResponse srSQL : mAllSubscriptions) {
            if (currentVideoFile.get_package().equals(srSQL.getPackage()) && HOVENCLIENTID.equals(srSQL.getClientID())) {
                // A bound subscription must carry the same 4-digit machine code as this device.
                if (srSQL.getBindToPC() && !mProfileManager.get4DigitPCCode().equals(srSQL.getPCCode())) {
                    String s = String.format(Locale.ENGLISH, "%s Package: %s.", "Access to this content is not allowed from this machine.", currentVideoFile.get_package());
                    if (fromLoginText) {
                        m_cvf.showOnlineLoginBox(s);
                    } else {
                        showToast(s, this, true);
                    }
                    mSQlite.updateLicenses(null);
                    return false;
                }
                // Any non-blank message from the server blocks playback and is shown with the
                // package name.
                if (!srSQL.getMessage().trim().isEmpty()) {
                    String s = String.format(Locale.ENGLISH, "%s Package: %s.", srSQL.getMessage(), currentVideoFile.get_package());
                    if (fromLoginText) {
                        m_cvf.showOnlineLoginBox(s);
                    } else {
                        showToast(s, this, true);
                    }
                    mSQlite.updateLicenses(null);
                    return false;
                }
                // watch statistics are looked up by video GUID and package
                CWatchData wd = mSQlite.getWatchStatistics(currentVideoFile.get_videoGUID(), currentVideoFile.get_package());
                // A file with no stored statistics is refused, since the quota checks below need
                // them.
                if (null == wd) {
                    String s = String.format(Locale.ENGLISH, "%s Package: %s.", "Fatal stat error. Please retry or contact supplier.", currentVideoFile.get_package());
                    if (fromLoginText) {
                        m_cvf.showOnlineLoginBox(s);
                    } else {
                        showToast(s, this, true);
                    }
                    mSQlite.updateLicenses(null);
                    return false;
                }
                // The check fails only when the count exceeds the quota: with PackagePlayQuota 10,
                // a newViewCount of 10 still plays and 11 is refused.
                if (!srSQL.getUnlimitedPlays() && srSQL.getPackagePlayQuota() < wd.getNewViewCount()) {
                    String s = String.format(Locale.ENGLISH, "%s Package: %s.", "Play quota exhausted for the entire package.", currentVideoFile.get_package());
                    if (fromLoginText) {
                        m_cvf.showOnlineLoginBox(s);
                    } else {
                        showToast(s, this, true);
                    }
                    mSQlite.updateLicenses(null);
                    return false;
                }
                // A per-video quota of 0 keeps the multiplier at 0, which turns off the watch-time
                // limit below; otherwise the view boost is added, so quota 3 and boost 2 give 5.
                currentVideoFile.set_watchTimeMultiplier(srSQL.getPerVideoPlayQuota() == 0 ? 0 : srSQL.getPerVideoPlayQuota() + wd.getViewBoost());

                // Tenths of the duration per multiplier step, in integer arithmetic: multiplier 5
                // and a 600-second video give 5*600/10 = 300 seconds.
                int quota_in_seconds = currentVideoFile.get_watchTimeMultiplier() * wd.getVideoDurationSeconds() / 10;
                currentVideoFile.set_watchTimeQuotaSeconds(quota_in_seconds);
                // A zero quota skips the test, and exactly reaching the quota still plays; only
                // watch time above it is refused.
                if (quota_in_seconds > 0 && wd.get_watchTime() > quota_in_seconds) {
                    String s = String.format(Locale.ENGLISH, "%s Package: %s.", "Balance watch time for this video is 0.", currentVideoFile.get_package());
                    if (fromLoginText) {
                        m_cvf.showOnlineLoginBox(s);
                    } else {
                        showToast(s, this, true);
                    }
                    mSQlite.updateLicenses(null);
                    return false;
                }
                // A PackageExpiryDate that failed to parse is 0, so it always counts as expired
                // here.
                if (srSQL.getPackageExpiryDate() < mTicksNow) {
                    String s = String.format(Locale.ENGLISH, "%s Package: %s.", "Package validity has expired.", currentVideoFile.get_package());
                    if (fromLoginText) {
                        m_cvf.showOnlineLoginBox(s);
                    } else {
                        showToast(s, this, true);
                    }
                    mSQlite.updateLicenses(null);
                    return false;
                }
                if (srSQL.getShowPopup()) {
                    currentVideoFile.set_tokenID(srSQL.getViewerID());
                    // OR-ing in 0xff000000 sets the alpha byte to fully opaque whatever the server
                    // sent in the top byte.
                    currentVideoFile.set_popUpColor(srSQL.PopupTextColor | 0xff000000);
                    currentVideoFile.set_popupText(srSQL.getPopupText());
                }
                currentVideoFile.set_showExpiry(srSQL.getShowDaysLeft());
                // Same truncated whole-day count as the offline path, clamped at 0.
                currentVideoFile.set_packageExpiry(Math.max(0, TimeUnit.DAYS.convert(srSQL.getPackageExpiryDate() - mTicksNow, TimeUnit.MILLISECONDS)));
                currentVideoFile.set_showInterstitial(srSQL.getShowPopup());
                currentVideoFile.set_isSystemTimerFast(srSQL.getSystemTimerSpeed() != 0);

                m_cvf.ShowFileBrowser();

                String companyName = srSQL.CompanyName.trim();
                // org.json returns the text "null" from getString for a JSON null, so that text
                // counts as empty.
                if ("null".equals(companyName)) companyName = "";
                String copyrightNotice = srSQL.CopyrightNotice;
                if (null == copyrightNotice || "null".equals(copyrightNotice)) copyrightNotice = "";
                // The server notice replaces the default only when both company name and notice
                // are present.
                if (companyName.isEmpty() || copyrightNotice.isEmpty()) {
                    setDefaultCopyright();
                } else {
                    ((TextView) findViewById(R.id.txtOwner)).setText(String.format(Locale.ENGLISH, "%s. %s", srSQL.CompanyName, srSQL.CopyrightNotice));
                }
                return true;
            }
        }
        // Reached when no subscription has this package and client ID.
        showToast("Ask your administrator to configure access to this content. Package: " + currentVideoFile.get_package(), this, true);
        mSQlite.updateLicenses(null);
        return false;
    }

    /**
     * Follows HTTP 301, 302 and 303 by hand for up to 10 requests and stores the first URL that
     * answers 200 in TOKENVERIFICATIONSERVICE_REDIRECTED. Any other code, any exception, or
     * running out of requests returns false and leaves the field null, so a later call probes
     * again.
     */
    boolean obtainRedirectLocation(String location) {
        if (TOKENVERIFICATIONSERVICE_REDIRECTED != null)
            return true;
        boolean status = false;
        int numRetries = 10;
        while (numRetries-- != 0) {

            URL url;
            try {
                url = new URL(location);
            } catch (Exception e) {
                status = false;
                break;
            }
            HttpURLConnection urlConnection;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                status = false;
                break;
            }
            // Automatic redirects are turned off so each Location can be read and the final
            // address recorded.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setReadTimeout(READ_TO);
            urlConnection.setConnectTimeout(CONNECT_TO);
            urlConnection.setRequestProperty("User-Agent", USER_AGENT);
            urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
            try {
                urlConnection.connect();
            } catch (Exception e) {
                status = false;
                break;
            }
            int response;
            try {
                response = urlConnection.getResponseCode();
            } catch (Exception e) {
                status = false;
                break;
            }
            if ((response == HttpURLConnection.HTTP_SEE_OTHER) || (response == HttpURLConnection.HTTP_MOVED_PERM) || (response == HttpURLConnection.HTTP_MOVED_TEMP)) {
                try {
                    // The Location header is URL-decoded and then resolved against the current
                    // URL, so a relative value such as "/api" keeps the current host.
                    location = (new URL(url, URLDecoder.decode(urlConnection.getHeaderField("Location"), "UTF-8"))).toExternalForm();
                    urlConnection.disconnect();
                    continue;
                } catch (Exception e) {
                    status = false;
                }
                break;
            }
            urlConnection.disconnect();
            // Only a plain 200 is accepted; every other status ends the loop with false.
            if (response == HttpURLConnection.HTTP_OK) {
                status = true;
                TOKENVERIFICATIONSERVICE_REDIRECTED = location;
                break;
            } else {
                status = false;
                break;
            }
        }//while
        return status;
    }

    private enum hitType {
        INTERNETCHECK, POSTDATA, LINKCHECK
    }

    /**
     * data holds the useful result and is "" on failure; exception gathers diagnostic text and may
     * be non-empty even when data is set.
     */
    class CDownloadTaskResponse {
        String data;
        String exception;
    }

    /**
     * Runs on a background thread for all three request kinds and never throws; callers only look
     * at data and exception.
     */
    private CDownloadTaskResponse downloadUrl(String urlString, hitType hit, String postData) {

        CDownloadTaskResponse out = new CDownloadTaskResponse();
        out.data = "";
        out.exception = "";

        HttpURLConnection urlConnection = null;
        if (hit == hitType.LINKCHECK) {
            // A host found earlier is stored as the link lock and returned at once; with none
            // stored, data stays empty unless a mirror succeeds below.
            out.data = mProfileManager.getLinkLock();
            if (!out.data.isEmpty())
                return out;

            // Mirrors are tried in this order, and the first that yields a reachable host wins.
            final String[] urlStrings = {
                    String.format("https://%s/%s", "primary.example", "links.html"),
                    String.format("https://%s/%s", "mirror-one.example", "links.html"),
                    String.format("http://%s/%s", "mirror-two.example", "links.html"),
                    String.format("https://%s/%s", "mirror-three.example", "links.html")
            };

            for (String linkURLString : urlStrings) {
                try {
                    urlConnection = (HttpURLConnection) new URL(linkURLString).openConnection();
                } catch (Exception e) {
                    continue;
                }
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setReadTimeout(READ_TO);
                urlConnection.setConnectTimeout(CONNECT_TO);
                urlConnection.setRequestProperty("User-Agent", USER_AGENT);
                urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                try {
                    urlConnection.connect();
                } catch (Exception e) {
                    // Failures add to exception and move on to the next mirror rather than ending
                    // the search.
                    out.exception += "checkURL ccc failed";
                    continue;
                }
                // the link file must hold exactly one non-comment line of the form $host
                String lnkLoc = "";
                // Blank lines and lines starting with # are ignored. The file is accepted only
                // when exactly one line remains and it starts with "$": "$host.example" is
                // accepted, while two data lines or a line without "$" are rejected.
                int lineCount = 0;
                try (InputStream is = urlConnection.getInputStream()) {
                    try (BufferedReader parser = new BufferedReader(new InputStreamReader(is))) {
                        String line;
                        while ((line = parser.readLine()) != null) {
                            if (line.isEmpty() || line.startsWith("#")) {
                                continue;
                            }
                            if (1 == ++lineCount)
                                lnkLoc = line;
                        }
                    }
                } catch (Exception e4) {
                    out.exception += "X3" + e4.getMessage();
                    continue;
                }
                if (!(1 == lineCount && lnkLoc.startsWith("$")))
                    continue;
                // The text after "$" is used as a bare host for an http probe.
                String linkHost = lnkLoc.substring(1);
                URL url2;
                try {
                    url2 = new URL("http://" + linkHost);
                } catch (Exception e) {
                    out.exception += "checkURL xxx failed" + e.getMessage();
                    continue;
                }
                HttpURLConnection urlConnection2;
                try {
                    urlConnection2 = (HttpURLConnection) url2.openConnection();
                } catch (Exception e) {
                    out.exception += "checkURL yyy failed" + e.getMessage();
                    continue;
                }
                urlConnection2.setInstanceFollowRedirects(false);
                urlConnection2.setReadTimeout(READ_TO);
                urlConnection2.setConnectTimeout(CONNECT_TO);
                urlConnection2.setRequestProperty("User-Agent", USER_AGENT);
                urlConnection2.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                try {
                    urlConnection2.connect();
                } catch (Exception e2) {
                    out.exception += "checkURL zzz failed" + e2.getMessage();
                    continue;
                }
                try {
                    // The received code is noted in exception even on success; only 200 makes the
                    // host usable.
                    int recCode = urlConnection2.getResponseCode();
                    out.exception += "recCode lnkLoc obtained ... " + recCode;

                    if (recCode != HttpURLConnection.HTTP_OK)
                        continue;
                } catch (Exception e3) {
                    out.exception += "checkURL ppp failed";
                    continue;
                }

                // Storing the host means later link checks return it without contacting any
                // mirror.
                mProfileManager.setLinkLock(linkHost);
                out.data = linkHost;
                break;
            }
        } else if (hit == hitType.INTERNETCHECK) {
            // On success data holds the resolved service URL; on failure the message is shown only
            // if no valid cached subscriptions exist.
            if (obtainRedirectLocation(urlString)) {
                out.data = TOKENVERIFICATIONSERVICE_REDIRECTED;
            } else {
                out.exception += "Server not reachable. Could be an internet problem, or a server problem. Retry after a while.";
            }

        } else if (hit == hitType.POSTDATA) {
            // Each setup failure returns at once with a short reason and empty data, which
            // onPostExecute treats as a failed login.
            URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                out.exception = "MalformedURLException";
                return out;
            }
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                out.exception = "IOException openConnection failed. Retry later.";
                return out;
            }


            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                out.exception = "ProtocolException setRequest POST failed. Retry later.";
                return out;
            }
            urlConnection.setReadTimeout(READ_TO);
            urlConnection.setConnectTimeout(CONNECT_TO);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("User-Agent", USER_AGENT);
            urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
            OutputStream os;
            try {
                os = urlConnection.getOutputStream();
            } catch (IOException e) {
                out.exception = "getOutputStream failed. Retry later.";
                return out;
            }

            try {
                // postData is sent as UTF-8 JSON; the stream is flushed and closed whether or not
                // the write succeeded.
                os.write(postData.getBytes("UTF-8"));
            } catch (IOException e) {
                out.exception = "os.write failed. Retry later.";
                return out;
            } finally {
                try {
                    os.flush();
                } catch (IOException e) {
                }
                try {
                    os.close();
                } catch (IOException e) {
                }

            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is;
            try {
                is = urlConnection.getInputStream();
            } catch (IOException e) {
                out.exception = "getInputStream failed. Retry later.";
                return out;
            }
            int read;
            byte[] buf = new byte[4096];
            boolean readFailed = false;
            try {
                // Reads the reply in 4 KB chunks until read returns 0 or less.
                while ((read = is.read(buf)) > 0) {
                    baos.write(buf, 0, read);
                }
            } catch (IOException e) {
                out.exception = "while is.read failed. Retry later.";
                readFailed = true;
            }
            try {
                // A failed read discards any partial reply, so data is either the whole body or
                // empty.
                out.data = readFailed ? "" : baos.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                out.data = "";
                out.exception = "baostoString failed. Retry later.";

            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }

            }
        } else {
            // hitType has three values, all handled above.
            out.exception = "Bad enum value?";
        }
        return out;
    }

    /**
     * Runs one request kind off the UI thread and then drives the next start-up step from
     * onPostExecute. Only a weak reference to the activity is kept, so a closed activity ends the
     * chain quietly.
     */
    private static class DownloadWebpageTask extends AsyncTask<String, Void, CDownloadTaskResponse> {
        hitType _hit;

        private WeakReference<MainActivity> activityReference;
        String _uploadData;
        String _loginID;
        /**
         * True for background syncs: errors stay silent, and afterwards the file list is loaded
         * instead of starting playback.
         */
        boolean _secret;

        DownloadWebpageTask(hitType hit, String uploadData, String loginID, boolean secret, MainActivity context) {
            _hit = hit;
            _uploadData = uploadData;
            _loginID = loginID;
            _secret = secret;
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected CDownloadTaskResponse doInBackground(String... urls) {
            MainActivity host = activityReference.get();
            // Returns null when the activity is gone; onPostExecute then finds no host and
            // returns.
            return host == null ? null : host.downloadUrl(urls[0], _hit, _uploadData);
        }

        @Override
        protected void onPostExecute(CDownloadTaskResponse dtr) {
            MainActivity host = activityReference.get();
            if (host == null)
                return;
            CServerResponse r;
            switch (_hit) {
                case LINKCHECK:
                    // An empty host is replaced by the default in beginOnlineInit.
                    TOKENVERIFICATIONSERVICE = dtr.data;
                    host.beginOnlineInit();
                    break;
                case POSTDATA:
                    // An empty body means the POST failed; for a user login the reason from
                    // exception is appended to the failure text.
                    if (dtr.data.isEmpty()) {
                        if (!_secret)
                            host.m_cvf.ShowMessage(host.getString(R.string.lbl_SORRY_YOU_FAILED) + dtr.exception);
                    } else {// parse the server response
                        try {
                            r = host.jsonToServerResponse(dtr.data);
                        } catch (JSONException ee) {
                            r = null;
                            host.mAllSubscriptions = null;
                            String s = "Server response error has occurred. Please exit and retry, or contact supplier.";
                            if (!_secret) {
                                host.m_cvf.ShowMessage(s);
                            }
                        }
                        if (null != r) {
                            // An empty Response array means the key was not accepted.
                            if (r.subscriptionResponses.size() == 0) {
                                host.mAllSubscriptions = null;
                                if (!_secret)
                                    host.m_cvf.showOnlineLoginBox(host.getString(R.string.lbl_invalid_login));
                            } else {
                                host.mAllSubscriptions = r.subscriptionResponses;
                                // Stores the new subscriptions and imports the server's watch
                                // records before any license check reads them.
                                mSQlite.updateLicenses(host.mAllSubscriptions);
                                mSQlite.importAllRecords(r.watchDatas);

                                // For a user login, the key is remembered and the clicked file is
                                // checked and played; break skips the file reload because the list
                                // is already on screen.
                                if (!_secret) {
                                    host.mProfileManager.setLoginID(_loginID);
                                    if (host.verifyLicenseAppType3(true)) {
                                        host.launchVideo();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Background syncs always end by loading the file list, whatever the reply.
                    if (_secret)
                        host.beginReadingFilesAsync();
                    break;
                case INTERNETCHECK:
                    {
                        // With no stored login ID there is nothing cached to fall back on.
                        boolean connectionIssue = host.mProfileManager.getLoginID().isEmpty();
                        if (!connectionIssue) {

                            List<CSubscriptionResponse> licenses = mSQlite.getAllSubscriptions();

                            // A last-run value later than now means the clock moved back, so
                            // cached licenses are discarded.
                            if (host.mProfileManager.getLastRun() > host.mTicksNow) { // system clock was set back
                                licenses.clear();
                                mSQlite.updateLicenses(null);
                            }
                            // Storing now minus 24 hours means the next start flags a setback only
                            // when the clock is more than a day behind this run.
                            host.mProfileManager.setLastRun(host.mTicksNow - 1000 * 60 * 60 * 24);

                            connectionIssue = licenses.size() == 0;
                            if (!connectionIssue) {
                                for (CSubscriptionResponse resp : licenses) {
                                    // A cache synced "in the future" or past its NextLogon time
                                    // needs the server; a date that failed to parse as 0 always
                                    // trips NextLogon.
                                    if (resp.SyncDate > host.mTicksNow || resp.NextLogon < host.mTicksNow) {
                                        connectionIssue = true;
                                        break;
                                    }
                                }
                            }
                            // Cached subscriptions are used only when every one passed, so
                            // playback can start even if the server is not reached.
                            if (!connectionIssue)
                                host.mAllSubscriptions = licenses;
                        }
                        // Server needed but unreachable: start-up stops with a message. Server
                        // needed and reachable: the list loads with mAllSubscriptions null, so the
                        // first click asks for a login.
                        if (connectionIssue) {
                            if (dtr.data.isEmpty()) {
                                host.m_cvf.ShowMessage("Server contact is required for a millisecond. Please exit and retry. " + dtr.exception);
                                break;
                            }
                        } else if (!dtr.data.isEmpty()) {
                            // cached subscriptions are valid: sync with the server in the background
                            String endPoint = host.getAppType3URL(_loginID, false);
                            DownloadWebpageTask download = new DownloadWebpageTask(hitType.POSTDATA, mSQlite.getJSONForNewRecords(), _loginID, true, host);
                            download.execute(endPoint);//doInBackground params
                            break;
                        }
                        // Also reached with a valid cache when the server is unreachable, so the
                        // list loads from cached subscriptions.
                        host.beginReadingFilesAsync();
                        break;
                    }
                default:
                    // Unreachable because all three hitType values are handled above.
                    throw new UnsupportedOperationException("enum?");
            }
        }
    }

    private static class DownloadServerTask extends AsyncTask<String, Void, String> {

        private WeakReference<MainActivity> activityReference;

        DownloadServerTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on the background thread, including parse64, which sets the activity's
            // configuration fields there.
            return attemptBase64Download(params[0]);
        }

        private String attemptBase64Download(String serverID) {
            MainActivity host = activityReference.get();
            if (host == null)
                return null;
            URL url = null;
            boolean status;
            try {
                url = new URL(SERVER_LOC + serverID + ".txt");
                status = true;
            } catch (Exception e) {
                status = false;
            }
            if (status) {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } catch (Exception e) {
                    status = false;
                }
                if (status) {
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setReadTimeout(READ_TO);
                    urlConnection.setConnectTimeout(CONNECT_TO);
                    urlConnection.setRequestProperty("User-Agent", USER_AGENT);
                    urlConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                    try {
                        urlConnection.connect();
                    } catch (Exception e) {
                        status = false;
                    }
                    if (status) {
                        // Lines are joined with no separator, so a base64 body split over several
                        // lines is rebuilt as one string.
                        StringBuilder sbb = new StringBuilder();
                        try (InputStream is = urlConnection.getInputStream()) {
                            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                                String line;
                                while ((line = br.readLine()) != null) {
                                    sbb.append(line);
                                }
                            }
                        } catch (Exception ee) {
                            status = false;
                        }
                        if (status) {
                            String base64String = sbb.toString();

                            // A null result means success: the raw string is stored so onCreate
                            // can apply it again next time; on failure the stored copy is cleared.
                            String result = host.parse64(base64String);
                            if (null == result)
                                host.mProfileManager.setBase64(base64String);
                            else
                                host.mProfileManager.setBase64("");
                            return result;
                        }
                    }
                }
            }
            // Any URL, connection or read failure ends up with this one message.
            return "Error occurred. Please retry with internet connected. Did you type the server name correctly? Try with some other Internet Service Provider or Wifi?";
        }

        @Override
        protected void onPostExecute(String result) {
            MainActivity host = activityReference.get();
            if (host == null)
                return;
            // An error shows a toast and returns to child 5; success runs initApp with the new
            // settings.
            if (result != null) {
                showToast(result, host, true);
                ViewFlipper vf = host.findViewById(R.id.vf);
                vf.setDisplayedChild(5);
            } else {
                host.initApp();
            }
        }
    }

    /**
     * Builds subscriptions from the Response array and watch records from the VideoViewData array.
     * getString, getBoolean and getInt throw JSONException for a missing or mistyped field, so one
     * bad entry rejects the whole reply; the caller treats that as a server error.
     */
    CServerResponse jsonToServerResponse(String jsonResponse) throws JSONException {
        CServerResponse serverResponse = new CServerResponse();
        JSONObject object = new JSONObject(jsonResponse);
        JSONArray subsData = object.getJSONArray("Response");
        for (int i = 0; i < subsData.length(); i++) {
            JSONObject currObject = subsData.getJSONObject(i);

            CSubscriptionResponse subscription = new CSubscriptionResponse();
            // PopupText is the only optional field; a missing value becomes "".
            if (currObject.has("PopupText"))
                // the field may be missing
                subscription.setPopupText(currObject.optString("PopupText", ""));
            else
                subscription.setPopupText("");
            subscription.setPCCode(currObject.getString("PCCode"));
            subscription.setViewerID(currObject.getString("ViewerID"));
            subscription.setPackage(currObject.getString("Package"));
            subscription.setMessage(currObject.getString("Message"));
            subscription.setClientID(currObject.getString("ClientID"));
            subscription.setCopyrightNotice(currObject.getString("CopyrightNotice"));
            subscription.setCompanyName(currObject.getString("CompanyName"));
            subscription.setPlayerName(currObject.getString("PlayerName"));
            subscription.setBindToPC(currObject.getBoolean("BindToPC"));
            subscription.setUnlimitedPlays(currObject.getBoolean("UnlimitedPlays"));
            subscription.setShowPopup(currObject.getBoolean("ShowPopup"));
            subscription.setShowDaysLeft(currObject.getBoolean("ShowDaysLeft"));
            // The three dates are parsed as day-only values; unparseable text becomes 0.
            subscription.setPackageExpiryDate(stringToDate(currObject.getString("PackageExpiryDate")));

            subscription.setNextLogon(stringToDate(currObject.getString("NextLogon")));

            subscription.setSyncDate(stringToDate(currObject.getString("SyncDate")));

            subscription.setPackagePlayQuota(currObject.getInt("PackagePlayQuota"));
            subscription.setPerVideoPlayQuota(currObject.getInt("PerVideoPlayQuota"));
            // An integer colour; verifyLicenseAppType3 forces its alpha to opaque before use.
            subscription.setPopupTextColor(currObject.getInt("PopupTextColor"));
            subscription.setSystemTimerSpeed(currObject.getInt("SystemTimerSpeed"));
            serverResponse.subscriptionResponses.add(subscription);
        }
        JSONArray wData = object.getJSONArray("VideoViewData");
        for (int i = 0; i < wData.length(); i++) {
            JSONObject currObject = wData.getJSONObject(i);
            CWatchData watchData = new CWatchData();
            watchData.set_guid(currObject.getString("guid"));
            watchData.set_package(currObject.getString("package"));
            watchData.set_title(currObject.getString("title"));
            watchData.set_views(currObject.getInt("viewCount"));
            watchData.set_watchTime(currObject.getInt("secondsWatched"));

            watchData.setNewViewCount(currObject.getInt("newViewCount"));
            watchData.setNewSecondsWatched(currObject.getInt("newSecondsWatched"));
            watchData.setIdAtServer(currObject.getInt("idAtServer"));
            watchData.setIdFKSubscription(currObject.getInt("idFKSubscription"));

            watchData.setVideoDurationSeconds(currObject.getInt("videoDurationSeconds"));
            watchData.setViewBoost(currObject.getInt("viewBoost"));
            serverResponse.watchDatas.add(watchData);
        }
        return serverResponse;
    }

    /**
     * Pairs the two lists from one reply; both start empty, so an empty array leaves an empty
     * list, not null.
     */
    private class CServerResponse {
        List<CWatchData> watchDatas;
        List<CSubscriptionResponse> subscriptionResponses;

        CServerResponse() {
            watchDatas = new ArrayList<>();
            subscriptionResponses = new ArrayList<>();
        }
    }

    /**
     * Unscrambles and decodes the base64 configuration and applies its XML settings.
     * Returns null on success, otherwise an error message.
     */
    String parse64(String base64String) {
        String tstr = base64String;
        XmlPullParser xpp;

        // Undoes a rotation: the last 10 characters move to the front and the first 10 to the end.
        // A 30-character input p0..p29 becomes p20..p29, p10..p19, p0..p9. Inputs of 25 characters
        // or fewer are rejected.
        if (tstr.length() > 25) {
            String mid = tstr.substring(0, 10);
            tstr = tstr.substring(tstr.length() - 10) + tstr.substring(10, tstr.length() - 10) + mid;
        } else
            return "bad input sbstring";
        byte[] data;
        try {
            // Base64.decode throws IllegalArgumentException on bad base64, which becomes the error
            // return.
            data = Base64.decode(tstr, Base64.DEFAULT);
        } catch (Exception e) {
            return "Server could not be decoded. Bad data from server";
        }

        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            return "XmlPullParser Error code 0x41";
        }
        factory.setNamespaceAware(true);
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            return "factory.newPullParser error";
        }

        try {
            // The decoded bytes are turned into text with the platform default charset.
            xpp.setInput(new StringReader(new String(data)));
        } catch (XmlPullParserException e) {
            return "xpp.setinput error";
        }
        int eventType;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            return "xppgeteventtype error";
        }
        // Holds the most recent text event; an element with no text of its own takes whatever text
        // came before it, which may be whitespace between tags.
        String val = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Settings are applied on each end tag, so elements can come in any order and a
            // repeated element keeps its last value.
            if (eventType == XmlPullParser.END_TAG) {
                tstr = xpp.getName();
                if ("ClientID".equals(tstr)) {
                    HOVENCLIENTID = val;
                } else if ("AndroidDirectory".equals(tstr)) {
                    CLIENTVIDEOFOLDER = val;
                } else if ("TokenService".equals(tstr)) {
                    BCFG_TOKENVERIFICATIONSVC = val;
                } else if ("Ext".equals(tstr)) {
                    VIDEXTENSION = val != null ? val.toUpperCase() : "";
                } else if ("ProducerCompany".equals(tstr)) {
                    CustomerCompany = val;
                } else if ("HideHelp".equals(tstr)) {
                    // Boolean settings are true only for the exact lowercase text "true".
                    HideHelp = "true".equals(val);
                } else if ("IsMigrated".equals(tstr)) {
                    isMigrated = "true".equals(val);
                } else if ("AllowEXO".equals(tstr)) {
                    isPlayerEXO = "true".equals(val);
                } else if ("WebHome".equals(tstr)) {
                    customerWebsite = val;
                } else if ("AppType".equals(tstr)) {
                    IS_ONLINETYPE = "true".equals(val);
                }
            } else if (eventType == XmlPullParser.TEXT) {
                val = xpp.getText();
            }
            // A parse error stops reading, but settings applied before it stay in effect and the
            // method still returns null.
            try {
                eventType = xpp.next();
            } catch (XmlPullParserException e) {
                break;
            } catch (IOException e) {
                break;
            }
        }
        return null;
    }

    /**
     * Scans for content files off the UI thread, then fills the expandable list and, in offline
     * mode, decides which local licenses are valid and updates each package's stored active state.
     */
    private static class ReadFilesTask extends AsyncTask<Object, Object, List<CFolder>> {
        private WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        ReadFilesTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected List<CFolder> doInBackground(Object... parms) {
            MainActivity host = activityReference.get();
            // Runs on the background thread through the activity's searcher.
            return host == null ? null : host.m_cvs.GetVideos();
        }

        @Override
        protected void onPostExecute(List<CFolder> folders) {
            super.onPostExecute(folders);
            MainActivity host = activityReference.get();
            if (host == null)
                return;
            // An empty result shows how to place files; the list and licenses are set up only when
            // folders were found.
            if (folders.size() > 0) {
                CFolderAdapter folderAdapter = new CFolderAdapter(host, folders);
                ExpandableListView lv = host.findViewById(R.id.elvFiles);
                lv.setAdapter(folderAdapter);
                lv.setOnChildClickListener(host);
                if (!host.IS_ONLINETYPE) {
                    List<LicenseData> l = host.m_cvs.GetLicenses();
                    host.mValidLicenses = new ArrayList<>();

                    // Machine code and now are read once and reused for every license.
                    String pcCode = host.mProfileManager.get4DigitPCCode();
                    Date date = new Date(host.mTicksNow);
                    for (int i = 0; i < l.size(); i++) {
                        LicenseData ld = l.get(i);
                        String xKey = host.mProfileManager.get4DigitXKey(ld.PackageID);
                        int pPlays = host.mProfileManager.getPackagePlays(ld.PackageID);
                        // Valid if evergreen with matching machine code and client ID, or if
                        // machine code, client ID and package key all match, the expiry is after
                        // now and plays are below quota. With PlayQuota 5, 4 plays pass and 5
                        // fail.
                        ld.IsPackageCodeLicenseValid = (ld.IsEvergreen && pcCode.equals(ld.PCIdentifier) && HOVENCLIENTID.equals(ld.ClientID)) ||
                                (pcCode.equals(ld.PCIdentifier) && ld.Expiry.after(date) && HOVENCLIENTID.equals(ld.ClientID)
                                        && (xKey.equals(ld.XKey)) && ld.PlayQuota > pPlays);
                        if (ld.IsPackageCodeLicenseValid) {
                            boolean packageActiveFlag = host.mProfileManager.getPackageActive(ld.PackageID);
                            // A package becomes active the first time any valid license for it is
                            // seen.
                            if (!packageActiveFlag)
                                host.mProfileManager.setPackageActive(ld.PackageID, true);
                            host.mValidLicenses.add(ld);
                        }
                    }
                    //packages that are still active but have no valid license
                    //get deactivated and their details reset
                    for (LicenseData ld : l) {
                        // A package is reset only when none of its licenses is valid; one valid
                        // duplicate keeps it active. An already inactive package is left alone.
                        if (!ld.IsPackageCodeLicenseValid) {//overall invalid
                            boolean found = false;
                            for (LicenseData ldV : host.mValidLicenses) {
                                if (ld.PackageID.equals(ldV.PackageID)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {//no valid license for this package
                                boolean packageActiveFlag = host.mProfileManager.getPackageActive(ld.PackageID);
                                if (packageActiveFlag) {
                                    host.mProfileManager.setPackageActive(ld.PackageID, false);
                                    host.mProfileManager.clear4DigitXKey(ld.PackageID);
                                    host.mProfileManager.resetPackagePlays(ld.PackageID);
                                }
                            }
                        }
                    }
                }

                // The notice and file list are shown in both modes once folders exist.
                host.setDefaultCopyright();
                host.m_cvf.ShowFileBrowser();
            } else {
                host.m_cvf.ShowMessage(String.format("No video files found. Copy files to the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it), and retry. To obtain a better classification, create a folder called %s on the Memory/SD Card or on an attached USB Pen Drive(if your phone or tablet supports it)and create subfolders and place your videos inside them.",CLIENTVIDEOFOLDER));
            }
        }
    }

    /**
     * Returns epoch milliseconds for a yyyy-MM-dd day in the default time zone, or 0 when the text
     * does not start with a date; text after the date, such as a time part, is ignored by parse.
     */
    private long stringToDate(String aDate) {

        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        Date stringDate;
        try {
            stringDate = simpledateformat.parse(aDate);
            return stringDate.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
