package com.zalsaza.mrlog;

import android.util.Log;

/**
 * The SDK's logger. A tag that is not a String is logged under its class's simple name (or its
 * outer class's, for an anonymous class).
 */
public class MRLog {

    private static String tag(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        Class<?> cls = tag == null ? MRLog.class : tag.getClass();
        while (cls.isAnonymousClass() && cls.getEnclosingClass() != null) {
            cls = cls.getEnclosingClass();
        }
        return cls.getSimpleName();
    }

    public static void debug(Object tag, String msg) {
        Log.d(tag(tag), msg);
    }

    public static void warn(Object tag, String msg) {
        Log.w(tag(tag), msg);
    }

    public static void error(Object tag, String msg) {
        Log.e(tag(tag), msg);
    }

    /** Log lines are written as they come, so there is nothing left to write out. */
    public static void flush() {
    }
}
