package in.gartatix.vidlist;

import java.util.Date;

/**
 * One package's licence, as CLicenseFile reads it from a .SNKX file.
 */
public class LicenseData {
    public boolean IsEvergreen;
    public boolean IsNew;
    public int PlayCount;
    public int PlayQuota;
    public String PackageID;
    public Date Expiry;
    public Date LastPlayed;
    public String PCIdentifier;
    public String XKey;
    public String ClientID;
    public String EMail;
    public boolean AllowFullscreen;
    public boolean ShowPopup;
    public String PopupTextColor;
    public boolean TryDemolishAllOpenWindows;
    public boolean PreventVM;
    public boolean PreventDualMonitor;
    public boolean IsSystemTimerFast;
    public boolean ShowDaysLeft;
    /** Set by MainActivity once it has checked the licence against this device. */
    public boolean IsPackageCodeLicenseValid;
}
