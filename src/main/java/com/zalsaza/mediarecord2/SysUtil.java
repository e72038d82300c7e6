/*
 * Tells whether the device runs API level 18 (Android 4.3) or later.
 */
package com.zalsaza.mediarecord2;

import android.os.Build;

public class SysUtil {

    public static boolean isJellyBeanMR2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
