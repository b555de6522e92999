/*
 * SQLiteOpenHelper for one database at version 1 with two tables. subscriptions holds the full
 * list last received, which updateLicenses swaps in one transaction and getAllSubscriptions reads
 * back. watchdata holds one row per guid and package: getWatchData creates it on first play,
 * savePlaySeconds and savePlayPos change it, importAllRecords merges the service's values, and
 * getJSONForNewRecords sends it out while its new counters are above zero.
 */
package in.gartatix.vidlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the subscriptions last received from the service and the watch statistics of each video
 * (by guid and package), with the views and seconds not yet sent to the service.
 */
public class CSQLite extends SQLiteOpenHelper {
    private static final String DBNAME = "andvid.db";
    private static final String SUBSCRIPTIONS = "subscriptions", WATCHDATA = "watchdata";
    /**
     * Two placeholders, bound in guid then package order wherever this clause is used.
     */
    private static final String WHERE_VIDEO = "guid = ? AND package = ?";

    public CSQLite(Context context) {
        // With a version of 1, onCreate runs only when the database file does not yet exist.
        super(context, DBNAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The subscriptions table has no key, so each subscription is its own row; boolean fields
        // are stored as INTEGER 1 or 0.
        db.execSQL("CREATE TABLE " + SUBSCRIPTIONS + " (PopupText TEXT, PCCode TEXT, ViewerID TEXT, Package TEXT,"
                + " Message TEXT, ClientID TEXT, CopyrightNotice TEXT, CompanyName TEXT, PlayerName TEXT,"
                + " BindToPC INTEGER, UnlimitedPlays INTEGER, ShowPopup INTEGER, ShowDaysLeft INTEGER,"
                + " PackageExpiryDate INTEGER, NextLogon INTEGER, SyncDate INTEGER, PackagePlayQuota INTEGER,"
                + " PerVideoPlayQuota INTEGER, PopupTextColor INTEGER, SystemTimerSpeed INTEGER)");
        // The composite primary key makes guid and package unique together, so a guid may appear
        // once per package; counters default to 0, so a row inserted with only ids, title and
        // duration starts at zero.
        db.execSQL("CREATE TABLE " + WATCHDATA + " (guid TEXT NOT NULL, package TEXT NOT NULL, title TEXT,"
                + " views INTEGER DEFAULT 0, watchTime INTEGER DEFAULT 0, lastPlayPos INTEGER DEFAULT 0,"
                + " newViewCount INTEGER DEFAULT 0, newSecondsWatched INTEGER DEFAULT 0, idAtServer INTEGER DEFAULT 0,"
                + " idFKSubscription INTEGER DEFAULT 0, videoDurationSeconds INTEGER DEFAULT 0, viewBoost INTEGER DEFAULT 0,"
                + " PRIMARY KEY (guid, package))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Replaces all stored subscriptions; null deletes them all.
    public void updateLicenses(List<CSubscriptionResponse> subscriptions) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts commit together: if any step throws, endTransaction without
        // setTransactionSuccessful rolls back and the old subscriptions remain.
        db.beginTransaction();
        try {
            // A null where clause deletes every row.
            db.delete(SUBSCRIPTIONS, null, null);
            if (subscriptions != null) {
                for (CSubscriptionResponse s : subscriptions) {
                    ContentValues cv = new ContentValues();
                    cv.put("PopupText", s.PopupText);
                    cv.put("PCCode", s.PCCode);
                    cv.put("ViewerID", s.ViewerID);
                    cv.put("Package", s.Package);
                    cv.put("Message", s.Message);
                    cv.put("ClientID", s.ClientID);
                    cv.put("CopyrightNotice", s.CopyrightNotice);
                    cv.put("CompanyName", s.CompanyName);
                    cv.put("PlayerName", s.PlayerName);
                    // ContentValues stores a Boolean as 1 or 0, which getAllSubscriptions turns
                    // back into a boolean with != 0.
                    cv.put("BindToPC", s.BindToPC);
                    cv.put("UnlimitedPlays", s.UnlimitedPlays);
                    cv.put("ShowPopup", s.ShowPopup);
                    cv.put("ShowDaysLeft", s.ShowDaysLeft);
                    cv.put("PackageExpiryDate", s.PackageExpiryDate);
                    cv.put("NextLogon", s.NextLogon);
                    cv.put("SyncDate", s.SyncDate);
                    cv.put("PackagePlayQuota", s.PackagePlayQuota);
                    cv.put("PerVideoPlayQuota", s.PerVideoPlayQuota);
                    cv.put("PopupTextColor", s.PopupTextColor);
                    cv.put("SystemTimerSpeed", s.SystemTimerSpeed);
                    db.insert(SUBSCRIPTIONS, null, cv);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<CSubscriptionResponse> getAllSubscriptions() {
        List<CSubscriptionResponse> list = new ArrayList<>();
        // All-null arguments read every column of every row; the cursor is closed even when
        // getColumnIndexOrThrow throws for a missing column.
        try (Cursor c = getReadableDatabase().query(SUBSCRIPTIONS, null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                CSubscriptionResponse s = new CSubscriptionResponse();
                s.PopupText = c.getString(c.getColumnIndexOrThrow("PopupText"));
                s.PCCode = c.getString(c.getColumnIndexOrThrow("PCCode"));
                s.ViewerID = c.getString(c.getColumnIndexOrThrow("ViewerID"));
                s.Package = c.getString(c.getColumnIndexOrThrow("Package"));
                s.Message = c.getString(c.getColumnIndexOrThrow("Message"));
                s.ClientID = c.getString(c.getColumnIndexOrThrow("ClientID"));
                s.CopyrightNotice = c.getString(c.getColumnIndexOrThrow("CopyrightNotice"));
                s.CompanyName = c.getString(c.getColumnIndexOrThrow("CompanyName"));
                s.PlayerName = c.getString(c.getColumnIndexOrThrow("PlayerName"));
                s.BindToPC = c.getInt(c.getColumnIndexOrThrow("BindToPC")) != 0;
                s.UnlimitedPlays = c.getInt(c.getColumnIndexOrThrow("UnlimitedPlays")) != 0;
                s.ShowPopup = c.getInt(c.getColumnIndexOrThrow("ShowPopup")) != 0;
                s.ShowDaysLeft = c.getInt(c.getColumnIndexOrThrow("ShowDaysLeft")) != 0;
                // The date fields are read with getLong so all 64 bits of the stored value come
                // back.
                s.PackageExpiryDate = c.getLong(c.getColumnIndexOrThrow("PackageExpiryDate"));
                s.NextLogon = c.getLong(c.getColumnIndexOrThrow("NextLogon"));
                s.SyncDate = c.getLong(c.getColumnIndexOrThrow("SyncDate"));
                s.PackagePlayQuota = c.getInt(c.getColumnIndexOrThrow("PackagePlayQuota"));
                s.PerVideoPlayQuota = c.getInt(c.getColumnIndexOrThrow("PerVideoPlayQuota"));
                s.PopupTextColor = c.getInt(c.getColumnIndexOrThrow("PopupTextColor"));
                s.SystemTimerSpeed = c.getInt(c.getColumnIndexOrThrow("SystemTimerSpeed"));
                list.add(s);
            }
        }
        return list;
    }

    // The service's values replace those of the same guid and package; the local play position stays.
    public void importAllRecords(List<CWatchData> records) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Each record is an upsert: the matching row is updated, and a new one is inserted
            // only when none matched.
            for (CWatchData wd : records) {
                ContentValues cv = new ContentValues();
                cv.put("guid", wd.guid);
                cv.put("package", wd._package);
                cv.put("title", wd.title);
                cv.put("views", wd.views);
                cv.put("watchTime", wd.watchTime);
                cv.put("newViewCount", wd.newViewCount);
                cv.put("newSecondsWatched", wd.newSecondsWatched);
                cv.put("idAtServer", wd.idAtServer);
                cv.put("idFKSubscription", wd.idFKSubscription);
                cv.put("videoDurationSeconds", wd.videoDurationSeconds);
                cv.put("viewBoost", wd.viewBoost);
                // lastPlayPos is never put into cv, so an update leaves the stored position as it
                // is and an insert starts it at the column default 0.
                if (db.update(WATCHDATA, cv, WHERE_VIDEO, new String[]{wd.guid, wd._package}) == 0)
                    db.insert(WATCHDATA, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // The row of this video, or null.
    public CWatchData getWatchStatistics(String guid, String pkg) {
        // The primary key allows at most one matching row, so only the first is read.
        try (Cursor c = getReadableDatabase().query(WATCHDATA, null, WHERE_VIDEO, new String[]{guid, pkg}, null, null, null)) {
            return c.moveToFirst() ? toWatchData(c) : null;
        }
    }

    // The row of this video, inserted with zeros when there is none.
    public CWatchData getWatchData(String guid, String pkg, String title, int durationSecs) {
        CWatchData wd = getWatchStatistics(guid, pkg);
        if (wd == null) {
            ContentValues cv = new ContentValues();
            cv.put("guid", guid);
            cv.put("package", pkg);
            cv.put("title", title);
            cv.put("videoDurationSeconds", durationSecs);
            // Only ids, title and duration are given; the re-read below returns the row with every
            // other column at its default 0.
            getWritableDatabase().insert(WATCHDATA, null, cv);
            wd = getWatchStatistics(guid, pkg);
        }
        return wd;
    }

    public void savePlayPos(int ms, String guid) {
        // Matches on guid alone, so every row with this guid gets the position, whatever its
        // package.
        getWritableDatabase().execSQL("UPDATE " + WATCHDATA + " SET lastPlayPos = ? WHERE guid = ?",
                new Object[]{ms, guid});
    }

    // One viewing of secs seconds.
    public void savePlaySeconds(int secs, String guid, String pkg) {
        // Adds secs to both the running and the unsent totals and one to both view counts: with
        // views 2, watchTime 100 and secs 30 the row becomes views 3 and watchTime 130, and the
        // new counters rise by 1 and 30. A guid and package with no row change nothing.
        getWritableDatabase().execSQL("UPDATE " + WATCHDATA + " SET watchTime = watchTime + ?,"
                        + " newSecondsWatched = newSecondsWatched + ?, views = views + 1, newViewCount = newViewCount + 1"
                        + " WHERE " + WHERE_VIDEO,
                new Object[]{secs, secs, guid, pkg});
    }

    // The rows with views or seconds not yet sent, as the service's VideoViewData; "[]" when none.
    public String getJSONForNewRecords() {
        JSONArray a = new JSONArray();
        // Selects only rows with unsent views or seconds; reading them does not reset those
        // counters.
        try (Cursor c = getReadableDatabase().query(WATCHDATA, null, "newViewCount > 0 OR newSecondsWatched > 0",
                null, null, null, null)) {
            while (c.moveToNext()) {
                CWatchData wd = toWatchData(c);
                JSONObject o = new JSONObject();
                o.put("guid", wd.guid);
                o.put("package", wd._package);
                o.put("title", wd.title);
                // The stored views and watchTime go out under the keys viewCount and
                // secondsWatched, while the other keys keep their column names.
                o.put("viewCount", wd.views);
                o.put("secondsWatched", wd.watchTime);
                o.put("newViewCount", wd.newViewCount);
                o.put("newSecondsWatched", wd.newSecondsWatched);
                o.put("idAtServer", wd.idAtServer);
                o.put("idFKSubscription", wd.idFKSubscription);
                o.put("videoDurationSeconds", wd.videoDurationSeconds);
                o.put("viewBoost", wd.viewBoost);
                a.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e); // only for a non-finite number, which an int never is
        }
        return a.toString();
    }

    /**
     * Columns are found by name, so the table's column order does not matter; the cursor must
     * already be on a row.
     */
    private static CWatchData toWatchData(Cursor c) {
        CWatchData wd = new CWatchData();
        wd.guid = c.getString(c.getColumnIndexOrThrow("guid"));
        wd._package = c.getString(c.getColumnIndexOrThrow("package"));
        wd.title = c.getString(c.getColumnIndexOrThrow("title"));
        wd.views = c.getInt(c.getColumnIndexOrThrow("views"));
        wd.watchTime = c.getInt(c.getColumnIndexOrThrow("watchTime"));
        wd.lastPlayPos = c.getInt(c.getColumnIndexOrThrow("lastPlayPos"));
        wd.newViewCount = c.getInt(c.getColumnIndexOrThrow("newViewCount"));
        wd.newSecondsWatched = c.getInt(c.getColumnIndexOrThrow("newSecondsWatched"));
        wd.idAtServer = c.getInt(c.getColumnIndexOrThrow("idAtServer"));
        wd.idFKSubscription = c.getInt(c.getColumnIndexOrThrow("idFKSubscription"));
        wd.videoDurationSeconds = c.getInt(c.getColumnIndexOrThrow("videoDurationSeconds"));
        wd.viewBoost = c.getInt(c.getColumnIndexOrThrow("viewBoost"));
        return wd;
    }
}
