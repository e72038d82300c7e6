/*
 * Stand-in for the WeChat SDK (not served by any registry): a plain replacement with the members
 * the app calls. WeChat counts as installed when the package manager has com.tencent.mm; a request
 * is an explicit Intent to that app carrying its fields; WeChat's answer comes back to the app's
 * .wxapi.WXEntryActivity, whose Intent handleIntent turns into a BaseResp.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
