/*
 * Carries one video's watch record between the database and the player. The fields are
 * package-private, so code in this package can assign them directly, while other code goes through
 * the accessors. The static EMailToUnderscoredSafe turns an e-mail address into a string made only
 * of letters, digits, '-' and '_'.
 */
package in.gartatix.vidlist;

/**
 * The watch statistics of one video of a package: the totals, what is new since the last sync
 * with the service, and the service's ids and quota values.
 */
public class CWatchData {
    String guid, _package, title;
    int views, watchTime, lastPlayPos; // watchTime in seconds, lastPlayPos in ms
    int newViewCount, newSecondsWatched, idAtServer, idFKSubscription, videoDurationSeconds, viewBoost;

    // Every character other than a letter, a digit, '-' or '_' becomes '_'.
    public static String EMailToUnderscoredSafe(String email) {
        return email.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    public void set_guid(String guid) {
        this.guid = guid;
    }

    public void set_package(String aPackage) {
        _package = aPackage;
    }

    public void set_title(String title) {
        this.title = title;
    }

    public int get_views() {
        return views;
    }

    public void set_views(int views) {
        this.views = views;
    }

    public int get_watchTime() {
        return watchTime;
    }

    public void set_watchTime(int watchTime) {
        this.watchTime = watchTime;
    }

    /**
     * lastPlayPos has no setter here; only code in this package can assign it, through the field.
     */
    public int get_lastPlayPos() {
        return lastPlayPos;
    }

    public int getNewViewCount() {
        return newViewCount;
    }

    public void setNewViewCount(int newViewCount) {
        this.newViewCount = newViewCount;
    }

    public void setNewSecondsWatched(int newSecondsWatched) {
        this.newSecondsWatched = newSecondsWatched;
    }

    public void setIdAtServer(int idAtServer) {
        this.idAtServer = idAtServer;
    }

    public void setIdFKSubscription(int idFKSubscription) {
        this.idFKSubscription = idFKSubscription;
    }

    public int getVideoDurationSeconds() {
        return videoDurationSeconds;
    }

    public void setVideoDurationSeconds(int videoDurationSeconds) {
        this.videoDurationSeconds = videoDurationSeconds;
    }

    public int getViewBoost() {
        return viewBoost;
    }

    public void setViewBoost(int viewBoost) {
        this.viewBoost = viewBoost;
    }
}
