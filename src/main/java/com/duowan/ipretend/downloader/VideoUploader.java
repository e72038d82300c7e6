/*
 * Uploads a local video file as a multipart POST and hands the resulting video and thumbnail urls
 * to a listener. run executes on the uploader's own thread, while the Handler, built without a
 * Looper argument, is bound to the looper of the thread that constructed the object, so callbacks
 * come back there. Each failure path, whether a missing file, an empty reply, a nonzero ret or an
 * exception, ends in one MESSAGE_FAIL.
 */
package com.duowan.ipretend.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.duowan.ipretend.R;
import com.duowan.pretendbaselibrary.util.FileUploadUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video uploader, uploads a video and gets back its video and thumb pic urls.
 */
public class VideoUploader extends Thread {
    private Context context;
    private String videoPath;
    private OnVideoUploadListener listener;

    public VideoUploader(Context context, String videoPath, OnVideoUploadListener listener) {
        this.context = context;
        this.videoPath = videoPath;
        this.listener = listener;
    }

    public final int MESSAGE_SUCCESS = 0;
    public final int MESSAGE_FAIL = 1;
    /**
     * Created in a field initializer, so the constructing thread must have a Looper; with a null
     * listener every message is dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null) {
                if (msg.what == MESSAGE_SUCCESS) {
                    listener.uploadSuccess((UploadSuccessInfo) msg.obj);
                } else {
                    listener.uploadFailed();

                }
            }
        }
    };

    @Override
    public void run() {
        // Thread.run with no Runnable target does nothing.
        super.run();
        File file = new File(videoPath);
        if (!file.exists()) {
            notifyFail();
        } else {
            String domain = context.getString(R.string.fragment_share_upload_video_domain_release);
            HashMap<String, String> reqParams = new HashMap<String, String>();
            reqParams.put("yyuid", "0");
            HashMap<String, File> files = new HashMap<String, File>();
            files.put("upload", file);
            try {
                String result = FileUploadUtils.uploadFile("http://" + domain + ":80/upload?type=11&app=pretend", reqParams, files);
                if (!TextUtils.isEmpty(result)) {
                    UploadSuccessInfo info = getUploadInfo(result);
                    if (info != null) {
                        handler.sendMessage(handler.obtainMessage(MESSAGE_SUCCESS, info));
                        // Returning here skips the notifyFail below, so a success sends exactly
                        // one message.
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for an empty reply, a null info or a caught exception.
            notifyFail();
        }
    }

    private UploadSuccessInfo getUploadInfo(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        UploadSuccessInfo info = null;
        // getInt and getString throw JSONException when a key is absent, which run catches and
        // turns into a failure.
        int result = jo.getInt("ret");
        if (result == 0) {
            info = new UploadSuccessInfo();
            info.videoUrl = jo.getString("video");
            info.thumbUrl = jo.getString("minpic");
        }
        // null when ret is not 0.
        return info;
    }

    private void notifyFail() {
        handler.sendEmptyMessage(MESSAGE_FAIL);
    }

    public static class UploadSuccessInfo {
        public String videoUrl;
        public String thumbUrl;
    }

    public interface OnVideoUploadListener {
        void uploadSuccess(VideoUploader.UploadSuccessInfo info);

        void uploadFailed();
    }
}
