/*
 * Stand-in for the Weibo SDK (not served by any registry): a plain replacement with the members the
 * app calls. Weibo counts as installed when the package manager has com.sina.weibo; a share or an
 * authorisation is an explicit Intent to that app carrying its fields; the authorisation answer
 * comes back through SsoHandler.authorizeCallBack, the share answer as an Intent that
 * handleWeiboResponse turns into a BaseResponse.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public final String appKey;
    public final String redirectUrl;
    public final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
