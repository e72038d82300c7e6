/*
 * Stand-in for the WeChat SDK (not served by any registry): a plain replacement with the members
 * the app calls. WeChat counts as installed when the package manager has com.tencent.mm; a request
 * is an explicit Intent to that app carrying its fields; WeChat's answer comes back to the app's
 * .wxapi.WXEntryActivity, whose Intent handleIntent turns into a BaseResp.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;
}
