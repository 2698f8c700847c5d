package com.obnonor.mydlinkaccess.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** Base64 over UTF-8 text, with a settable alphabet and pad; no line breaks. */
public class Base64 {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String mAlphabet;
    private final char mPad;
    private final int[] mValues = new int[128];

    public Base64() {
        this("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", '=');
    }

    public Base64(String alphabet, char pad) {
        mAlphabet = alphabet;
        mPad = pad;
        java.util.Arrays.fill(mValues, -1);
        for (int i = 0; i < 64; i++) {
            mValues[alphabet.charAt(i)] = i;
        }
    }

    public String encode(String s) {
        if (s == null) {
            return "";
        }
        byte[] in = s.getBytes(UTF8);
        StringBuilder sb = new StringBuilder((in.length + 2) / 3 * 4);
        for (int i = 0; i < in.length; i += 3) {
            int n = in.length - i;
            int b = (in[i] & 0xff) << 16;
            if (n > 1) b |= (in[i + 1] & 0xff) << 8;
            if (n > 2) b |= in[i + 2] & 0xff;
            sb.append(mAlphabet.charAt((b >> 18) & 63));
            sb.append(mAlphabet.charAt((b >> 12) & 63));
            sb.append(n > 1 ? mAlphabet.charAt((b >> 6) & 63) : mPad);
            sb.append(n > 2 ? mAlphabet.charAt(b & 63) : mPad);
        }
        return sb.toString();
    }

    public String decode(String s) {
        if (s == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == mPad) {
                break;
            }
            int v = c < 128 ? mValues[c] : -1;
            if (v < 0) {
                continue;
            }
            acc = (acc << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((acc >> bits) & 0xff);
            }
        }
        return new String(out.toByteArray(), UTF8);
    }
}
