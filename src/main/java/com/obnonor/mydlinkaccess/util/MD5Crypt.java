package com.obnonor.mydlinkaccess.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** md5-crypt ("$1$"); an empty salt is allowed. */
public class MD5Crypt {

    private static final String MAGIC = "$1$";
    private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static String crypt(String password, String salt) throws NoSuchAlgorithmException {
        if (salt.startsWith(MAGIC)) {
            salt = salt.substring(MAGIC.length());
        }
        int end = salt.indexOf('$');
        if (end >= 0) {
            salt = salt.substring(0, end);
        }
        if (salt.length() > 8) {
            salt = salt.substring(0, 8);
        }
        Charset utf8 = Charset.forName("UTF-8");
        byte[] pw = password.getBytes(utf8);
        byte[] sl = salt.getBytes(utf8);

        MessageDigest alt = MessageDigest.getInstance("MD5");
        alt.update(pw);
        alt.update(sl);
        alt.update(pw);
        byte[] fin = alt.digest();

        MessageDigest ctx = MessageDigest.getInstance("MD5");
        ctx.update(pw);
        ctx.update(MAGIC.getBytes(utf8));
        ctx.update(sl);
        for (int pl = pw.length; pl > 0; pl -= 16) {
            ctx.update(fin, 0, Math.min(pl, 16));
        }
        for (int i = pw.length; i != 0; i >>>= 1) {
            if ((i & 1) != 0) {
                ctx.update((byte) 0);
            } else {
                ctx.update(pw, 0, 1);
            }
        }
        fin = ctx.digest();

        for (int i = 0; i < 1000; i++) {
            MessageDigest c = MessageDigest.getInstance("MD5");
            if ((i & 1) != 0) c.update(pw); else c.update(fin);
            if (i % 3 != 0) c.update(sl);
            if (i % 7 != 0) c.update(pw);
            if ((i & 1) != 0) c.update(fin); else c.update(pw);
            fin = c.digest();
        }

        StringBuilder sb = new StringBuilder(MAGIC).append(salt).append('$');
        to64(sb, fin[0], fin[6], fin[12], 4);
        to64(sb, fin[1], fin[7], fin[13], 4);
        to64(sb, fin[2], fin[8], fin[14], 4);
        to64(sb, fin[3], fin[9], fin[15], 4);
        to64(sb, fin[4], fin[10], fin[5], 4);
        to64(sb, (byte) 0, (byte) 0, fin[11], 2);
        return sb.toString();
    }

    private static void to64(StringBuilder sb, byte b2, byte b1, byte b0, int n) {
        int v = ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
        while (n-- > 0) {
            sb.append(ITOA64.charAt(v & 0x3f));
            v >>>= 6;
        }
    }
}
