package com.obnonor.mydlinkaccess;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Reads the extras the companion app hands over: Base64 of AES/CBC/PKCS5Padding text. */
public class MyDlinkLite {

    public static final byte[] KEY = "mYdLiNkLiTeK3y16".getBytes(Charset.forName("UTF-8"));
    public static final byte[] IV = "mYdLiNkLiTeIv016".getBytes(Charset.forName("UTF-8"));

    public static String decodeAndDecrypt(String s) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        byte[] plain = cipher.doFinal(Base64.decode(s, Base64.DEFAULT));
        return new String(plain, Charset.forName("UTF-8"));
    }
}
