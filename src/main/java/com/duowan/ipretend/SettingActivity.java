/*
 * Settings screen built on ActionBarActivity, with View-taking handlers for feedback, update
 * check, about and recommend. Recommend shares a bundled QR code image through WeChat, whose
 * answer comes back as EventBus events that this activity hands to the stored social object so its
 * listener shows a toast. The activity is registered with EventBus only between onCreate and
 * onDestroy.
 */
package com.duowan.ipretend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.pretendbaselibrary.file.FileUtil;
import com.duowan.pretendbaselibrary.util.ToastUtil;
import com.duowan.social.CancelEvent;
import com.duowan.social.ComplateEvent;
import com.duowan.social.ErrorEvent;
import com.duowan.social.Social;
import com.duowan.social.Util;
import com.duowan.social.wx.WXSocial;

import java.io.File;

import de.greenrobot.event.EventBus;

public class SettingActivity extends ActionBarActivity {
    /**
     * Set by recommend and kept so the EventBus handlers can reach it; null until the first share.
     */
    private Social social;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void toFeedback(View v) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void checkUpdate(View v) {
        new Updater(this, getString(R.string.activity_setting_check_update_url)).checkUpdate();
    }

    public void toAbout(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void recommend(View v) {
        String qrcode = "qrcode.jpg";
        // The asset is copied into the external cache first; if the copy fails nothing happens and
        // no message is shown.
        if (FileUtil.copyAssetTo(this, qrcode, getExternalCacheDir())) {
            social = new WXSocial(this, 0);
            // When onPrepare returns false the share is skipped and Util.missClient gets the
            // social's display name.
            if (!social.onPrepare(this)) {
                Util.missClient(this, social.name(this));
            } else {
                social.setListener(new Social.SocialListener() {

                    @Override
                    public void onError(final String e) {
                        ToastUtil.shortToast(SettingActivity.this, "启动错误");
                    }

                    @Override
                    public void onComplete() {
                        ToastUtil.shortToast(SettingActivity.this, "分享成功");
                    }

                    @Override
                    public void onCancel() {
                        ToastUtil.shortToast(SettingActivity.this, "分享取消");
                    }
                });
                // This path must match the copy above: same cache folder, same file name.
                String path = new File(getExternalCacheDir(), qrcode).getAbsolutePath();
                social.shareImage(path);
            }
        }
    }

    /**
     * WeChat's answer to the recommend share, posted by WXEntryActivity, goes to the social.
     */
    public void onEventMainThread(ComplateEvent event) {
        if (social != null) {
            social.onComplete();
        }
    }

    /**
     * Cancel and error events are handled like completion, and events arriving before any share
     * are ignored.
     */
    public void onEventMainThread(CancelEvent event) {
        if (social != null) {
            social.onCancel();
        }
    }

    public void onEventMainThread(ErrorEvent event) {
        if (social != null) {
            social.onError(event.e);
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }
}
