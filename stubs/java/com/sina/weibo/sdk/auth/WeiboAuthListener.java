/*
 * Stand-in for the Weibo SDK (not served by any registry): a plain replacement with the members the
 * app calls. Weibo counts as installed when the package manager has com.sina.weibo; a share or an
 * authorisation is an explicit Intent to that app carrying its fields; the authorisation answer
 * comes back through SsoHandler.authorizeCallBack, the share answer as an Intent that
 * handleWeiboResponse turns into a BaseResponse.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
