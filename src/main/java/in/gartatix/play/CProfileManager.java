/*
 * Keeps this app's per-device settings in one private SharedPreferences file: the login id, a
 * stored base64 string, a link-lock value, the last-run time and, per package id, an active flag,
 * a play count and an install-time key. Global values use fixed short keys, and per-package values
 * use the key plus "_" plus the id. Writes go through apply(), so later reads in the same process
 * see the new value.
 */
package in.gartatix.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Locale;

class CProfileManager {
    private static final String PREFNAME = "andvid";

    /**
     * Short keys inside the prefs file; for example, the play count of package "p1" is stored
     * under "pkp_p1".
     */
    private final String LOGINID = "kp",
            INSTALLDATETIME = "idt",
            LASTRUNON = "lro",
            PACKAGEACTIVE = "pkgact",
            PACKAGEPLAYS = "pkp",
            LINKLOCK = "lok",
            BASE64 = "smpp";

    private Context m_ctxt;
    private SharedPreferences m_sp;

    CProfileManager(Context ctx) {
        m_ctxt = ctx;
        m_sp = ctx.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
    }

    String getBase64() {
        return m_sp.getString(BASE64, "");
    }

    void setBase64(String base64) {
        m_sp.edit().putString(BASE64, base64).apply();
    }

    String getLinkLock() {
        return m_sp.getString(LINKLOCK, "");
    }

    void setLinkLock(String package_id) {
        m_sp.edit().putString(LINKLOCK, package_id).apply();
    }

    String getLoginID() {
        return m_sp.getString(LOGINID, "");
    }

    void setLoginID(String loginID) {
        m_sp.edit().putString(LOGINID, loginID).apply();
    }

    long getLastRun() {
        return m_sp.getLong(LASTRUNON, 0);
    }

    void setLastRun(long time) {
        m_sp.edit().putLong(LASTRUNON, time).apply();
    }

    /**
     * Builds a digit from each of the first four characters of the device's ANDROID_ID by taking
     * its char code mod 9, so every digit is 0–8; for example '3' is 51 and 51 % 9 = 6.
     */
    String get4DigitPCCode() {
        if ("".equals(Settings.Secure.ANDROID_ID))
            return "7531";
        String android_id = Settings.Secure.getString(m_ctxt.getContentResolver(), Settings.Secure.ANDROID_ID);

        return String.format(Locale.ENGLISH, "%d%d%d%d",
                android_id.charAt(0) % 9,
                android_id.charAt(1) % 9,
                android_id.charAt(2) % 9,
                android_id.charAt(3) % 9);
    }

    /**
     * On the first call for an id, stores the current time plus 99999 ms and reuses it afterwards.
     * The key is its last four decimal digits, with one leading zero added when the remainder has
     * three digits, e.g. 527 becomes "0527".
     */
    String get4DigitXKey(String id) {
        long l = m_sp.getLong(INSTALLDATETIME + "_" + id, 0);
        if (0 == l) {
            l = System.currentTimeMillis() + 99999;
            m_sp.edit().putLong(INSTALLDATETIME + "_" + id, l).apply();
        }

        String s = String.valueOf((l % 10000));
        if (s.length() != 4)
            s = "0" + s;
        return s;
    }

    /**
     * Writing 0 makes the next get4DigitXKey call for this id store a fresh time and so yield a
     * new key.
     */
    void clear4DigitXKey(String id) {
        m_sp.edit().putLong(INSTALLDATETIME + "_" + id, 0).apply();
    }

    boolean getPackageActive(String id) {
        return m_sp.getBoolean(PACKAGEACTIVE + "_" + id, false);
    }

    void setPackageActive(String id, boolean active) {
        m_sp.edit().putBoolean(PACKAGEACTIVE + "_" + id, active).apply();
    }

    int getPackagePlays(String id) {
        return m_sp.getInt(PACKAGEPLAYS + "_" + id, 0);
    }

    void resetPackagePlays(String id) {
        m_sp.edit().putInt(PACKAGEPLAYS + "_" + id, 0).apply();
    }

    /**
     * Read-then-write on the same key returns the new count, e.g. 4 stored becomes 5.
     */
    int incrementPackagePlays(String id) {
        int plays = getPackagePlays(id) + 1;
        m_sp.edit().putInt(PACKAGEPLAYS + "_" + id, plays).apply();
        return plays;
    }
}
