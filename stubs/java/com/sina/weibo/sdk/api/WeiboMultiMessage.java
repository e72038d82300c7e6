/*
 * Stand-in for the Weibo SDK (not served by any registry): a plain replacement with the members the
 * app calls. Weibo counts as installed when the package manager has com.sina.weibo; a share or an
 * authorisation is an explicit Intent to that app carrying its fields; the authorisation answer
 * comes back through SsoHandler.authorizeCallBack, the share answer as an Intent that
 * handleWeiboResponse turns into a BaseResponse.
 */
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;

    /** The message's fields as Intent extras. */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        if (textObject != null) {
            b.putString("weibo.text", textObject.text);
            b.putString("weibo.textTitle", textObject.title);
            b.putString("weibo.textActionUrl", textObject.actionUrl);
        }
        if (imageObject != null) {
            b.putString("weibo.imagePath", imageObject.imagePath);
        }
        if (mediaObject != null) {
            b.putString("weibo.mediaTitle", mediaObject.title);
            b.putString("weibo.mediaDescription", mediaObject.description);
            b.putString("weibo.mediaActionUrl", mediaObject.actionUrl);
            b.putByteArray("weibo.mediaThumb", mediaObject.thumbData);
            if (mediaObject instanceof VideoObject) {
                b.putString("weibo.videoDataUrl", ((VideoObject) mediaObject).dataUrl);
            }
        }
        return b;
    }
}
