/*
 * Tests VideoRecord2 on the GL view path and, in the last test, on the plain surface view path.
 * The tests check the written MP4's size, duration and audio, that a pause leaves its time out of
 * both tracks, picture taking, colour removal forwarded to a GPUImage filter, the camera switch,
 * the focus area a tap sets, and surface callbacks after resume. setUp installs the simulated
 * phone and puts a 160 x 240 GL view on screen before each test, and recorder() builds a
 * back-camera recorder at 120 x 160 and 10 frames per second on that view. frames is also called
 * from RecordersTest.
 */
package com.zalsaza.mediarecord2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.duowan.ipretend.host.Phone;
import com.duowan.ipretend.shadows.ShadowPhoneCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBackgroundBlendFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoRecord2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private VideoGLSurfaceView view;

    @Before
    public void setUp() {
        Phone.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new VideoGLSurfaceView(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(160, 240));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A new recorder on the shared GL view each time it is called; tests that take it must call
     * releaseAll themselves.
     */
    private VideoRecord2 recorder() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", Camera.CameraInfo.CAMERA_FACING_BACK);
        bundle.putInt("video_width", 120);
        bundle.putInt("video_height", 160);
        bundle.putInt("frame_rate", 10);
        return new VideoRecord2(activity, view, bundle);
    }

    /** Frames 100 ms apart on the app's clock, while the microphone runs in real time. */
    static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            ShadowPhoneCamera.showFrame(0x00ff00, 0xff0000);
            // 100 ms per frame on the app's clock, so 10 frames span 1 s, matching the 10 frames
            // per second that recorder() sets.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The short real sleep gives the recorder's other threads time to work between frames.
            Thread.sleep(30);
        }
    }

    @Test
    public void recordsFedFramesIntoAnMp4OfTheSetSize() throws Exception {
        VideoRecord2 record = recorder();
        String out = new File(tmp.getRoot(), "clip.mp4").getAbsolutePath();
        record.setRecordOutputFile(out);
        record.startRecord();
        // A stop before any frame has arrived returns false and leaves the recording running, as
        // the next assert checks.
        assertFalse(record.stopRecord(true, true));
        assertTrue(record.getRecordState());
        frames(10);
        assertTrue(record.stopRecord(true, true));
        assertFalse(record.getRecordState());
        record.releaseAll();

        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(out);
        probe.release();
        assertEquals(120, info.width);
        assertEquals(160, info.height);
        // 10 frames x 100 ms = 1.0 s, accepted within 0.35 s.
        assertEquals(1.0, info.video_duration, 0.35);
        assertEquals("aac", info.audio_codec_name);
    }

    @Test
    public void aPauseLeavesOutItsFramesAndTime() throws Exception {
        VideoRecord2 record = recorder();
        String out = new File(tmp.getRoot(), "paused.mp4").getAbsolutePath();
        record.setRecordOutputFile(out);
        record.startRecord();
        // 1 s recorded, 1 s paused, 1 s recorded, with the app's clock kept to the real one.
        for (int i = 0; i < 30; i++) {
            // Frames 10 to 19 come while paused, so 20 of the 30 frames are kept: 2.0 s of video.
            record.setRecordingPaused(i >= 10 && i < 20);
            ShadowPhoneCamera.showFrame(0x00ff00, 0xff0000);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Because real time matches the looper's 100 ms here, the microphone's second of sound
            // during the pause is also real, and the audio has to come out at the video's 2.0 s
            // within 0.35 s to pass.
            Thread.sleep(100);
        }
        assertTrue(record.stopRecord(true, true));
        record.releaseAll();

        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(out);
        probe.release();
        assertEquals(2.0, info.video_duration, 0.35);
        assertEquals(info.audio_duration, info.video_duration, 0.35);
    }

    @Test
    public void picturesColourPickAndCameraSwitch() throws Exception {
        VideoRecord2 record = recorder();
        final List<float[]> colours = new ArrayList<>();
        // The subclass logs every colour the recorder sets or clears on the filter, so the test
        // sees exactly what VideoRecord2 forwards; null marks a clear.
        GPUImageBackgroundBlendFilter filter = new GPUImageBackgroundBlendFilter() {
            @Override
            public void setColorRemove(float r, float g, float b) {
                super.setColorRemove(r, g, b);
                colours.add(new float[] {r, g, b});
            }

            @Override
            public void clearColorRemove() {
                super.clearColorRemove();
                colours.add(null);
            }
        };
        record.setFilter(filter);
        // One frame reaches the view before the picture and the colour picks.
        frames(1);

        String jpg = new File(tmp.getRoot(), "photo.jpg").getAbsolutePath();
        final List<Boolean> taken = new ArrayList<>();
        // On this GL path the callback has run once, with true, by the time takePictures returns,
        // and no focus callback is fired.
        record.takePictures(jpg, taken::add);
        assertEquals(List.of(true), taken);
        assertTrue(new File(jpg).length() > 0);

        // These two picks differ only in their second coordinate, and the asserts expect opposite
        // colours: red high and green low first, green high and red low second, then null for the
        // clear.
        record.setColorToRemove(0.5f, 0.9f);
        record.setColorToRemove(0.5f, 0.1f);
        record.clearColorToRemove();
        assertEquals(3, colours.size());
        assertTrue(colours.get(0)[0] > 0.8f && colours.get(0)[1] < 0.2f);
        assertTrue(colours.get(1)[1] > 0.8f && colours.get(1)[0] < 0.2f);
        assertEquals(null, colours.get(2));

        record.switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, record.getCurCamera());
        // Camera 1 is the front camera in Phone.setUp, so the switch must open id 1.
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());

        final List<int[]> touches = new ArrayList<>();
        record.setOnVideoRecordTouchListener((event, x, y, status) -> touches.add(new int[] {event, x, y, status}));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 50, 0));
        // The second down comes 100 ms after the first tap, at (42, 52).
        view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, 42, 52, 0));
        // Only the second down's coordinates are matched, so the assert does not depend on how the
        // first tap is reported.
        assertTrue(touches.stream().anyMatch(t -> t[0] == 162 && t[1] == 42 && t[2] == 52 && t[3] == 1));
        // The tap above the centre's left lands, through the front camera's 90 degree preview
        // and its mirror, at camera x 583 and y 500.
        android.graphics.Rect area = ShadowPhoneCamera.lastOpened().getParameters().getFocusAreas().get(0).rect;
        // A delta of 2 accepts small rounding in the mapped coordinates.
        assertEquals(583, area.centerX(), 2);
        assertEquals(500, area.centerY(), 2);
        record.releaseAll();
    }

    @Test
    public void surfaceViewPathTellsAPictureOnceAndHearsItsSurfaceAfterResume() throws Exception {
        VideoSurfaceView surface = new VideoSurfaceView(activity, null);
        activity.setContentView(surface, new ViewGroup.LayoutParams(160, 240));
        ShadowLooper.idleMainLooper();
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", Camera.CameraInfo.CAMERA_FACING_BACK);
        // No GL view: the surface view alone shows the preview.
        VideoRecord2 record = new VideoRecord2(activity, surface, null, bundle);

        final List<Boolean> taken = new ArrayList<>();
        // On this path nothing is answered yet, because Robolectric's camera shadow holds the
        // auto-focus callback until the test fires it.
        record.takePictures(new File(tmp.getRoot(), "shot.jpg").getAbsolutePath(), taken::add);
        // The answer waits for the focus and the shot, and comes once.
        assertEquals(List.of(), taken);
        Camera camera = ShadowPhoneCamera.lastOpened();
        // Reporting a successful focus lets the picture go ahead.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(1, taken.size());

        // Leaving destroys the surface; coming back, the new one reaches the recorder again.
        record.releaseAll();
        // Iterating over a copy keeps the loop valid if a callback unregisters itself from the
        // holder during surfaceDestroyed.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        record.onResume();
        // A non-empty callback list after onResume shows a callback was registered on the holder
        // again.
        assertFalse(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().isEmpty());
        record.releaseAll();
    }
}
