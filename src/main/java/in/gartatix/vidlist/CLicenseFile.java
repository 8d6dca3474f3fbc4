package in.gartatix.vidlist;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

class CLicenseFile {
    private static byte[] obfuscatorForMiscData = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final String TAG = "CLicenseFile";
    static LicenseData readLicense(File fLic)
    {
        Log.d(TAG, "Reading file " + fLic.getName());
        FileInputStream fis = null;
        // The whole file goes into one array sized by its length, and a single read must fill it
        // or the method returns null.
        byte [] bytes = new byte[(int)fLic.length()];
        try {
            fis = new FileInputStream(fLic);
            if(bytes.length != fis.read(bytes, 0, bytes.length)){
                Log.d(TAG, "Less bytes read from license file. Failing...");
                return null;
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            return null;
        } finally {
            try {
                if(fis != null)
                    fis.close();
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        }

        byte [] b8Key = null;
        byte [] b8EMail = null;
        byte [] b100Misc = null;

        // Look for the 9-byte signature followed (backwards) by the 0x2b marker
        for(int ndx = 9; ndx < bytes.length; ++ndx){
            if(0x7 == bytes[ndx] && /*1*/0x59 == bytes[ndx - 1] && /*2*/0x17 == bytes[ndx - 2] &&
                    /*3*/0x4A == bytes[ndx - 3] && /*4*/0x43 == bytes[ndx - 4] && /*5*/0x53 == bytes[ndx - 5] &&
                    /*6*/0x00 == bytes[ndx - 6] && /*7*/0x19 == bytes[ndx - 7] && /*8*/0x1b == bytes[ndx - 8]){
                if(0x2b == bytes[ndx - 9]){
                    b8Key = new byte[ndx - 9 - 50 - 100];
                    System.arraycopy(bytes, 0, b8Key , 0, b8Key.length);
                    b8EMail = new byte[50];
                    System.arraycopy(bytes, ndx - 9 - 50 - 100 , b8EMail , 0, b8EMail.length);
                    b100Misc = new byte[100];
                    System.arraycopy(bytes, ndx - 9 - 100 , b100Misc , 0, b100Misc.length);
                    break;
                }
            }
        }

        if(b8Key == null){
            return null;
        }

        Log.d(TAG, "License is valid");
        // The first 8 bytes of the key block are the XOR key and the rest is the ciphertext,
        // decoded with the key repeating every 8 bytes, e.g. ciphertext byte 10 uses xKey[2].
        byte [] xKey = new byte[8];
        for(int ctr = 0; ctr < 8; ctr++){
            xKey[ctr] = b8Key[ctr];
        }

        byte [] b8CryptedTxt = new byte [b8Key.length - 8];
        for(int ctr = 8; ctr < b8Key.length; ctr++){
            b8CryptedTxt[ctr - 8] = b8Key[ctr];
        }

        //Decrypt the b8CryptedText

        for (int i = 0, j = 0; i < b8CryptedTxt.length; i++, j++) {
            if (j >= 8){
                j = 0;
            }
            b8CryptedTxt[i] ^= xKey[j];
        }

        //De-obfuscate the data in b100Misc
        for (int i = 0, j = 0; i < b100Misc.length; i++, j++) {
            if (j >= 8){
                j = 0;
            }
            b100Misc[i] ^= obfuscatorForMiscData[j];
        }
        String b100MiscDecoded = new String(b100Misc, Charset.forName("UTF-8"));

        String gartatixLicenseContents = new String(b8CryptedTxt, Charset.forName("UTF-8"));
        // The last decoded char is the renew flag and is removed before the fixed-position fields
        // are parsed.
        final char evergreenRenewFlag =
                gartatixLicenseContents.charAt(gartatixLicenseContents.length() - 1);
        gartatixLicenseContents =
                gartatixLicenseContents.substring(0, gartatixLicenseContents.length() - 1);
        try{
            LicenseData ret = new LicenseData();
            // Fields sit at fixed positions with one separator char between them: two flags, play
            // count 3..12, quota 14..23, package 25..29, dates 31..38 and 40..47 as ddMMyyyy, PC
            // id 49..52, key 54..57, client id from 59 on. Evergreen needs both the first char '1'
            // and the '=' flag.
            ret.IsEvergreen = ('1' == gartatixLicenseContents.charAt(0)) && ('=' == evergreenRenewFlag);
            ret.IsNew = '1' == gartatixLicenseContents.charAt(1);
            ret.PlayCount = Integer.parseInt(gartatixLicenseContents.substring(3, 13));
            ret.PlayQuota = Integer.parseInt(gartatixLicenseContents.substring(14, 24));
            ret.PackageID = gartatixLicenseContents.substring(25, 30);
            DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.ENGLISH);
            ret.Expiry = dateFormat.parse(gartatixLicenseContents.substring(31, 39));
            ret.LastPlayed = dateFormat.parse(gartatixLicenseContents.substring(40, 48));
            ret.PCIdentifier = gartatixLicenseContents.substring(49, 53);
            ret.XKey = gartatixLicenseContents.substring(54, 58);
            ret.ClientID = gartatixLicenseContents.substring(59);
            ret.EMail = (new String(b8EMail, Charset.forName("UTF-8"))).trim();
            // In the misc field a '0' at position 0 allows fullscreen, while the other flags need
            // '1'; the popup color is the 7 chars at 2..8.
            ret.AllowFullscreen = '0' == b100MiscDecoded.charAt(0);
            ret.ShowPopup = '1' == b100MiscDecoded.charAt(1);
            ret.PopupTextColor = b100MiscDecoded.substring(2, 9);
            ret.TryDemolishAllOpenWindows = '1' == b100MiscDecoded.charAt(9);
            ret.PreventVM = '1' == b100MiscDecoded.charAt(10);
            ret.PreventDualMonitor = '1' == b100MiscDecoded.charAt(11);
            ret.IsSystemTimerFast = '1' == b100MiscDecoded.charAt(12);
            ret.ShowDaysLeft = '1' == b100MiscDecoded.charAt(13);
            return ret;
        }
        catch(Exception e){
            // Any short string, bad number or bad date lands here and returns null.
            Log.d(TAG,"ld is not read: " + e.getMessage());
        }
        return null;
    }
}
