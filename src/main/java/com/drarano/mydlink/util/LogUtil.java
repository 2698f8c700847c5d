/*
 * Debug logging that uses Logers.TAG for a null tag and logs a null message as "null".
 */
package com.drarano.mydlink.util;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag == null ? Logers.TAG : tag, String.valueOf(msg));
    }
}
