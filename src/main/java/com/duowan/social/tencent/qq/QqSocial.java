/*
 * Shares a local image, or a video link with a thumbnail, to QQ friends through the Tencent SDK
 * instance created in the constructor. onPrepare reports whether mobile QQ can share at all. Each
 * share method packs its arguments into a Bundle of SDK request keys and passes it to shareToQQ
 * with a fresh listener that forwards the outcome to the inherited listener. onActivityResult
 * hands the activity result on to the same SDK instance.
 */
package com.duowan.social.tencent.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.social.Social;
import com.tencent.open.utils.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QqSocial extends Social {

    /**
     * Protected so QzoneSocial can send its Qzone requests through the same SDK instance.
     */
    protected Tencent mTencent;

    public QqSocial(Activity activity) {
        super(activity);
        // Built with the application context rather than the activity.
        mTencent = Tencent.createInstance(QQ.APP_KEY, activity.getApplicationContext());
    }

    @Override
    public String name(Context context) {
        return "QQ好友";
    }

    @Override
    public String event() {
        return QQ.EVENT;
    }

    @Override
    public boolean onPrepare(Activity activity) {
        return Util.isMobileQQSupportShare(activity);
    }

    @Override
    public void shareImage(String path) {
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", path);
        params.putInt("cflag", 2);
        mTencent.shareToQQ(activity, params, getDefaultUiListener());
    }

    @Override
    public void shareVideo(String videoUrl, String thumbPath, String title, String summary) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", videoUrl);
        params.putString("imageUrl", thumbPath);
        params.putInt("cflag", 2);
        mTencent.shareToQQ(activity, params, getDefaultUiListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skipped when no SDK instance exists, so a result is then dropped.
        if (mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a new listener on each call; every callback checks the inherited listener for null
     * first, so a share with no listener set still runs and its outcome is ignored. onComplete
     * discards the SDK's result object.
     */
    protected IUiListener getDefaultUiListener() {
        return new IUiListener() {

            @Override
            public void onError(UiError e) {
                if (listener != null) {
                    listener.onError(e.errorMessage);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onComplete(Object obj) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        };
    }

}
