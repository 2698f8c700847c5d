/*
 * Encodes a string's UTF-8 bytes as Base64 on one line, using android.util.Base64 with NO_WRAP.
 */
package com.drarano.mydlink.util;

import java.nio.charset.Charset;

public class Base64 {
    public static String encode(String s) {
        return android.util.Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")),
                android.util.Base64.NO_WRAP);
    }
}
