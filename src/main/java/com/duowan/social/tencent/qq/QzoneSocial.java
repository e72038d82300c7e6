/*
 * Sends the same content as QqSocial, but to QQ Zone. It reuses the inherited SDK instance and
 * listener, and keeps its parent's onPrepare and onActivityResult. An image goes through
 * publishToQzone and a video link through shareToQzone. In both, the single image or thumbnail
 * path is wrapped in a one-element list under the "imageUrl" key.
 */
package com.duowan.social.tencent.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class QzoneSocial extends QqSocial {

    public QzoneSocial(Activity activity) {
        super(activity);
    }

    @Override
    public String name(Context context) {
        return "QQ空间";
    }

    @Override
    public String event() {
        return QQ.EVENT_QZONE;
    }

    @Override
    public void shareImage(String path) {
        Bundle params = new Bundle();
        params.putInt("req_type", 3);
        ArrayList<String> picPaths = new ArrayList<String>();
        picPaths.add(path);
        params.putStringArrayList("imageUrl", picPaths);
        mTencent.publishToQzone(activity, params, getDefaultUiListener());
    }

    @Override
    public void shareVideo(String videoUrl, String thumbPath, String title, String summary) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", videoUrl);
        ArrayList<String> picPaths = new ArrayList<String>();
        picPaths.add(thumbPath);
        params.putStringArrayList("imageUrl", picPaths);
        mTencent.shareToQzone(activity, params, getDefaultUiListener());
    }

}
