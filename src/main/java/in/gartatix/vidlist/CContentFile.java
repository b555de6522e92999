/*
 * Value object for one content file. Path, title, package, guid, duration and whether it opens as
 * a PDF or a quiz are fixed at construction. The token, watermark text and colour, expiry,
 * interstitial, timer-speed and watch-time fields have setters and start at Java defaults. Being
 * Serializable lets VideoViewActivity receive it as an intent extra, while the application
 * controller holds one as the current file.
 */
package in.gartatix.vidlist;

import java.io.Serializable;

/**
 * A content file on the storage, named title.package.ext: a video, a PDF or a quiz. The licence
 * check fills in the watermark and quota values before the file is opened.
 */
public class CContentFile implements Serializable {
    /**
     * The guid and package together key this file's watch statistics row in CSQLite.
     */
    private final String _path, _videoName, _package, _videoGUID;
    private final int _videoDuration;
    private final boolean _openAsPDF, _openAsQuiz;

    /**
     * Null until their setters run.
     */
    private String _tokenID, _popupText;
    /**
     * Opaque white in ARGB, the only field here with a non-default starting value.
     */
    private int _popUpColor = 0xffffffff;
    /**
     * In VideoViewActivity, _showInterstitial decides whether the shared timer's divisor is set,
     * and _isSystemTimerFast picks 1 instead of 2 for it.
     */
    private boolean _showExpiry, _showInterstitial, _isSystemTimerFast;
    private long _packageExpiry;
    private int _watchTimeMultiplier, _watchTimeQuotaSeconds;

    public CContentFile(String path, String videoName, String pkg, String videoGUID, int videoDuration,
                        boolean openAsPDF, boolean openAsQuiz) {
        _path = path;
        _videoName = videoName;
        _package = pkg;
        _videoGUID = videoGUID;
        _videoDuration = videoDuration;
        _openAsPDF = openAsPDF;
        _openAsQuiz = openAsQuiz;
    }

    public String get_path() {
        return _path;
    }

    public String get_videoName() {
        return _videoName;
    }

    public String get_package() {
        return _package;
    }

    public String get_videoGUID() {
        return _videoGUID;
    }

    // seconds
    public int get_videoDuration() {
        return _videoDuration;
    }

    public boolean get_openAsPDF() {
        return _openAsPDF;
    }

    public boolean get_openAsQuiz() {
        return _openAsQuiz;
    }

    public String get_tokenID() {
        return _tokenID;
    }

    public void set_tokenID(String tokenID) {
        _tokenID = tokenID;
    }

    public int get_popUpColor() {
        return _popUpColor;
    }

    public void set_popUpColor(int popUpColor) {
        _popUpColor = popUpColor;
    }

    public String get_popupText() {
        return _popupText;
    }

    public void set_popupText(String popupText) {
        _popupText = popupText;
    }

    public boolean is_showExpiry() {
        return _showExpiry;
    }

    public void set_showExpiry(boolean showExpiry) {
        _showExpiry = showExpiry;
    }

    // days left
    public long get_packageExpiry() {
        return _packageExpiry;
    }

    public void set_packageExpiry(long packageExpiry) {
        _packageExpiry = packageExpiry;
    }

    public boolean is_showInterstitial() {
        return _showInterstitial;
    }

    public void set_showInterstitial(boolean showInterstitial) {
        _showInterstitial = showInterstitial;
    }

    public boolean is_isSystemTimerFast() {
        return _isSystemTimerFast;
    }

    public void set_isSystemTimerFast(boolean isSystemTimerFast) {
        _isSystemTimerFast = isSystemTimerFast;
    }

    public int get_watchTimeMultiplier() {
        return _watchTimeMultiplier;
    }

    public void set_watchTimeMultiplier(int watchTimeMultiplier) {
        _watchTimeMultiplier = watchTimeMultiplier;
    }

    public int get_watchTimeQuotaSeconds() {
        return _watchTimeQuotaSeconds;
    }

    public void set_watchTimeQuotaSeconds(int watchTimeQuotaSeconds) {
        _watchTimeQuotaSeconds = watchTimeQuotaSeconds;
    }
}
