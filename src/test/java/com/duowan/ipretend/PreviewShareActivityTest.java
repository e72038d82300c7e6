/*
 * Drives PreviewShareActivity under Robolectric, launching it with a type extra and a file path
 * extra, then checking photo display, video playback across the lifecycle, and sharing to WeChat,
 * QQ, Qzone and Weibo. Every test goes through open(), which takes the activity to resumed and
 * drains the main looper so that views and fragments exist before any assertion. toShare() then
 * swaps the panel to ShareFragment. Outgoing shares are read back as intents started from the
 * activity's shadow. Each client's answer is fed in the way that client returns it: a new
 * WXEntryActivity for WeChat, receiveResult for QQ and the Weibo authorization, and newIntent for
 * the Weibo share result. The video share tests poll through Loopers.waitFor, because
 * VideoUploader is a Thread and its result arrives off the main looper.
 */
package com.duowan.ipretend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duowan.ipretend.fragment.ShareFragment;
import com.duowan.ipretend.downloader.VideoUploader;
import com.duowan.ipretend.host.Phone;
import com.duowan.ipretend.host.StandInServer;
import com.duowan.ipretend.wxapi.WXEntryActivity;
import com.duowan.pretendbaselibrary.R;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.zalsaza.mediarecord2.MediaToolsTest;
import com.zalsaza.player.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewShareActivityTest {
    /**
     * Handle to the local server; aVideoIsUploadedOnceAndItsLinkSharedTwice reads its uploadCount
     * before and after sharing to prove that only one upload happens.
     */
    private StandInServer server;
    /**
     * Kept so that tests can walk the activity through pause, stop, restart, resume and destroy
     * after open() has built it.
     */
    private ActivityController<PreviewShareActivity> controller;
    private PreviewShareActivity activity;

    /**
     * Runs before every test, so each test gets a fresh server, storage and phone setup; opening
     * the activity is left to each test because the extras differ.
     */
    @Before
    public void setUp() throws Exception {
        server = Loopers.server();
        Loopers.mountStorage();
        Phone.setUp();
    }

    /**
     * setup() runs create, start and resume in order. Idling the main looper afterwards runs
     * anything the activity posted while starting, so the view checks that follow see its settled
     * state.
     */
    private void open(int type, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewShareActivity.class)
                .putExtra(PreviewShareActivity.EXTRA_TYPE, type).putExtra(PreviewShareActivity.EXTRA_FILE_PATH, path);
        controller = Robolectric.buildActivity(PreviewShareActivity.class, intent).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Copies a catalogue image onto the card under a fixed name and returns the absolute path.
     * Files.copy without a replace option throws if the target exists, so calling this twice in
     * one test would fail.
     */
    private String photo() throws Exception {
        File file = new File(Loopers.SDCARD, "photo.png");
        Files.copy(new File(StandInServer.CATALOGUE, "Colors/red.png").toPath(), file.toPath());
        return file.getAbsolutePath();
    }

    /**
     * Registers each name with the shadow package manager so that the activity's installed-client
     * checks pass; aMissingClientIsTold installs none.
     */
    private static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /**
     * Draining the looper after the click lets work posted by the click handler finish before the
     * caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Every sharing test depends on this step: the share button must replace the fragment in the
     * panel container with ShareFragment.
     */
    private void toShare() {
        click(com.duowan.ipretend.R.id.fragment_preview_share);
        assertTrue(activity.getFragmentManager().findFragmentById(com.duowan.ipretend.R.id.activity_preview_panel_fl) instanceof ShareFragment);
    }

    /**
     * Pops the next started intent and fails the test at once if the activity started nothing.
     */
    private Intent nextSent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** WeChat answers by opening the app's callback activity. */
    private static void wechatAnswers(int errCode) {
        // The error code in the extra decides which toast the app shows. Idling afterwards lets
        // the callback's posted work finish before a test reads the latest toast.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode)
                .putExtra(WXAPIFactory.EXTRA_ERR_STR, "x")).setup();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void photoIsZoomableAndLeavingIsAsked() throws Exception {
        open(PreviewShareActivity.TYPE_PHOTO, photo());
        // The image is the root's first child. MATRIX scale type draws it through the view's image
        // matrix, which is what zooming needs.
        ImageView image = (ImageView) ((ViewGroup) activity.findViewById(com.duowan.ipretend.R.id.activity_preview_share_root)).getChildAt(0);
        assertNotNull(image.getDrawable());
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());

        // Back does not finish the activity at once: it raises a confirmation dialog. Cancel keeps
        // the activity open; the close button followed by confirm ends it.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.pretend_alert_dialog_btn_cannel).performClick();
        assertFalse(activity.isFinishing());
        click(com.duowan.ipretend.R.id.fragment_preview_close);
        ShadowDialog.getLatestDialog().findViewById(R.id.pretend_alert_dialog_btn_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoPlaysPausesOnTapAndKeepsItsPlaceOverPauseAndResume() throws Exception {
        // A two-second clip fixes the timing: 700 ms in before the stop, then 1700 ms still
        // playing, then 2700 ms, past the end.
        String clip = MediaToolsTest.clip(new File(Loopers.SDCARD, "clip.mp4"), 2);
        open(PreviewShareActivity.TYPE_VIDEO, clip);
        ViewGroup root = activity.findViewById(com.duowan.ipretend.R.id.activity_preview_share_root);
        VideoView video = (VideoView) root.getChildAt(0);
        View play = root.getChildAt(1);
        assertTrue(video.isPlaying());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);

        // Android takes the surface away when the activity stops and gives it back on its return.
        SurfaceHolder holder = video.getHolder();
        // The controller repeats a real stop and return, and the surface callbacks are invoked by
        // hand around it. The assertion expects playback to resume at about 700 ms, within 50 ms.
        controller.pause().stop();
        video.surfaceDestroyed(holder);
        controller.restart().start().resume();
        video.surfaceCreated(holder);
        ShadowLooper.idleMainLooper();
        assertTrue(video.isPlaying());
        assertEquals(700, video.getCurrentPosition(), 50);

        // Tapping the video pauses it and shows the play button; tapping the play button resumes
        // playback and hides the button again.
        video.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        // The 2 s clip plays on to its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(video.isPlaying());
        // At about 2.7 s the 2 s clip has ended, so the play button must be visible again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void sharingAPhotoSavesItAndSendsItToEachApp() throws Exception {
        // All three clients are installed, so no button stops at the missing-client toast.
        install("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo");
        String path = photo();
        open(PreviewShareActivity.TYPE_PHOTO, path);
        toShare();
        // Opening the share panel alone must hand the photo's path to the media scanner, before
        // any share button is pressed.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));

        // The friend share targets the WeChat package with scene 0 and carries the image bytes
        // inline; an answer code of 0 must give the success text.
        click(com.duowan.ipretend.R.id.fragment_share_wechat_friend);
        Intent wechat = nextSent();
        assertEquals("com.tencent.mm", wechat.getPackage());
        assertEquals(0, wechat.getIntExtra("wechat.scene", -1));
        assertNotNull(wechat.getByteArrayExtra("wechat.imageData"));
        wechatAnswers(0);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // The cycle button differs only in scene 1, and an answer code of -2 must give a different
        // toast.
        click(com.duowan.ipretend.R.id.fragment_share_wechat_cycle);
        assertEquals(1, nextSent().getIntExtra("wechat.scene", -1));
        wechatAnswers(-2);
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());

        // QQ is started for a result, so its reply comes back through receiveResult. The request
        // carries the local image path rather than bytes.
        click(com.duowan.ipretend.R.id.fragment_share_qq_friend);
        Intent qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals(5, qq.getIntExtra("req_type", 0));
        assertEquals(path, qq.getStringExtra("imageLocalUrl"));
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK, new Intent());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // Qzone returns RESULT_OK but with error code 3 in its data, and a different toast is
        // expected, so the outcome is read from the extras and not from the result code.
        click(com.duowan.ipretend.R.id.fragment_share_qq_zone);
        Intent qzone = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("publishToQzone", qzone.getStringExtra(Tencent.EXTRA_ACTION));
        assertEquals(path, qzone.getStringArrayListExtra("imageUrl").get(0));
        shadowOf(activity).receiveResult(qzone, Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_ERROR_CODE, 3));
        assertEquals("启动错误", ShadowToast.getTextOfLatestToast());

        // Weibo first needs authorization. The reply carries a token, an expiry and a uid; one
        // more second of looper time then lets the share intent start, with the photo path and the
        // image summary string.
        click(com.duowan.ipretend.R.id.fragment_share_sina_weibo);
        Intent authorize = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo", authorize.getPackage());
        shadowOf(activity).receiveResult(authorize, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token").putExtra("expires_in", "3600").putExtra("uid", "1"));
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent weibo = nextSent();
        assertEquals(path, weibo.getStringExtra("weibo.imagePath"));
        assertEquals(activity.getString(com.duowan.ipretend.R.string.fragment_share_image_summary), weibo.getStringExtra("weibo.text"));
        // The Weibo share result reaches the running activity as a new intent, not as an activity
        // result.
        controller.newIntent(new Intent().putExtra(WeiboShareSDK.EXTRA_ERR_CODE, 0));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingClientIsTold() throws Exception {
        open(PreviewShareActivity.TYPE_PHOTO, photo());
        toShare();
        click(com.duowan.ipretend.R.id.fragment_share_wechat_friend);
        // With no client packages installed, the WeChat button must show a toast and start no
        // activity.
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aVideoIsUploadedOnceAndItsLinkSharedTwice() throws Exception {
        install("com.tencent.mm", "com.tencent.mobileqq");
        String clip = MediaToolsTest.clip(new File(Loopers.SDCARD, "clip.mp4"), 1);
        open(PreviewShareActivity.TYPE_VIDEO, clip);
        toShare();
        // Counting from here ignores any earlier uploads; the two shares below must add exactly
        // one.
        int uploads = server.uploadCount.get();
        click(com.duowan.ipretend.R.id.fragment_share_wechat_friend);
        // The upload runs on its own thread, so the test polls until the activity has started an
        // intent.
        Loopers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent wechat = nextSent();
        // The shared link must point at the server's uploads path with a numbered mp4, and a
        // thumbnail goes with it.
        assertTrue(wechat.getStringExtra("wechat.videoUrl").matches("http://127\\.0\\.0\\.1:80/uploads/video\\d+\\.mp4"));
        assertNotNull(wechat.getByteArrayExtra("wechat.thumbData"));

        // QQ must reuse the first upload's link as its target, with a jpg image URL; the count of
        // one more upload confirms that no second upload ran.
        click(com.duowan.ipretend.R.id.fragment_share_qq_friend);
        Intent qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(wechat.getStringExtra("wechat.videoUrl"), qq.getStringExtra("targetUrl"));
        assertTrue(qq.getStringExtra("imageUrl").endsWith(".jpg"));
        assertEquals(uploads + 1, server.uploadCount.get());
    }

    @Test
    public void aFailedUploadIsTold() throws Exception {
        install("com.tencent.mm");
        File notAVideo = new File(Loopers.SDCARD, "broken.mp4");
        // Plain text under an mp4 name is expected to end in the upload-failure string, with
        // nothing started.
        Files.write(notAVideo.toPath(), "not a video".getBytes());
        open(PreviewShareActivity.TYPE_VIDEO, notAVideo.getAbsolutePath());
        toShare();
        click(com.duowan.ipretend.R.id.fragment_share_wechat_friend);
        String fail = activity.getString(com.duowan.ipretend.R.string.fragment_share_upload_video_fail);
        Loopers.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The screen closes while a second upload runs; its answer finds no activity to tell.
        ShadowToast.reset();
        click(com.duowan.ipretend.R.id.fragment_share_wechat_friend);
        // Destroying the activity right after the click leaves the upload thread running. The wait
        // ends when no VideoUploader thread is alive, and no toast may have appeared.
        controller.pause().stop().destroy();
        Loopers.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof VideoUploader));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
