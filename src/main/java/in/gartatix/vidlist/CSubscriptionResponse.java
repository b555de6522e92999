/*
 * Holds the values of one subscription entry so other code can read the package, binding, quota,
 * popup and date settings as plain data. Every field is public and most also have a get/set pair,
 * so an instance can be filled either by direct assignment or through the setters. No method
 * checks, converts or links values; each accessor only reads or writes its own field.
 */
package in.gartatix.vidlist;

/**
 * One subscription of the service's "Response" array: the package it opens for this viewer, its
 * binding, quotas and dates (millis), and the watermark.
 */
public class CSubscriptionResponse {
    /**
     * These stay null until set; nothing here trims, validates or defaults them.
     */
    public String PopupText, PCCode, ViewerID, Package, Message, ClientID, CopyrightNotice, CompanyName, PlayerName;
    /**
     * Defaults are false, so an entry that never sets them reads as unbound, quota-limited, with
     * no popup and no days-left display.
     */
    public boolean BindToPC, UnlimitedPlays, ShowPopup, ShowDaysLeft;
    /**
     * Default 0, which as a millisecond time is the start of the epoch, so an unset expiry reads
     * as already past.
     */
    public long PackageExpiryDate, NextLogon, SyncDate;
    /**
     * Default 0; nothing here tells a quota of zero apart from one that was never set.
     */
    public int PackagePlayQuota, PerVideoPlayQuota, PopupTextColor, SystemTimerSpeed;

    public String getPopupText() {
        return PopupText;
    }

    public void setPopupText(String popupText) {
        PopupText = popupText;
    }

    public String getPCCode() {
        return PCCode;
    }

    public void setPCCode(String PCCode) {
        this.PCCode = PCCode;
    }

    public String getViewerID() {
        return ViewerID;
    }

    public void setViewerID(String viewerID) {
        ViewerID = viewerID;
    }

    public String getPackage() {
        return Package;
    }

    public void setPackage(String aPackage) {
        Package = aPackage;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getClientID() {
        return ClientID;
    }

    public void setClientID(String clientID) {
        ClientID = clientID;
    }

    /**
     * These three setters, like those of NextLogon, SyncDate and PopupTextColor below, have no
     * matching getter; their values are reachable only through the public fields.
     */
    public void setCopyrightNotice(String copyrightNotice) {
        CopyrightNotice = copyrightNotice;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public void setPlayerName(String playerName) {
        PlayerName = playerName;
    }

    /**
     * The boolean accessors use the get prefix rather than is, so they pair by name with their
     * setters.
     */
    public boolean getBindToPC() {
        return BindToPC;
    }

    public void setBindToPC(boolean bindToPC) {
        BindToPC = bindToPC;
    }

    public boolean getUnlimitedPlays() {
        return UnlimitedPlays;
    }

    public void setUnlimitedPlays(boolean unlimitedPlays) {
        UnlimitedPlays = unlimitedPlays;
    }

    public boolean getShowPopup() {
        return ShowPopup;
    }

    public void setShowPopup(boolean showPopup) {
        ShowPopup = showPopup;
    }

    public boolean getShowDaysLeft() {
        return ShowDaysLeft;
    }

    public void setShowDaysLeft(boolean showDaysLeft) {
        ShowDaysLeft = showDaysLeft;
    }

    public long getPackageExpiryDate() {
        return PackageExpiryDate;
    }

    public void setPackageExpiryDate(long packageExpiryDate) {
        PackageExpiryDate = packageExpiryDate;
    }

    public void setNextLogon(long nextLogon) {
        NextLogon = nextLogon;
    }

    public void setSyncDate(long syncDate) {
        SyncDate = syncDate;
    }

    public int getPackagePlayQuota() {
        return PackagePlayQuota;
    }

    public void setPackagePlayQuota(int packagePlayQuota) {
        PackagePlayQuota = packagePlayQuota;
    }

    public int getPerVideoPlayQuota() {
        return PerVideoPlayQuota;
    }

    public void setPerVideoPlayQuota(int perVideoPlayQuota) {
        PerVideoPlayQuota = perVideoPlayQuota;
    }

    public void setPopupTextColor(int popupTextColor) {
        PopupTextColor = popupTextColor;
    }

    public int getSystemTimerSpeed() {
        return SystemTimerSpeed;
    }

    public void setSystemTimerSpeed(int systemTimerSpeed) {
        SystemTimerSpeed = systemTimerSpeed;
    }
}
