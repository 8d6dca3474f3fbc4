/*
 * Reads and writes the player's per-device values in one private SharedPreferences file. These are
 * the login ID, link lock and last-run time, a device code, and a key, play count and active flag
 * for each package. Values for a package are stored under a fixed prefix joined to the package
 * name, so each package has its own entries. Every write goes through apply(), which updates the
 * in-memory values at once and saves them to disk in the background.
 */
package in.gartatix.play;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * The player's settings on this device, kept in SharedPreferences.
 */
public class CProfileManager {

    private static final String PREFS = "gartatix_profile";
    /**
     * Keys ending in an underscore are prefixes with the package name appended, so the play count
     * for package "ABCDE" is kept under "plays_ABCDE".
     */
    private static final String KEY_LOGINID = "loginID", KEY_LINKLOCK = "linkLock", KEY_LASTRUN = "lastRun",
            KEY_PCCODE = "pcCode", KEY_XKEY = "xKey_", KEY_PLAYS = "plays_", KEY_ACTIVE = "active_";

    private final SharedPreferences mPrefs;
    private final SecureRandom mRandom = new SecureRandom();

    public CProfileManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getLoginID() {
        // Returns an empty string until a login ID is stored.
        return mPrefs.getString(KEY_LOGINID, "");
    }

    public void setLoginID(String loginID) {
        mPrefs.edit().putString(KEY_LOGINID, loginID).apply();
    }

    public String getLinkLock() {
        return mPrefs.getString(KEY_LINKLOCK, "");
    }

    public void setLinkLock(String linkLock) {
        mPrefs.edit().putString(KEY_LINKLOCK, linkLock).apply();
    }

    public long getLastRun() {
        // Returns 0 until a time is stored.
        return mPrefs.getLong(KEY_LASTRUN, 0);
    }

    public void setLastRun(long lastRun) {
        mPrefs.edit().putLong(KEY_LASTRUN, lastRun).apply();
    }

    /**
     * Made once for this device, then kept.
     */
    public String get4DigitPCCode() {
        return getOrMake4Digits(KEY_PCCODE);
    }

    /**
     * Made on the first request for the package, then kept until cleared.
     */
    public String get4DigitXKey(String pkg) {
        return getOrMake4Digits(KEY_XKEY + pkg);
    }

    public void clear4DigitXKey(String pkg) {
        mPrefs.edit().remove(KEY_XKEY + pkg).apply();
    }

    /**
     * A stored empty string counts as absent, so a new code is made. nextInt(10000) gives 0 to
     * 9999 and %04d pads it, so 7 becomes "0007". The code is saved before it is returned, so
     * later calls read back the same digits.
     */
    private String getOrMake4Digits(String key) {
        String code = mPrefs.getString(key, "");
        if (code.isEmpty()) {
            code = String.format(Locale.ENGLISH, "%04d", mRandom.nextInt(10000));
            mPrefs.edit().putString(key, code).apply();
        }
        return code;
    }

    public int getPackagePlays(String pkg) {
        return mPrefs.getInt(KEY_PLAYS + pkg, 0);
    }

    public void incrementPackagePlays(String pkg) {
        // A missing count reads as 0, so the first increment stores 1.
        mPrefs.edit().putInt(KEY_PLAYS + pkg, getPackagePlays(pkg) + 1).apply();
    }

    public void resetPackagePlays(String pkg) {
        // Removing the key makes the next getPackagePlays return 0.
        mPrefs.edit().remove(KEY_PLAYS + pkg).apply();
    }

    public boolean getPackageActive(String pkg) {
        // Returns false for a package that was never set.
        return mPrefs.getBoolean(KEY_ACTIVE + pkg, false);
    }

    public void setPackageActive(String pkg, boolean active) {
        mPrefs.edit().putBoolean(KEY_ACTIVE + pkg, active).apply();
    }
}
