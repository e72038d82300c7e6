/*
 * Shares an image, or a video link with a thumbnail, to WeChat through an IWXAPI bound to
 * WX.APP_KEY. The scene given at construction selects the chat or timeline event and goes on every
 * request. onPrepare registers the app only when WeChat is installed and supports the API. A
 * thumbnail that is a web URL is first downloaded on a worker thread. Sending then resumes on the
 * caller's Handler.
 */
package com.duowan.social.wx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.duowan.social.Social;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXSocial extends Social {

    private IWXAPI api;

    /**
     * Copied into each request's scene field.
     */
    private int scene;

    public WXSocial(Activity activity, int scene) {
        super(activity);
        this.scene = scene;
        api = WXAPIFactory.createWXAPI(activity, WX.APP_KEY);
    }

    @Override
    public String name(Context context) {
        return "微信";
    }

    @Override
    public String event() {
        // scene 0 is a chat session, anything else the timeline
        return scene == 0 ? WX.EVENT : WX.EVENT_TIMELINE;
    }

    @Override
    public boolean onPrepare(Activity activity) {
        // The && short-circuits, so API support is only queried when WeChat is installed.
        boolean validate = api.isWXAppInstalled() && api.isWXAppSupportAPI();
        if (validate) {
            return api.registerApp(WX.APP_KEY);
        } else {
            return false;
        }
    }

    @Override
    public void shareImage(String path) {
        // The full image is capped at 3 * 1024 * 1024 = 3,145,728 bytes. The thumbnail below is
        // capped at 64 * 1024 = 65,536 bytes.
        WXImageObject imageObject = new WXImageObject(getLimitSizeBitmap(path, 3 * 1024 * 1024));
        WXMediaMessage msg = new WXMediaMessage(imageObject);
        msg.mediaObject = imageObject;

        Bitmap bitmap = getLimitSizeBitmap(path, 64 * 1024);
        msg.thumbData = getBitmapByteArray(bitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Millisecond timestamp used as the transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    @Override
    public void shareVideo(String webVideoUrl, String thumbPath, String title, String summary) {
        // Any path beginning with "http", including "https", is treated as remote and downloaded
        // first.
        if (thumbPath.startsWith("http")) {
            webThumbVideoShare(webVideoUrl, thumbPath, title, summary);
        } else {
            localThumbVideoShare(webVideoUrl, thumbPath, title, summary);
        }
    }

    public void webThumbVideoShare(final String webVideoUrl, final String webThumbUrl, final String title, final String summary) {
        // new Handler() binds to the calling thread's Looper. This method must therefore be called
        // on a Looper thread, such as the UI thread, or the constructor throws.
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
                // Runs off the calling thread. The local path is sent back as msg.obj and read by
                // handleMessage above.
                String localPath = saveImageHttpUrl(activity, webThumbUrl);
                h.sendMessage(h.obtainMessage(0, localPath));
            }
        }).start();
    }

    private void localThumbVideoShare(String webVideoUrl, String thumbPath, String title, String summary) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = webVideoUrl;

        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = title;
        msg.description = summary;

        Bitmap bitmap = getLimitSizeBitmap(thumbPath, 64 * 1024);
        msg.thumbData = getBitmapByteArray(bitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * No activity result is used for WeChat sharing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
