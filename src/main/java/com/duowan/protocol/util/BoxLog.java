/*
 * Error logging to android.util.Log that happens only when BuildConfig.DEBUG is true; the
 * Throwable-only form uses the Throwable's string form as the message.
 */
package com.duowan.protocol.util;

import android.util.Log;

public class BoxLog {

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg, t);
        }
    }

    public static void e(String tag, Throwable t) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, String.valueOf(t), t);
        }
    }
}
