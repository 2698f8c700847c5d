/*
 * Hex string helpers: an MD5 digest of UTF-8 bytes and random hex strings drawn from one shared
 * SecureRandom.
 */
package com.drarano.mydlink.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class Utils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    // MD5 of the UTF-8 bytes, lower-case hex
    public static String getDigest(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null input into "null" before hashing. On
            // NoSuchAlgorithmException the method returns "".
            byte[] d = md.digest(String.valueOf(s).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Writes the high nibble and then the low nibble; the & 0xf masks the sign
                // extension, so byte 0xff gives "ff".
                sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String getRandomHexString(int len) {
        // A zero or negative len gives ""; Math.max keeps the capacity from being negative. Each
        // character is one of the 16 digits, so len 8 carries 32 random bits.
        StringBuilder sb = new StringBuilder(Math.max(len, 0));
        for (int i = 0; i < len; i++) {
            sb.append(HEX[RANDOM.nextInt(16)]);
        }
        return sb.toString();
    }
}
