/*
 * Exercises four media components under Robolectric against the simulated phone that Phone.setUp
 * installs before each test: the mediarecord2 VideoRecord fed camera frames, the older mediarecord
 * VideoRecord built on MediaRecorder, an AudioRecord that records sound alone, and the player's
 * VideoView. Each recording writes into the per-test temporary folder, and a video recorder is
 * first put on screen with show so its surface callbacks have already run when recording starts.
 * Info callbacks are collected as "info <what>" strings in infos, so a test can wait for an
 * asynchronous outcome and then assert on it. Files are checked afterwards with probe.
 */
package com.zalsaza.mediarecord2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.duowan.ipretend.Loopers;
import com.duowan.ipretend.host.Phone;
import com.duowan.ipretend.shadows.ShadowPhoneCamera;
import com.zalsaza.player.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class RecordersTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so output files of different
     * tests cannot collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test and holds
     * only that test's info events.
     */
    private final List<String> infos = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before the activity is built, so the cameras, camcorder profiles, microphone source
        // and player durations registered there are in place for everything created afterwards.
        Phone.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Puts the view on screen at 160 x 240, then calls every callback registered on Robolectric's
     * fake holder by hand, created before changed with the same 160 x 240 size, in the order a
     * real surface would report them.
     */
    private void show(SurfaceView view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(160, 240));
        // Runs the pending main-thread work, so the view is attached and its holder callbacks are
        // registered before they are read below.
        ShadowLooper.idleMainLooper();
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 160, 240);
        }
    }

    /**
     * Each call opens one MediaProbe and releases it before returning, so no probe stays open
     * between checks.
     */
    private static MediaInfo probe(String path) {
        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(path);
        probe.release();
        return info;
    }

    @Test
    public void surfaceViewRecorderRecordsCameraFrames() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("video_width", 120);
        bundle.putInt("video_height", 160);
        bundle.putInt("frame_rate", 10);
        // The bundle sets 120 x 160 at 10 frames per second; the size is what the probe of the
        // first file checks at the end.
        VideoRecord record = new VideoRecord(activity, bundle);
        show(record);
        String out = new File(tmp.getRoot(), "surface.mp4").getAbsolutePath();
        record.setRecordOutputFile(out);
        record.startRecord();
        // Ten frames at 100 ms each on the app's clock give about 1 s of video.
        VideoRecord2Test.frames(10);
        Loopers.waitFor(() -> true);
        // Gives the real-time parts 300 ms of wall-clock time before the stop.
        Thread.sleep(300);
        // This first recording, out, is the only file probed at the end; the later ones just
        // exercise the start and stop rules.
        assertTrue(record.stopRecord(true, true));

        // An asynchronous stop finishes in the background; a start before its end is refused.
        record.setOnInfoErrorListener((what, msg) -> infos.add("info " + what));
        record.setRecordOutputFile(new File(tmp.getRoot(), "second.mp4").getAbsolutePath());
        record.startRecord();
        VideoRecord2Test.frames(10);
        Thread.sleep(300);
        // The no-argument stop returns true at once, while the stop itself has not finished yet.
        assertTrue(record.stopRecord());
        assertThrows(VideoRecordException.class, record::startRecord);
        // Info code 2 is the sign this test waits for that the background stop has ended; only
        // after it does the next start succeed.
        Loopers.waitFor(() -> infos.contains("info 2"));
        record.startRecord();
        assertTrue(record.getRecordState());
        // releaseAll also ends the third recording, which started on second.mp4 because the output
        // file was not changed again.
        record.releaseAll();
        MediaInfo info = probe(out);
        assertEquals(120, info.width);
        assertEquals(160, info.height);
        assertEquals("h264", info.v_codec_name);
    }

    @Test
    public void mediaRecorderRecorderStartsAndReportsMaxDuration() throws Exception {
        // The older recorder from the mediarecord package, built without a bundle.
        com.zalsaza.mediarecord.VideoRecord record = new com.zalsaza.mediarecord.VideoRecord(activity, null);
        show(record);
        record.setOnInfoErrorListener((what, msg) -> infos.add("info " + what));
        String out = new File(tmp.getRoot(), "android.mp4").getAbsolutePath();
        record.setRecordOutputFile(out);
        // 5000 ms is checked below on the MediaRecorder's shadow, along with the output path and
        // the bitrate.
        record.setRecordMaxDuration(5000);
        // Another quality reopens the camera with its preview; the bitrate outlasts the profile's.
        record.setRecordVideo(com.zalsaza.mediarecord.VideoRecord.QUALITY_LOW, 123456);
        assertTrue(shadowOf(ShadowPhoneCamera.lastOpened()).isPreviewing());
        assertTrue(record.startRecord());

        // The MediaRecorder is a private field of the recorder, so reflection reads it and its
        // Robolectric shadow shows what was set on it.
        Field field = com.zalsaza.mediarecord.VideoRecord.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(record);
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(out, shadow.getOutputPath());
        assertEquals(5000, shadow.getMaxDuration());
        assertEquals(123456, shadow.getVideoEncodingBitRate());
        // Robolectric's shadow keeps the registered info listener in a private field; calling it
        // directly stands in for the platform reporting that the 5000 ms limit was reached.
        Field listener = ShadowMediaRecorder.class.getDeclaredField("infoListener");
        listener.setAccessible(true);
        // Advances the main looper 1 s so the work already posted there has run before the limit
        // is reported.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ((MediaRecorder.OnInfoListener) listener.get(shadow)).onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // The limit reaches the app's listener as info 1, and afterwards the recorder reports that
        // it is not recording.
        assertEquals(List.of("info 1"), infos);
        assertEquals(false, record.getRecordState());

        // Leaving the screen mid-recording finishes the file; a later start is not refused.
        assertTrue(record.startRecord());
        // The field is read again after this start, so the release check below looks at the
        // MediaRecorder this recording uses.
        MediaRecorder second = (MediaRecorder) field.get(record);
        // The surface is destroyed by hand through the fake holder's callbacks, as the platform
        // would when the screen is left.
        for (SurfaceHolder.Callback callback : shadowOf(record).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(record.getHolder());
        }
        assertEquals(false, record.getRecordState());
        // STATE_RELEASED shows that this MediaRecorder was released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(second).getState());

        // A quality that only the back camera has falls back to the lowest on the front one.
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_720P,
                android.media.CamcorderProfile.get(0, android.media.CamcorderProfile.QUALITY_480P));
        // Phone.setUp gave camera 0 (back) and camera 1 (front) only LOW, HIGH and 480P profiles;
        // the 720P profile added just above, copied from the 480P one, exists for camera 0 alone.
        assertTrue(record.switchCamera(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT));
        record.setRecordVideo(android.media.CamcorderProfile.QUALITY_720P, 0);
        // A successful start on the front camera shows that the missing 720P request did not stop
        // the recording.
        assertTrue(record.startRecord());
    }

    @Test
    public void audioRecorderRecordsSoundAlone() throws Exception {
        AudioRecord record = new AudioRecord();
        String out = new File(tmp.getRoot(), "voice.aac").getAbsolutePath();
        record.setOutputFile(out);
        // AAC at 44100 Hz, one channel, 64000 bit/s; the probe later expects an AAC track and no
        // video codec.
        record.setAudioFormat(AudioRecord.AUDIO_FORMAT_AAC, 44100, 1, 64000);
        record.setInfoErrorListener((what, msg) -> infos.add("info " + what));
        assertTrue(record.startRecord());
        // The simulated microphone delivers sound at real speed, so 500 ms of sleep gives about
        // half a second of sound, above the 0.2 s the probe requires.
        Thread.sleep(500);
        assertTrue(record.stopRecord());
        // stopRecord returns before the file is finished; waiting until getRecordState turns false
        // means the probe reads a complete file.
        Loopers.waitFor(() -> !record.getRecordState());
        MediaInfo info = probe(out);
        assertEquals("aac", info.audio_codec_name);
        assertNull(info.v_codec_name);
        assertTrue(info.audio_duration > 0.2);
        // Info 2 marks this normal finish; the failed stop below reports info 3 instead.
        assertTrue(infos.contains("info 2"));

        // A recording whose folder is gone by the stop ends in an error; a new one can start.
        File gone = tmp.newFolder("gone");
        record.setOutputFile(new File(gone, "voice.aac").getAbsolutePath());
        assertTrue(record.startRecord());
        Thread.sleep(300);
        // File.delete removes a folder only when it is empty, so this succeeding also shows
        // nothing has been written there yet.
        assertTrue(gone.delete());
        assertTrue(record.stopRecord());
        // The state check runs only after info 3 has arrived, so it sees the state that follows
        // the failed stop.
        Loopers.waitFor(() -> infos.contains("info 3"));
        assertFalse(record.getRecordState());
        record.setOutputFile(out);
        assertTrue(record.startRecord());
        assertTrue(record.getRecordState());
        assertTrue(record.stopRecord());
        Loopers.waitFor(() -> !record.getRecordState());
    }

    @Test
    public void videoViewPlaysThenCompletes() throws Exception {
        String clip = MediaToolsTest.clip(tmp.newFile("clip.mp4"), 1);
        VideoView view = new VideoView(activity);
        List<Integer> events = new ArrayList<>();
        // Only message.what is kept, so the asserts compare the order of event codes.
        view.setMediaPlayerListener((Message message) -> events.add(message.what));
        view.setVideoPath(clip);
        ShadowLooper.idleMainLooper();
        // Phone's player provider gives the clip its ffprobe duration, so setDataSource succeeds;
        // after the looper is idled, 7 is the only event so far and the view is playing.
        assertEquals(List.of(7), events);
        assertTrue(view.isPlaying());
        // 1100 ms on the main looper is long enough for the shadow player to reach the end of this
        // clip, after which event 4 follows 7.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(List.of(7, 4), events);
    }
}
