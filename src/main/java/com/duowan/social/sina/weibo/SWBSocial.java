/*
 * Shares images and videos to Sina Weibo through its SDK. Each share first checks for a stored,
 * valid access token. If there is none, it starts SSO authorization and drops the current share; a
 * successful authorization saves the token and tells the AuthListener so the caller can retry.
 * With a valid token, the app is registered and a multi-message request is sent. Video thumbnails
 * given as http URLs are downloaded on a worker thread, and the share continues on the thread that
 * created the Handler.
 */
package com.duowan.social.sina.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.duowan.social.Social;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

public class SWBSocial extends Social {

    /**
     * 微博 Web 授权类，提供登陆等功能
     */
    private SsoHandler mSsoHandler;

    /**
     * 微博分享的接口实例
     */
    private IWeiboShareAPI mWeiboShareAPI;

    /** 授权信息 */
    private Oauth2AccessToken mAccessToken;

    /**
     * Told only after a successful authorization, so the caller can repeat the share that
     * triggered it. It may be null.
     */
    private AuthListener authListener;

    public SWBSocial(Activity activity, AuthListener authListener) {
        super(activity);
        // The API is created once per instance from WB.APP_KEY, so that key must be set before
        // construction.
        this.mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, WB.APP_KEY);
        this.authListener = authListener;
    }

    @Override
    public String name(Context context) {
        return "新浪微博";
    }

    @Override
    public String event() {
        return WB.EVENT;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SSO 授权回调, 请求码765除外
        if (mSsoHandler != null && requestCode != 765) {
            // Unlike the base class, this override does not map REQUEST_CODE results to listener
            // callbacks. Only a pending SsoHandler receives results, and nothing happens when
            // there is none.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // The activity passed in must implement IWeiboHandler.Response, or the cast throws
        // ClassCastException. Weibo's reply to sendRequest is delivered there, not to this class's
        // listener.
        mWeiboShareAPI.handleWeiboResponse(intent, (IWeiboHandler.Response) activity);
    }

    @Override
    public boolean onPrepare(Activity activity) {
        // Returns true only when the Weibo client is installed and also supports the share API.
        return mWeiboShareAPI.isWeiboAppInstalled() && mWeiboShareAPI.isWeiboAppSupportAPI();
    }

    public void shareImage(String image) {
        // Shares the image with no accompanying text.
        shareImage(image, null);
    }

    private boolean needAuthorize() {
        // Side effect: mAccessToken is reloaded from storage on every share attempt.
        mAccessToken = AccessTokenKeeper.readAccessToken(activity);
        return !mAccessToken.isSessionValid();
    }

    private void authorize() {
        // Uses the WB redirect URL and scope. Errors and cancels from this flow go to listener,
        // while only success goes to authListener.
        AuthInfo authInfo = new AuthInfo(activity, WB.APP_KEY, WB.REDIRECT_URL, WB.SCOPE);
        mSsoHandler = new SsoHandler(activity, authInfo);
        mSsoHandler.authorize(new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException e) {
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
            }

            @Override
            public void onComplete(Bundle values) {
                // 从 Bundle 中解析 Token
                mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                // The token is stored only when it is valid. The handler is cleared afterwards
                // only when an authListener is set.
                if (mAccessToken.isSessionValid()) {
                    // 保存 Token
                    AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
                    Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
                    if (authListener != null) {
                        authListener.onComplete();
                        mSsoHandler = null;
                    }
                } else {
                    // Without a valid token, the message holds the returned code if there is one
                    // and is otherwise empty; it is passed to onError.
                    String code = values.getString("code");
                    String message = "";
                    if (!TextUtils.isEmpty(code)) {
                        message = message + "\nObtained the code: " + code;
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onError(message);
                    }
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    private boolean register() {
        // A failed registration shows a toast and is reported as a cancel, not as an error.
        if (!mWeiboShareAPI.registerApp()) {
            Toast.makeText(activity, "分享失败", Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onCancel();
            }
            return false;
        }
        return true;
    }

    private boolean okToShare() {
        // Returning false here aborts the current share. It is not queued, so it has to be retried
        // after authListener fires.
        if (needAuthorize()) {
            authorize();
            return false;
        }
        return register();
    }

    public void shareImage(String image, String text) {
        if (okToShare()) {
            // 初始化一个 ImageObject 对象
            ImageObject imageObject = new ImageObject();
            imageObject.imagePath = image;

            // 初始化一个 WeiboMultiMessage 对象，并把IMediaObject对象添加到WeiboMultiMessage中
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            weiboMessage.imageObject = imageObject;

            // 在微博上显示分享的文字
            if (text != null) {
                TextObject textObject = new TextObject();
                textObject.text = text;
                weiboMessage.textObject = textObject;
            }

            // 初始化从第三方到微博的消息请求
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // 用transaction唯一标识一个请求
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;

            // 发送请求消息到微博，唤起微博分享界面
            mWeiboShareAPI.sendRequest(activity, request);
        }
    }


    public void shareVideo(String webVideoUrl, String thumbPath, String title, String summary) {
        if (okToShare()) {
            // Any path starting with http, including https, is treated as remote; thumbPath must
            // not be null.
            if (thumbPath.startsWith("http")) {
                webThumbVideoShare(webVideoUrl, thumbPath, title, summary);
            } else {
                localThumbVideoShare(webVideoUrl, thumbPath, title, summary);
            }
        }
    }

    /**
     * 网络图片分享入口
     */
    public void webThumbVideoShare(final String webVideoUrl, final String webThumbUrl, final String title, final String summary) {
        // The Handler is created on the calling thread, so that thread needs a Looper, such as the
        // main thread. handleMessage continues the share there once the download finishes.
        final Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                localThumbVideoShare(webVideoUrl, (String) msg.obj, title, summary);
            }
        };
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The download runs on the worker thread; a failed download posts a null path.
                String localPath = saveImageHttpUrl(activity, webThumbUrl);
                h.sendMessage(h.obtainMessage(0, localPath));
            }
        }).start();
    }

    /**
     * 本地图片分享入口
     */
    public void localThumbVideoShare(String webVideoUrl, String thumbPath, String title, String summary) {
        // 获取txt对象
        TextObject textObject = new TextObject();
        // The same URL is used for the text object's action link and for all four video URL fields
        // below.
        textObject.actionUrl = webVideoUrl;
        textObject.text = summary;
        textObject.title = title;


        VideoObject mediaObject = new VideoObject();
        // A fresh GUID identifies the media object on each share.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = summary;

        // Thumbnail is downsampled until its estimated size is under 32768 bytes. A thumbnail that
        // failed to download is left out.
        Bitmap bitmap = getLimitSizeBitmap(thumbPath, 32 * 1024);
        if (bitmap != null) {
            mediaObject.setThumbImage(bitmap);
        }
        mediaObject.actionUrl = webVideoUrl;
        mediaObject.dataUrl = webVideoUrl;
        mediaObject.dataHdUrl = webVideoUrl;
        mediaObject.h5Url = webVideoUrl;
        // The duration is always sent as 18, whatever the video.
        mediaObject.duration = 18;

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = textObject;
        weiboMessage.mediaObject = mediaObject;

        // 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(activity, request);
    }

    /**
     * Implemented by the caller to learn that authorization succeeded and the token was saved.
     */
    public interface AuthListener {
        void onComplete();
    }
}
