/*
 * Stand-in for the Weibo SDK (not served by any registry): a plain replacement with the members the
 * app calls. Weibo counts as installed when the package manager has com.sina.weibo; a share or an
 * authorisation is an explicit Intent to that app carrying its fields; the authorisation answer
 * comes back through SsoHandler.authorizeCallBack, the share answer as an Intent that
 * handleWeiboResponse turns into a BaseResponse.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WeiboShareSDK {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    /** The Intent extras of Weibo's answer. */
    public static final String EXTRA_ERR_CODE = "weibo.errCode";
    public static final String EXTRA_ERR_MSG = "weibo.errMsg";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            private boolean registered;

            @Override
            public boolean isWeiboAppInstalled() {
                return isInstalled(context);
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return isInstalled(context);
            }

            @Override
            public boolean registerApp() {
                registered = isInstalled(context);
                return registered;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                if (!registered) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE);
                intent.putExtra("weibo.appKey", appKey);
                intent.putExtra("weibo.transaction", request.transaction);
                intent.putExtras(request.multiMessage.toBundle());
                activity.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResponse resp = new BaseResponse();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
                resp.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
                response.onResponse(resp);
                return true;
            }
        };
    }
}
