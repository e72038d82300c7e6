/*
 * Stand-in for the QQ SDK (not served by any registry): a plain replacement with the members the
 * app calls. QQ counts as installed when the package manager has com.tencent.mobileqq; a share is
 * an explicit Intent to that app carrying the share Bundle, started for a result; QQ's answer
 * comes back through Tencent.onActivityResult to the IUiListener.
 */
package com.tencent.open.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    public static boolean isMobileQQSupportShare(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
