/*
 * Returns the MD5 digest of a string's UTF-8 bytes as uppercase hex, falling back to a fixed
 * constant if the algorithm or the encoding is unavailable.
 */
package in.gartatix.cryptography;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CHasher {

    private static final String NULLHASH = "00000000000000000000000000000000";
    private static final int HASHLENGTH = 16;

    public static String GetMD5Hash(String rawText)
    {
        MessageDigest instance = null;
        try {
            instance = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return NULLHASH;
        }
        byte[] index = null;
        try {
            index = instance.digest(rawText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return NULLHASH;
        }

        StringBuilder sb = new StringBuilder();
        // Each of the 16 digest bytes becomes two hex digits, so a digest yields 32 characters,
        // which the XOR key loops elsewhere index.
        for (int i = 0; i < HASHLENGTH; i++) {
            sb.append(String.format("%02X", index[i]));
        }
        return sb.toString();
    }
}
