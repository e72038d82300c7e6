/*
 * Stand-in for the QQ SDK (not served by any registry): a plain replacement with the members the
 * app calls. QQ counts as installed when the package manager has com.tencent.mobileqq; a share is
 * an explicit Intent to that app carrying the share Bundle, started for a result; QQ's answer
 * comes back through Tencent.onActivityResult to the IUiListener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.open.utils.Util;

public class Tencent {
    public static final int REQUEST_SHARE = 10103;
    /** The Intent extras: the action asked of QQ, and QQ's answer. */
    public static final String EXTRA_ACTION = "qq.action";
    public static final String EXTRA_APP_ID = "qq.appId";
    public static final String EXTRA_RESULT = "qq.result";
    public static final String EXTRA_ERROR_CODE = "qq.errorCode";
    public static final String EXTRA_ERROR_MESSAGE = "qq.errorMessage";

    private final String mAppId;
    private IUiListener mPending;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    private void send(Activity activity, String action, Bundle params, IUiListener listener) {
        if (!Util.isMobileQQSupportShare(activity)) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
            return;
        }
        mPending = listener;
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(Util.QQ_PACKAGE);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_APP_ID, mAppId);
        intent.putExtras(params);
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "shareToQQ", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "shareToQzone", params, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        send(activity, "publishToQzone", params, listener);
    }

    /** QQ's answer: RESULT_OK completes unless it carries an error; anything else cancels. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SHARE || mPending == null) {
            return false;
        }
        IUiListener listener = mPending;
        mPending = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data != null && data.hasExtra(EXTRA_ERROR_CODE)) {
            listener.onError(new UiError(data.getIntExtra(EXTRA_ERROR_CODE, -1), data.getStringExtra(EXTRA_ERROR_MESSAGE), null));
        } else {
            listener.onComplete(data == null ? null : data.getStringExtra(EXTRA_RESULT));
        }
        return true;
    }
}
