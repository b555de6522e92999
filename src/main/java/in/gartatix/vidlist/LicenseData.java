/*
 * A plain holder with public fields and no logic. CVideoSearcher.readLicense fills every field
 * except IsPackageCodeLicenseValid, which stays false until other code sets it.
 */
package in.gartatix.vidlist;

import java.util.Date;

/**
 * One offline licence, read from a *.lic file: the package it opens, the client, device and key
 * it is bound to, its expiry and how the watermark shows.
 */
public class LicenseData {
    public String PackageID, ClientID, PCIdentifier, XKey, EMail;
    public String PopupTextColor; // #RRGGBB
    public Date Expiry;
    public boolean IsEvergreen, ShowDaysLeft, ShowPopup, IsSystemTimerFast;
    public int PlayQuota;
    public boolean IsPackageCodeLicenseValid;
}
