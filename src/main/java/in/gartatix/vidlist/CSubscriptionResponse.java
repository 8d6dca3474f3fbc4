/*
 * Holds one license record as plain fields with getters and setters. CSQLite.getAllSubscriptions
 * fills it from a database row, and CSQLite.updateLicenses reads it to write rows back. The flag
 * fields are Boolean objects, so they stay null until set, while numeric fields start at 0 and
 * strings at null. Several fields are public and have package-private getters, so code in the
 * package can also read or assign them directly. toString renders a subset of the fields.
 */
package in.gartatix.vidlist;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CSubscriptionResponse {
    private String Package;
    private String Message;
    private int PackagePlayQuota;
    /**
     * Null until set; getAllSubscriptions always sets it to true or false.
     */
    private Boolean UnlimitedPlays;
    private int PerVideoPlayQuota;
    private Boolean ShowPopup;
    public int PopupTextColor;
    private int SystemTimerSpeed;
    private Boolean ShowDaysLeft;
    private String PCCode;
    private String ClientID;
    private Boolean BindToPC;
    private String ViewerID;
    /**
     * Milliseconds since the epoch, as toString interprets it; 0 until set.
     */
    private long PackageExpiryDate;
    public long NextLogon;
    public String CompanyName;
    private String PlayerName;
    public String CopyrightNotice;
    public long SyncDate;
    /**
     * Row ID from the license table, assigned directly by getAllSubscriptions; it has no getter or
     * setter.
     */
    public int id;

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

    public int getPackagePlayQuota() {
        return PackagePlayQuota;
    }

    public void setPackagePlayQuota(int packagePlayQuota) {
        PackagePlayQuota = packagePlayQuota;
    }

    public Boolean getUnlimitedPlays() {
        return UnlimitedPlays;
    }

    public void setUnlimitedPlays(Boolean unlimitedPlays) {
        UnlimitedPlays = unlimitedPlays;
    }

    public int getPerVideoPlayQuota() {
        return PerVideoPlayQuota;
    }

    public void setPerVideoPlayQuota(int perVideoPlayQuota) {
        PerVideoPlayQuota = perVideoPlayQuota;
    }

    public Boolean getShowPopup() {
        return ShowPopup;
    }

    public void setShowPopup(Boolean showPopup) {
        ShowPopup = showPopup;
    }

    int getPopupTextColor() {
        return PopupTextColor;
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

    public Boolean getShowDaysLeft() {
        return ShowDaysLeft;
    }

    public void setShowDaysLeft(Boolean showDaysLeft) {
        ShowDaysLeft = showDaysLeft;
    }

    public String getPCCode() {
        return PCCode;
    }

    public void setPCCode(String PCCode) {
        this.PCCode = PCCode;
    }

    public String getClientID() {
        return ClientID;
    }

    public void setClientID(String clientID) {
        ClientID = clientID;
    }

    public Boolean getBindToPC() {
        return BindToPC;
    }

    public void setBindToPC(Boolean bindToPC) {
        BindToPC = bindToPC;
    }

    public String getViewerID() {
        return ViewerID;
    }

    public void setViewerID(String viewerID) {
        ViewerID = viewerID;
    }

    public long getPackageExpiryDate() {
        return PackageExpiryDate;
    }

    public void setPackageExpiryDate(long packageExpiryDate) {
        PackageExpiryDate = packageExpiryDate;
    }

    long getNextLogon() {
        return NextLogon;
    }

    public void setNextLogon(long nextLogon) {
        NextLogon = nextLogon;
    }

    String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    String getPlayerName() {
        return PlayerName;
    }

    public void setPlayerName(String playerName) {
        PlayerName = playerName;
    }

    String getCopyrightNotice() {
        return CopyrightNotice;
    }

    public void setCopyrightNotice(String copyrightNotice) {
        CopyrightNotice = copyrightNotice;
    }

    long getSyncDate() {
        return SyncDate;
    }

    public void setSyncDate(long syncDate) {
        SyncDate = syncDate;
    }

    @Override
    public String toString() {
        // A new formatter is built on each call and uses the default time zone: with a UTC
        // default, 0 formats as 01-Jan-1970.
        DateFormat df = new SimpleDateFormat("dd-MMM-yyyy",Locale.ENGLISH);
        // UnlimitedPlays, PerVideoPlayQuota, NextLogon, CompanyName, PlayerName, SyncDate and id
        // are left out. %b prints a null Boolean as false, and PackageExpiryDate appears both as
        // its raw number and as the formatted date.
        return String.format(
                Locale.ENGLISH,
                "Package = %s, Message = %s, PackagePlayQuota = %d, ShowPopup = %b, " +
                        "PopupTextColor = %d, SystemTimerSpeed = %d, ShowDaysLeft = %b, " +
                        "PCCode = %s, ClientID = %s, BindToPC = %b, ViewerID = %s, " +
                        "PackageExpiryDate = %d(%s), CopyrightNotice = %s",
                this.Package, this.Message, this.PackagePlayQuota, this.ShowPopup,
                this.PopupTextColor, this.SystemTimerSpeed, this.ShowDaysLeft,
                this.PCCode, this.ClientID, this.BindToPC, this.ViewerID,
                this.PackageExpiryDate, df.format(new Date(this.PackageExpiryDate)), this.CopyrightNotice
        );
    }
}
