/*
 * Drives the main capture screen under Robolectric. Before each test, storage is emptied and
 * mounted, the protocol host points at the local catalogue server and the camera shadows are set
 * up; each test then launches the activity and waits until the catalogue has put two wallpaper
 * types in the type row. Tests act through clicks, taps and raw touch events and advance the main
 * looper by hand. They check views, toasts, started intents and files on disk, and they read
 * private fields of the activity and its GPU filters by reflection. Recording and download steps
 * also wait on real time, because that work runs off the looper.
 */
package com.duowan.ipretend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duowan.ipretend.host.Phone;
import com.duowan.ipretend.host.StandInServer;
import com.duowan.ipretend.shadows.ShadowPhoneCamera;
import com.duowan.pretendbaselibrary.util.MD5;
import com.duowan.pretendbaselibrary.view.HorizontalListView;
import com.duowan.protocol.WupMaster;
import com.zalsaza.mediarecord2.MediaInfo;
import com.zalsaza.mediarecord2.MediaProbe;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageBackgroundBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBgMovieBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the main screen, run through the activity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class PretendMainActivityTest {
    /**
     * The same server object serves every test; Loopers.server() starts it only on first use.
     */
    private StandInServer server;
    private PretendMainActivity activity;

    @Before
    public void mountStorage() throws Exception {
        server = Loopers.server();
        // Emptied storage means no wallpaper is downloaded unless a test copies it in.
        Loopers.mountStorage();
        Phone.setUp();
        // Points the protocol host at the local server, so the catalogue and downloads come from
        // the same folder the tests copy files from.
        WupMaster.HOST = server.baseUrl();
    }

    /** Starts the screen; with guidesDone, as after the first use (both guides finished). */
    private void launch(boolean guidesDone) {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so both flags are in place before the activity is built.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.pref_key_had_finish_double_click_guide), guidesDone)
                .putBoolean(app.getString(R.string.pref_key_had_finish_long_click_guide), guidesDone)
                .commit();
        // setup runs the activity through create, start, resume and visible, as a normal launch
        // does.
        activity = Robolectric.buildActivity(PretendMainActivity.class).setup().get();
        // The catalogue arrives from the server in the background; the tests rely on both types,
        // Colors and Motion, being in the adapter.
        Loopers.waitFor(() -> types().getAdapter().getCount() == 2);
        // A frame shown at launch gives the preview and the photo test a known picture.
        ShadowPhoneCamera.showFrame(0x00ff00, 0xff0000);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private HorizontalListView types() {
        return view(R.id.wallpaper_type_select_ts);
    }

    private HorizontalListView items() {
        return view(R.id.wallpaper_horizontal_lv);
    }

    /**
     * Reads a private field declared on cls, which may be a superclass of owner's class, so fields
     * of GPUImageTwoInputFilter can be read on its subclasses; a null owner reads a static field.
     * The cast is unchecked, so a wrong type fails only where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private void click(int id) {
        view(id).performClick();
        // 1600 ms of looper time is past the button's 1.5 s lock, so the next click on it is
        // taken.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
    }

    /** A click without waiting out the button's 1.5 s lock; the recorder's clock is the looper's. */
    private void tap(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void openPicker() {
        click(R.id.btn_change_wallpaper);
        assertEquals(View.VISIBLE, view(R.id.wallpaper_pick_layout).getVisibility());
    }

    private File onDisk(String url) {
        // Wallpapers are stored in the wallpaper folder under the MD5 of their URL, which lets a
        // test look for a download or plant a file beforehand.
        return new File(AppCacheUtil.getInstance().getWallpaperResourceDir(), MD5.md5(url));
    }

    private String catalogueUrl(String file) {
        return server.baseUrl() + "/catalogue/" + file;
    }

    /**
     * Two down and up pairs 80 ms apart, each 40 ms long, fall well within the platform's
     * double-tap timeout; they go to the GL preview, which handles the gesture.
     */
    private void doubleTap(float x, float y) {
        View gl = view(R.id.video_gl_surfaceview);
        long now = SystemClock.uptimeMillis();
        gl.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(now + 80, now + 80, MotionEvent.ACTION_DOWN, x, y, 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(now + 80, now + 120, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Camera frames 100 ms apart; the recorder and its timer go by the real clock. */
    private static void frames(int count) throws InterruptedException {
        // Both the looper and the real clock move by 100 ms per frame, so 12 frames cover about
        // 1.2 s on each.
        for (int i = 0; i < count; i++) {
            ShadowPhoneCamera.showFrame(0x00ff00, 0xff0000);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /**
     * Launched with the guides pending, so the double-click guide shows its select-colour text.
     * The gallery starts on item 0, the filter strip holds nine entries, and the back camera is
     * opened, which is why the torch and swap buttons both show.
     */
    @Test
    public void startShowsGuidesTypeSwitchFilterStripAndTorch() {
        launch(false);
        assertEquals(View.VISIBLE, view(R.id.double_click_guide).getVisibility());
        assertTrue(((TextView) ((android.view.ViewGroup) view(R.id.double_click_guide)).getChildAt(1)).getText().toString()
                .equals(activity.getString(R.string.double_click_select_color_guide)));
        Gallery gallery = view(R.id.record_type_gallery);
        assertEquals(0, gallery.getSelectedItemPosition());
        assertEquals(9, ((HorizontalListView) view(R.id.filter_hlv)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.btn_flashlight).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_camera_swap).getVisibility());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * Colors has three children and Motion two; child 0 of each set is the custom "+" item, which
     * the last tap shows opens the gallery.
     */
    @Test
    public void catalogueFillsThePickerAndTabsSwitchSets() {
        launch(true);
        openPicker();
        assertEquals("Colors", ((TextView) types().getChildAt(0).findViewById(R.id.type_name)).getText().toString());
        assertEquals(3, items().getChildCount());
        Loopers.tap(types(), types().getChildAt(1));
        assertEquals(2, items().getChildCount());
        // Each download progress view carries its item's URL as its tag, which ties a child to a
        // catalogue file.
        assertEquals(catalogueUrl("Motion/wave.mp4"), items().getChildAt(1).findViewById(R.id.resource_download_prog).getTag());

        // After the switch to the shorter set, "+" still opens the gallery.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Loopers.tap(items(), items().getChildAt(0));
        // The custom item asks for content through a picker started for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void tappingAMissingItemDownloadsItOrTellsThereIsNoNetwork() {
        // red.png, child 2 of Colors, is not on disk, so it shows the download mark until its file
        // exists.
        launch(true);
        openPicker();
        View item = items().getChildAt(2);
        assertEquals(View.VISIBLE, item.findViewById(R.id.download_tag).getVisibility());
        Loopers.tap(items(), item);
        // The download runs off the main thread, so this waits on real time for the file to appear
        // under its URL-derived name.
        Loopers.waitFor(() -> onDisk(catalogueUrl("Colors/red.png")).exists());
        // One more idle runs the UI update posted once the download ends.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, items().getChildAt(2).findViewById(R.id.download_tag).getVisibility());
        assertEquals(View.GONE, items().getChildAt(2).findViewById(R.id.resource_download_prog).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a tap on a missing item must show the toast and fetch nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        Loopers.tap(items(), items().getChildAt(1));
        assertEquals(activity.getString(R.string.network_disconnect_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(onDisk(catalogueUrl("Colors/green_wide.png")).exists());
    }

    @Test
    public void choosingADownloadedItemSetsTheBackground() throws Exception {
        // Planting both files under their URL-derived names makes the items count as downloaded,
        // so tapping them sets the background with no fetch.
        Files.copy(new File(StandInServer.CATALOGUE, "Colors/green_wide.png").toPath(), onDisk(catalogueUrl("Colors/green_wide.png")).toPath());
        Files.copy(new File(StandInServer.CATALOGUE, "Motion/wave.mp4").toPath(), onDisk(catalogueUrl("Motion/wave.mp4")).toPath());
        launch(true);
        openPicker();
        Loopers.tap(items(), items().getChildAt(1));
        GPUImageBackgroundBlendFilter image = field(activity, PretendMainActivity.class, "mBgImageBlendFilter");
        Bitmap bitmap = field(image, GPUImageTwoInputFilter.class, "mBitmap");
        // The catalogue picture comes out 160 wide with ROTATION_90, while the 90-wide crop in the
        // custom wallpaper test stays NORMAL.
        assertEquals(160, bitmap.getWidth());
        assertEquals(Rotation.ROTATION_90, field(image, GPUImageTwoInputFilter.class, "mRotation"));
        assertEquals(50, ((SeekBar) view(R.id.precision_seekbar)).getProgress());
        // The controller is checked through its text, which names the chosen file.
        assertTrue(String.valueOf(((com.facebook.drawee.view.SimpleDraweeView) view(R.id.btn_change_wallpaper)).getController())
                .contains("green_wide"));
        assertEquals(View.GONE, view(R.id.wallpaper_pick_layout).getVisibility());

        openPicker();
        // Reopened, the picker marks the current background as selected.
        assertEquals(View.VISIBLE, items().getChildAt(1).findViewById(R.id.selected_tag).getVisibility());
        Loopers.tap(types(), types().getChildAt(1));
        Loopers.tap(items(), items().getChildAt(1));
        GPUImageBgMovieBlendFilter movie = field(activity, PretendMainActivity.class, "mBgMovieFilter");
        // A non-zero handle means the movie filter now holds an open decoder for wave.mp4.
        assertNotEquals(0L, (long) (Long) field(movie, GPUImageBgMovieBlendFilter.class, "mMovieHandle"));
        assertEquals(Rotation.NORMAL, field(movie, GPUImageTwoInputFilter.class, "mRotation"));
        // Two frames give the filter time to upload a decoded picture; -1 is the texture id before
        // any upload.
        frames(2);
        assertNotEquals(-1, (int) (Integer) field(movie, GPUImageTwoInputFilter.class, "mFilterSourceTexture2"));

        // Choosing the video again opens a new decoder and stops the one before it.
        java.util.Map<?, ?> decoders = field(null, com.duowan.ipretend.shadows.ShadowMediaNative.class, "DECODERS");
        // Counts open decoders before the second choice; had the earlier decoder stayed open, the
        // count would be one higher after it.
        int open = decoders.size();
        openPicker();
        Loopers.tap(items(), items().getChildAt(1));
        frames(2);
        assertEquals(open, decoders.size());
    }

    /**
     * Kept from the down event so the matching up event belongs to the same gesture.
     */
    private long downTime;

    /** A finger held on the item (through the row, as a finger reaches it) or lifted from it. */
    private void press(View item, boolean release) {
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        if (release) {
            // The up comes 1200 ms after the down, past the 1100 ms the press already waited.
            items().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 1200, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper();
            // The release only ends the preview: the item is not chosen and the picker stays.
            assertEquals(View.VISIBLE, view(R.id.wallpaper_pick_layout).getVisibility());
            return;
        }
        downTime = SystemClock.uptimeMillis();
        items().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        // 1100 ms of looper time with the finger down is long enough for the row's long press, so
        // the item is previewed while still held.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void longPressPreviewsAnItemAndDownloadsAMissingOne() throws Exception {
        // red.png is planted, so its long press previews at once and the loading bar stays hidden.
        Files.copy(new File(StandInServer.CATALOGUE, "Colors/red.png").toPath(), onDisk(catalogueUrl("Colors/red.png")).toPath());
        // Launched with the guides pending; openPickerWithoutGuides finishes the colour guide
        // first, and the long-press guide is still open during the presses.
        launch(false);
        openPickerWithoutGuides();
        press(items().getChildAt(2), false);
        // The guide, hidden by the long press, lays the row out again; the finger stays on the item.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(R.id.wallpaper_preview_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.wallpaper_preview_sdv).getVisibility());
        assertEquals(View.GONE, view(R.id.wallpaper_load_prog).getVisibility());
        press(items().getChildAt(2), true);
        assertEquals(View.GONE, view(R.id.wallpaper_preview_layout).getVisibility());

        // green_wide.png is not on disk, so this press downloads it while the loading overlay
        // shows.
        press(items().getChildAt(1), false);
        Loopers.waitFor(() -> onDisk(catalogueUrl("Colors/green_wide.png")).exists()
                && view(R.id.wallpaper_load_prog).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.wallpaper_preview_layout).getVisibility());
        // The overlay starts at 250 dp and shrinks with each progress mark.
        assertTrue(view(R.id.wallpaper_load_prog).getLayoutParams().height
                < com.duowan.pretendbaselibrary.util.TypedValueUtil.dpToPx(250, activity.getResources().getDisplayMetrics()));
        press(items().getChildAt(1), true);

        // wave.mp4 in Motion is not planted either, so the press downloads it and then plays it in
        // the preview VideoView.
        Loopers.tap(types(), types().getChildAt(1));
        press(items().getChildAt(1), false);
        Loopers.waitFor(() -> view(R.id.wallpaper_preview_vv).getVisibility() == View.VISIBLE
                && ((com.zalsaza.player.widget.VideoView) view(R.id.wallpaper_preview_vv)).isPlaying());
        // The card is taken out while the finger is down; the release finds no cache folder.
        assertTrue(new File(Loopers.SDCARD, AppCacheUtil.ROOT_FILE_NAME).renameTo(new File(Loopers.SDCARD, "elsewhere")));
        press(items().getChildAt(1), true);
        assertEquals(View.GONE, view(R.id.wallpaper_preview_vv).getVisibility());
        // Launched with the guides pending, the long presses leave the long-press guide marked
        // finished.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.pref_key_had_finish_long_click_guide), false));
    }

    /** The picker opens from the small preview only once the colour guides are done. */
    private void openPickerWithoutGuides() {
        // The first double tap keys out a colour and the second clears it, which finishes the
        // double-click guide; only then does openPicker's click open the picker.
        doubleTap(80, 400);
        doubleTap(80, 400);
        openPicker();
    }

    @Test
    public void customWallpaperIsPickedCroppedAndSetBehind() throws Exception {
        launch(true);
        openPicker();
        Loopers.tap(items(), items().getChildAt(0));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Both pictures and videos are accepted as a custom wallpaper.
        assertEquals("image/*;video/*", pick.getType());

        File photo = new File(Loopers.SDCARD, "photo.png");
        Files.copy(new File(StandInServer.CATALOGUE, "Colors/red.png").toPath(), photo.toPath());
        // The picked file is a copy of red.png; the activity answers it by asking for a 9:16 crop
        // sized 90 by 160.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(9, crop.getIntExtra("aspectX", 0));
        assertEquals(16, crop.getIntExtra("aspectY", 0));
        assertEquals(90, crop.getIntExtra("outputX", 0));
        assertEquals(160, crop.getIntExtra("outputY", 0));

        // A crop app that answers with a content Uri gives no readable path, which decodes to no
        // bitmap, as on a phone; nothing is set.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(null, (Bitmap) field(field(activity, PretendMainActivity.class, "mBgImageBlendFilter"), GPUImageTwoInputFilter.class, "mBitmap"));

        // The crop intent names its output file; copying the picture there gives the activity a
        // file to decode, and the reply carries only a "data" extra.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(photo.toPath(), new File(output.getPath()).toPath());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", "cropped"));
        GPUImageBackgroundBlendFilter image = field(activity, PretendMainActivity.class, "mBgImageBlendFilter");
        Bitmap bitmap = field(image, GPUImageTwoInputFilter.class, "mBitmap");
        // The set bitmap is 90 wide and stays NORMAL, unlike the 160-wide catalogue picture, which
        // is turned by 90.
        assertEquals(90, bitmap.getWidth());
        assertEquals(Rotation.NORMAL, field(image, GPUImageTwoInputFilter.class, "mRotation"));
    }

    @Test
    public void doubleTapKeysOutTheColourAndAgainClearsIt() throws Exception {
        launch(false);
        GPUImageBackgroundBlendFilter filter = field(activity, PretendMainActivity.class, "mBgImageBlendFilter");
        // The array is read once by reference, so later asserts see each change to the keyed
        // colour; alpha 1 goes with a keyed colour and 0 with none.
        float[] colour = field(filter, GPUImageBackgroundBlendFilter.class, "colorRemove");
        View gl = view(R.id.video_gl_surfaceview);
        // Low in the preview lands on the red half of the green-over-red frame, so red is the
        // colour keyed out.
        doubleTap(gl.getWidth() / 2f, gl.getHeight() * 0.9f);
        assertTrue(colour[3] == 1f && colour[0] > 0.8f && colour[1] < 0.2f);
        SeekBar bar = view(R.id.precision_seekbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setProgress(30);
        // Bar progress 30 gives a mix weight of 0.3.
        assertEquals(0.3f, filter.getMixWeight(), 0.001f);
        assertEquals(activity.getString(R.string.double_click_clear_color_guide),
                ((TextView) ((android.view.ViewGroup) view(R.id.double_click_guide)).getChildAt(1)).getText().toString());

        // A colour is already keyed, so this double tap clears it, wherever it lands.
        doubleTap(gl.getWidth() / 2f, gl.getHeight() * 0.1f);
        assertEquals(0f, colour[3], 0f);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.pref_key_had_finish_double_click_guide), false));

        // click waits out the button's lock; recording starts and three frames pass before the
        // next double tap.
        click(R.id.btn_start);
        frames(3);
        doubleTap(gl.getWidth() / 2f, gl.getHeight() * 0.9f);
        // During recording the double tap is refused with a toast, and alpha stays 0.
        assertEquals(activity.getString(R.string.cannot_change_color_during_recording_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, colour[3], 0f);
    }

    @Test
    public void recordingWithAPauseJoinsTwoFragmentsAndOpensThePreview() throws Exception {
        launch(true);
        int shutterLeft = view(R.id.btn_start).getLeft();
        // tap, not click, so the recording starts without waiting out the button's lock.
        tap(R.id.btn_start);
        assertEquals(View.VISIBLE, view(R.id.record_duration_tv).getVisibility());
        // The shutter keeps its place when the recording controls appear.
        assertEquals(shutterLeft, view(R.id.btn_start).getLeft());
        // 12 frames plus one more looper second put the timer at one full second.
        frames(12);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:00:01", ((TextView) view(R.id.record_duration_tv)).getText().toString());
        // Pausing and resuming splits the recording, so stopping leaves two fragments to join.
        tap(R.id.btn_video_pause_continue);
        frames(3);
        tap(R.id.btn_video_pause_continue);
        frames(12);
        tap(R.id.btn_start);
        // The duration timer ends with the recording.
        assertFalse(((android.os.Handler) field(activity, PretendMainActivity.class, "mHandler")).hasMessages(0));

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewShareActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(PreviewShareActivity.TYPE_VIDEO, preview.getIntExtra(PreviewShareActivity.EXTRA_TYPE, -1));
        String joined = preview.getStringExtra(PreviewShareActivity.EXTRA_FILE_PATH);
        // A probe with no Handler reads each file's duration and size directly.
        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(joined);
        double fragments = 0;
        int count = 0;
        // Fragments are the other .mp4 files in the temp folder; their summed duration must match
        // the joined file within 0.3 s.
        for (File f : AppCacheUtil.getInstance().getTempDir().listFiles()) {
            if (f.getName().endsWith(".mp4") && !f.getAbsolutePath().equals(joined)) {
                fragments += probe.getMediaInfo(f.getPath()).duration;
                count++;
            }
        }
        probe.release();
        assertEquals(2, count);
        // The joined video is 720 by 1280, portrait.
        assertEquals(720, info.width);
        assertEquals(1280, info.height);
        assertEquals(fragments, info.duration, 0.3);
        assertEquals(View.GONE, view(R.id.record_duration_tv).getVisibility());
    }

    @Test
    public void photoModeShutterWritesAJpegAndOpensThePreview() throws Exception {
        launch(true);
        ((Gallery) view(R.id.record_type_gallery)).setSelection(1);
        ShadowLooper.idleMainLooper();
        click(R.id.btn_start);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewShareActivity.TYPE_PHOTO, preview.getIntExtra(PreviewShareActivity.EXTRA_TYPE, -1));
        String path = preview.getStringExtra(PreviewShareActivity.EXTRA_FILE_PATH);
        // The preview gets the path of a JPEG written from the current frame.
        assertTrue(path.endsWith(".jpg"));
        // The frame shown at launch: green over red.
        java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(new File(path));
        java.awt.Color upper = new java.awt.Color(jpeg.getRGB(jpeg.getWidth() / 2, jpeg.getHeight() / 4));
        java.awt.Color lower = new java.awt.Color(jpeg.getRGB(jpeg.getWidth() / 2, jpeg.getHeight() * 3 / 4));
        assertTrue(upper.toString(), upper.getGreen() > 200 && upper.getRed() < 60 && upper.getBlue() < 60);
        assertTrue(lower.toString(), lower.getRed() > 200 && lower.getGreen() < 60 && lower.getBlue() < 60);
    }

    @Test
    public void frontCameraHidesTheTorchAndTheTorchSwitchesTheFlash() {
        launch(true);
        // On the back camera the torch button switches the flash between torch and off on the
        // opened camera.
        click(R.id.btn_flashlight);
        Camera back = ShadowPhoneCamera.lastOpened();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        click(R.id.btn_flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());

        // The front camera gets no torch, so the button hides, and it shows again once the back
        // camera returns.
        click(R.id.btn_camera_swap);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, view(R.id.btn_flashlight).getVisibility());
        click(R.id.btn_camera_swap);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, view(R.id.btn_flashlight).getVisibility());
    }

    @Test
    public void tappingAFilterMovesTheMark() {
        launch(true);
        HorizontalListView strip = view(R.id.filter_hlv);
        // The strip opens from the filter button.
        click(R.id.btn_filter);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // Tapping child 2 moves the selected mark there from child 0, which starts out marked.
        Loopers.tap(strip, strip.getChildAt(2));
        assertEquals(View.VISIBLE, strip.getChildAt(2).findViewById(R.id.filter_selected_tag).getVisibility());
        assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.filter_selected_tag).getVisibility());
    }
}
