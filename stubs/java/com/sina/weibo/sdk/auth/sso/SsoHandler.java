/*
 * Stand-in for the Weibo SDK (not served by any registry): a plain replacement with the members the
 * app calls. Weibo counts as installed when the package manager has com.sina.weibo; a share or an
 * authorisation is an explicit Intent to that app carrying its fields; the authorisation answer
 * comes back through SsoHandler.authorizeCallBack, the share answer as an Intent that
 * handleWeiboResponse turns into a BaseResponse.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_AUTHORIZE = 32973;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        if (!WeiboShareSDK.isInstalled(mActivity)) {
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WeiboShareSDK.WEIBO_PACKAGE);
        intent.putExtra("weibo.appKey", mAuthInfo.appKey);
        intent.putExtra("weibo.redirectUrl", mAuthInfo.redirectUrl);
        intent.putExtra("weibo.scope", mAuthInfo.scope);
        mActivity.startActivityForResult(intent, REQUEST_AUTHORIZE);
    }

    /** The authorisation answer: its extras, an "error" extra, or a cancel. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_AUTHORIZE || mListener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            mListener.onCancel();
        } else if (data == null || data.getExtras() == null) {
            mListener.onWeiboException(new WeiboException("no answer"));
        } else if (data.hasExtra("error")) {
            mListener.onWeiboException(new WeiboException(data.getStringExtra("error")));
        } else {
            mListener.onComplete(data.getExtras());
        }
    }
}
