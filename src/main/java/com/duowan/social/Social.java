/*
 * Defines the base for share targets. Subclasses supply a display name, an event key, a readiness
 * check, and image and video sharing. This class holds the host activity, an optional listener and
 * image helpers. Results reach the listener through onComplete, onCancel and onError, which drop
 * calls when no listener is set, and onActivityResult maps results carrying REQUEST_CODE onto
 * them. Nested classes keep per-platform app keys and event names as mutable statics.
 */
package com.duowan.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public abstract class Social {

    /**
     * Per-platform settings are public static non-final fields, so they can be overwritten at
     * startup before a target reads them. SWBSocial reads WB.APP_KEY when it is constructed and
     * reads the WB redirect URL and scope when it authorizes.
     */
    public static class QQ {
        public static String APP_KEY = "YOUR_QQ_APP_ID";
        public static String EVENT = "2450_share_qq_success";
        public static String EVENT_QZONE = "2450_share_qq_success";
    }

    public static class WB {
        public static String APP_KEY = "YOUR_WEIBO_APP_KEY";
        public static String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
        public static String SCOPE = "";
        public static String EVENT = "2400_share_sinaweibo_success";
    }

    public static class WX {
        public static String APP_KEY = "YOUR_WEIXIN_APP_ID";
        public static String EVENT = "2350_share_weixin_success";
        public static String EVENT_TIMELINE = "2350_share_weixin_success";
    }


    protected Activity activity;

    /**
     * Request code that the base onActivityResult matches; results with any other code are ignored
     * there.
     */
    public static final int REQUEST_CODE = 41101;

    public interface SocialListener {
        void onComplete();

        void onCancel();

        void onError(String error);
    }


    /**
     * Optional and set through setListener. The base callback methods check it for null before
     * forwarding.
     */
    protected SocialListener listener;

    public Social(Activity activity) {
        this.activity = activity;
    }

    /**
     * 将bitmap压缩为PNG并得到对应的byte[]
     */
    protected byte[] getBitmapByteArray(Bitmap bitmap) {
        // The whole compressed PNG is held in memory and returned as one array; PNG is lossless,
        // so the quality value 100 does not change the output.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    /**
     * 得到限制图片大小的bitmap
     */
    protected Bitmap getLimitSizeBitmap(String imgPath, int limitSize) {

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // The first pass reads only the image dimensions without allocating pixels, so the sample
        // size can be chosen before the real decode.
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, newOpts);
        // Estimates the decoded size at four bytes per pixel. Each doubling of inSampleSize
        // quarters the pixel count, which is why avail is divided by 4. Example: 1000x800 gives
        // 3,200,000; with a limit of 32768 the loop steps through 800,000, 200,000, 50,000 and
        // 12,500, ending at inSampleSize 16.
        int avail = newOpts.outWidth * newOpts.outHeight * (32 / 8);
        newOpts.inSampleSize = 1;
        while (avail >= limitSize) {
            newOpts.inSampleSize *= 2;
            avail /= 4;
        }

        // The second pass decodes the pixels at the chosen sample size; the result is null if the
        // file can't be decoded.
        newOpts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imgPath, newOpts);


    }

    /** 获取提示名 */
    public abstract String name(Context context);

    /** 获取事件名 */
    public abstract String event();

    /**
     * 分享前准备动作.
     *
     * @return true:可以分享; false:无法分享
     */
    public abstract boolean onPrepare(Activity activity);

    public abstract void shareImage(String imgUrl);

    public abstract void shareVideo(String webVideoUrl, String thumbPath, String title, String summary);

    public void onComplete() {
        if (this.listener != null) {
            this.listener.onComplete();
        }
    }

    public void onCancel() {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public void onError(String error) {
        if (this.listener != null) {
            this.listener.onError(error);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results carrying REQUEST_CODE are handled. RESULT_OK counts as success, and any
        // other result code counts as a cancel.
        if (REQUEST_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                onComplete();
            } else {
                onCancel();
            }
        }
    }

    /**
     * Does nothing by default; subclasses that receive replies through a new intent override it.
     */
    public void onNewIntent(Activity context, Intent intent) {

    }

    protected String saveImageHttpUrl(Activity activity, String imgUrl) {
        String fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
        File tmpfile = getOutputFile(activity, fileName + ".jpg");
        try {


            byte[] data = Util.getHtmlByteArray(imgUrl);

            if (data != null) {

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                        data.length);
                if (bitmap != null) {
                    FileOutputStream fos = new FileOutputStream(tmpfile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                    return tmpfile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Prefers the app-specific external temp directory. When that is unavailable, it falls back to
     * a temp folder named after the package under external storage. The directory is created if it
     * is missing.
     */
    private File getOutputFile(Activity activity, String fileName) {
        File file = activity.getExternalFilesDir("temp");
        if (file == null) {
            file = new File(
                    Environment.getExternalStorageDirectory() + File.separator + activity.getPackageName() +
                            File.separator + "temp"
            );
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, fileName);
    }

    /**
     * Replaces any earlier listener; passing null silences all result callbacks.
     */
    public void setListener(SocialListener listener) {
        this.listener = listener;
    }
}
