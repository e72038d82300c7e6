/*
 * Stand-in for the WeChat SDK (not served by any registry): a plain replacement with the members
 * the app calls. WeChat counts as installed when the package manager has com.tencent.mm; a request
 * is an explicit Intent to that app carrying its fields; WeChat's answer comes back to the app's
 * .wxapi.WXEntryActivity, whose Intent handleIntent turns into a BaseResp.
 */
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;

public class WXMediaMessage {
    public interface IMediaObject {
        void toIntent(Intent intent);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    void toIntent(Intent intent) {
        intent.putExtra("wechat.title", title);
        intent.putExtra("wechat.description", description);
        intent.putExtra("wechat.thumbData", thumbData);
        if (mediaObject != null) {
            mediaObject.toIntent(intent);
        }
    }
}
