/*
 * Stand-in for the WeChat SDK (not served by any registry): a plain replacement with the members
 * the app calls. WeChat counts as installed when the package manager has com.tencent.mm; a request
 * is an explicit Intent to that app carrying its fields; WeChat's answer comes back to the app's
 * .wxapi.WXEntryActivity, whose Intent handleIntent turns into a BaseResp.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** The Intent extras of WeChat's answer. */
    public static final String EXTRA_ERR_CODE = "wechat.errCode";
    public static final String EXTRA_ERR_STR = "wechat.errStr";
    public static final String EXTRA_TRANSACTION = "wechat.transaction";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private boolean registered;

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return isWXAppInstalled();
            }

            @Override
            public boolean registerApp(String id) {
                registered = isWXAppInstalled();
                return registered;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!registered) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE);
                intent.putExtra("wechat.appId", appId);
                req.toIntent(intent);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
