/*
 * Debug logging under one fixed tag; String.valueOf turns a null message into "null".
 */
package com.drarano.mydlink.util;

import android.util.Log;

public class Logers {
    public static final String TAG = "mydlink";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
