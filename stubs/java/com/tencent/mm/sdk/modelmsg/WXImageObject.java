/*
 * Stand-in for the WeChat SDK (not served by any registry): a plain replacement with the members
 * the app calls. WeChat counts as installed when the package manager has com.tencent.mm; a request
 * is an explicit Intent to that app carrying its fields; WeChat's answer comes back to the app's
 * .wxapi.WXEntryActivity, whose Intent handleIntent turns into a BaseResp.
 */
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    @Override
    public void toIntent(Intent intent) {
        intent.putExtra("wechat.imageData", imageData);
    }
}
