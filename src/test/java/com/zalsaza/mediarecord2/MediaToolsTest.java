/*
 * Runs the media tools in this package on small files made with the ffmpeg command line.
 * VideoUtils joins videos, audios and images and mixes audio; MediaProbe reads stream details;
 * MediaSnapshot captures frames; VideoExport adds background music and covers the hardware
 * fallback; VideoTranscode resizes, extracts audio and adjusts volume. Every tool reports to a
 * Handler on the main looper. The test stores each message's data Bundle and reads event_type,
 * event_name, error_code and progress from it after idling the looper. A TemporaryFolder holds
 * every input and output.
 */
package com.zalsaza.mediarecord2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duowan.ipretend.Loopers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Data Bundles of every message the tools sent, in arrival order; a test clears the list when
     * it wants only later messages.
     */
    private final List<Bundle> messages = new ArrayList<>();
    /**
     * Bound to the main looper, so messages are only recorded when the test idles or waits on that
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.getData());
        }
    };
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Makes a media file with ffmpeg from the given lavfi sources and output options. */
    public static String make(File file, String... args) throws Exception {
        // -y overwrites the file that TemporaryFolder.newFile already created empty, and -loglevel
        // error keeps the output short.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(file.getAbsolutePath());
        // Fails the test if ffmpeg exits with a non-zero status.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file.getAbsolutePath();
    }

    public static String clip(File file, double seconds) throws Exception {
        // A 160x90 test pattern at 10 frames a second with a 440 Hz tone, cut to the given length,
        // in H.264 video and AAC audio.
        return make(file, "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
    }

    private String tone(String name, double seconds) throws Exception {
        // An audio-only AAC file holding a 330 Hz tone.
        return make(tmp.newFile(name), "-f", "lavfi", "-i", "sine=frequency=330", "-t", String.valueOf(seconds), "-c:a", "aac");
    }

    private MediaInfo probe(String path) {
        // Each call uses a fresh probe and releases it before returning.
        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(path);
        probe.release();
        return info;
    }

    private List<Integer> types() {
        // Idles the main looper first so every pending handler message has been recorded.
        ShadowLooper.idleMainLooper();
        return messages.stream().map(b -> b.getInt("event_type")).collect(Collectors.toList());
    }

    private Bundle lastError() {
        ShadowLooper.idleMainLooper();
        // Walks from the end so the newest message of type -1 is returned, or null if there is
        // none.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getInt("event_type") == -1) {
                return messages.get(i);
            }
        }
        return null;
    }

    @Test
    public void concatJoinsClipsIntoOneOfTheirSummedLength() throws Exception {
        String a = clip(tmp.newFile("a.mp4"), 1);
        String b = clip(tmp.newFile("b.mp4"), 2);
        String out = new File(tmp.getRoot(), "joined.mp4").getAbsolutePath();
        VideoUtils utils = new VideoUtils(handler, context);
        utils.concatVideos(new ArrayList<>(Arrays.asList(a, b)), out);
        utils.release();

        // The 1 s and 2 s clips give 3 s, within 0.15 s.
        assertEquals(3.0, probe(out).duration, 0.15);
        List<Integer> types = types();
        // The first message has type 2000 and the last has type 0, the type the asynchronous tests
        // wait for as a finished job.
        assertEquals(2000, (int) types.get(0));
        assertEquals(0, (int) types.get(types.size() - 1));
        assertEquals("CONCAT_VIDEO", messages.get(messages.size() - 1).getString("event_name"));
    }

    @Test
    public void audiosAndImagesAreJoinedAndMerged() throws Exception {
        String first = tone("first.m4a", 1);
        String second = tone("second.m4a", 1);
        VideoUtils utils = new VideoUtils(handler, context);
        String joined = new File(tmp.getRoot(), "joined.m4a").getAbsolutePath();
        utils.concatAudios(new ArrayList<>(Arrays.asList(first, second)), joined);
        // Two 1 s tones joined give 2 s.
        assertEquals(2.0, probe(joined).audio_duration, 0.15);
        ShadowLooper.idleMainLooper();
        assertEquals("CONCAT_AUDIO", messages.get(messages.size() - 1).getString("event_name"));

        String red = make(tmp.newFile("red.bmp"), "-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1");
        String blue = make(tmp.newFile("blue.bmp"), "-f", "lavfi", "-i", "color=c=blue:s=64x64", "-frames:v", "1");
        String slides = new File(tmp.getRoot(), "slides.mp4").getAbsolutePath();
        String missing = new File(tmp.getRoot(), "missing.bmp").getAbsolutePath();
        // The missing image is expected to be skipped: two images at 1.0 s each give a 2 s video,
        // and the width of 63 comes out as 64.
        assertTrue(utils.concatImages(new ArrayList<>(Arrays.asList(red, missing, blue)), 1.0, 63, 64, 10, 200000, slides));
        MediaInfo info = probe(slides);
        assertEquals(64, info.width);
        assertEquals(2.0, info.video_duration, 0.2);

        String merged = new File(tmp.getRoot(), "merged.m4a").getAbsolutePath();
        // An empty first entry is skipped; the inputs are counted without it.
        assertTrue(utils.mergeAudio(new ArrayList<>(Arrays.asList("", first, joined)), new ArrayList<>(Arrays.asList(1f, 0.5f)), merged));
        assertEquals(2.0, probe(merged).audio_duration, 0.15);
        utils.release();
    }

    @Test
    public void probeReadsSizeDurationRotationAndCodecs() throws Exception {
        String plain = make(tmp.newFile("plain.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10", "-t", "1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p");
        // Copies the streams unchanged and adds rotate=90 metadata, so the probe must report the
        // rotation while width and height stay 160 and 90.
        String rotated = make(tmp.newFile("rotated.mp4"), "-i", plain, "-c", "copy", "-metadata:s:v:0", "rotate=90");
        MediaInfo info = probe(rotated);
        assertEquals(160, info.width);
        assertEquals(90, info.height);
        assertEquals(1.0, info.duration, 0.05);
        assertEquals(90.0, info.v_rotate, 0.01);
        assertEquals(10.0, info.frame_rate, 0.01);
        assertEquals("h264", info.v_codec_name);
        // No audio stream gives a null audio codec name, while the clip on the line below has AAC.
        assertNull(info.audio_codec_name);
        assertTrue(info.format_name.contains("mp4"));
        assertEquals("aac", probe(clip(tmp.newFile("c.mp4"), 1)).audio_codec_name);
        // A missing file gives a null MediaInfo.
        assertNull(probe(new File(tmp.getRoot(), "none.mp4").getPath()));
    }

    @Test
    public void snapshotsWriteOneFrameAndSeveralWithProgress() throws Exception {
        String video = clip(tmp.newFile("v.mp4"), 2);
        MediaSnapshot snapshot = new MediaSnapshot(handler);
        String still = new File(tmp.getRoot(), "still.jpg").getAbsolutePath();
        // Captures the frame at 1.0 s into a JPEG.
        assertTrue(snapshot.captureSnapshot(video, still, 1.0));
        assertTrue(new File(still).length() > 0);

        File frames = tmp.newFolder("frames");
        messages.clear();
        // Starting at 0 s, 5 frames a second for 1 s: five files, with progress messages ending at
        // 1.0.
        assertTrue(snapshot.captureMultipleSnapshot(video, frames.getAbsolutePath(), "jpg", 0, 5, 1));
        snapshot.release();
        ShadowLooper.idleMainLooper();
        // Progress messages have type 1001 and carry the path of the snapshot just written.
        List<Bundle> progress = messages.stream().filter(b -> b.getInt("event_type") == 1001).collect(Collectors.toList());
        assertFalse(progress.isEmpty());
        Bundle last = progress.get(progress.size() - 1);
        assertEquals(1.0f, last.getFloat("progress"), 0.01f);
        assertTrue(new File(last.getString("snapshot")).exists());
        assertEquals(5, frames.list().length);

        // From 1 s on, 1 s at 5 frames a second gives 5 more, the last at full progress.
        File later = tmp.newFolder("later");
        messages.clear();
        assertTrue(snapshot.captureMultipleSnapshot2(video, later.getAbsolutePath() + "/s", "jpg", 1, 5, 1));
        assertEquals(5, later.list().length);
        ShadowLooper.idleMainLooper();
        assertEquals(1.0f, messages.stream().filter(b -> b.getInt("event_type") == 1001).reduce((a, b) -> b).get().getFloat("progress"), 0.01f);
    }

    @Test
    public void exportAddsTheBackgroundMusic() throws Exception {
        String silent = make(tmp.newFile("silent.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x90:rate=10", "-t", "1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p");
        String music = tone("music.m4a", 2);
        String out = new File(tmp.getRoot(), "export.mp4").getAbsolutePath();
        VideoExport export = new VideoExport(handler, context);
        VideoFilter filter = new VideoFilter();
        // Only the background music path is set, and the export keeps the video's 1 s length.
        filter.setmBackgroundMusicFilePath(music);
        export.setmVideoFilter(filter);
        export.setPath(silent, out);
        java.util.Locale phone = java.util.Locale.getDefault();
        // The German locale writes decimals with a comma, and the export must still succeed under
        // it.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        assertTrue(export.filterVideoExport());
        java.util.Locale.setDefault(phone);
        export.release();
        MediaInfo info = probe(out);
        assertEquals("aac", info.audio_codec_name);
        assertEquals(1.0, info.duration, 0.15);
    }

    @Test
    public void hardwareExportFallsBackToSoftwareOnTheWorker() throws Exception {
        String video = clip(tmp.newFile("hw.mp4"), 1);
        String out = new File(tmp.getRoot(), "hw-export.mp4").getAbsolutePath();
        VideoExport export = new VideoExport(handler, context);
        export.setPath(video, out);
        // true asks for hardware encoding; the result is expected to be plain H.264 with no error
        // message.
        export.filterVideoExportAsyn(true);
        // Type 0 marks the finished job.
        Loopers.waitFor(() -> messages.stream().anyMatch(b -> b.getInt("event_type") == 0));
        export.release();
        // HWUtils reports a hardware encoder as its default, yet the output above must still be
        // decodable H.264.
        assertTrue(HWUtils.getDefaultEncoder().contains("h264hw"));
        assertEquals("h264", probe(out).v_codec_name);
        assertFalse(types().contains(-1));
    }

    @Test
    public void transcodeToolsEachReportSuccess() throws Exception {
        // Numbers in the commands keep a point where the phone's language writes a comma.
        java.util.Locale phone = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        String video = clip(tmp.newFile("in.mp4"), 1);
        VideoTranscode transcode = new VideoTranscode(handler);
        String small = new File(tmp.getRoot(), "small.mp4").getAbsolutePath();
        transcode.setPath(video, small);
        // 80x80 from a 160x90 source, and both dimensions are checked.
        transcode.setVideoSize(80, 80);
        assertTrue(transcode.videoTranscode());
        assertEquals(80, probe(small).width);
        assertEquals(80, probe(small).height);

        // A second file on the same transcoder gets its own length.
        String audio = new File(tmp.getRoot(), "sound.m4a").getAbsolutePath();
        transcode.setPath(clip(tmp.newFile("longer.mp4"), 2), audio);
        // Extracting from the 2 s clip gives audio only, lasting 2 s.
        assertTrue(transcode.audioExtract());
        assertNull(probe(audio).v_codec_name);
        assertEquals(2.0, probe(audio).audio_duration, 0.1);
        // Without a total time the whole sound is kept.
        String stereo = new File(tmp.getRoot(), "stereo.m4a").getAbsolutePath();
        transcode.setPath(audio, stereo);
        assertTrue(transcode.audioTranscode());
        assertEquals(2.0, probe(stereo).audio_duration, 0.1);

        String frame = make(tmp.newFile("frame.png"), "-f", "lavfi", "-i", "color=c=green:s=100x50", "-frames:v", "1");
        String cut = new File(tmp.getRoot(), "cut.png").getAbsolutePath();
        transcode.setPath(frame, cut);
        transcode.setImageSize(20, 20);
        // Resizing the 100x50 image with setImageSize(20, 20) must give a width of 20.
        assertTrue(transcode.imageTranscode());
        assertEquals(20, probe(cut).width);

        String louder = new File(tmp.getRoot(), "louder.m4a").getAbsolutePath();
        transcode.setPath(audio, louder);
        transcode.setVolume(512);
        // A start without a total time keeps the rest of the sound.
        transcode.setMediaTime(1, 0);
        // A 1 s start on the 2 s file leaves 1.0 s.
        assertTrue(transcode.adjustVolume());
        assertEquals(1.0, probe(louder).audio_duration, 0.1);
        transcode.release();
        java.util.Locale.setDefault(phone);
        ShadowLooper.idleMainLooper();
        // Each successful job sends one type-0 message named after its job, in call order, and
        // audioExtract and audioTranscode both use TRANSCODE_AUDIO.
        assertEquals(Arrays.asList("TRANSCODE_VIDEO", "TRANSCODE_AUDIO", "TRANSCODE_AUDIO", "TRANSCODE_IMG", "ADJUST_VOLUME"),
                messages.stream().filter(b -> b.getInt("event_type") == 0).map(b -> b.getString("event_name")).collect(Collectors.toList()));
        assertTrue(types().contains(5000));
    }

    @Test
    public void badInputsReportTheirErrorCodes() throws Exception {
        VideoUtils utils = new VideoUtils(handler, context);
        utils.concatVideos(new ArrayList<>(Arrays.asList("/nonexistent.mp4")), new File(tmp.getRoot(), "x.mp4").getPath());
        // A missing input is expected to give error 40106.
        assertEquals(40106, lastError().getInt("error_code"));
        utils.concatVideos(new ArrayList<>(Arrays.asList(clip(tmp.newFile("ok.mp4"), 1))), new File(tmp.getRoot(), "x.avi").getPath());
        // Joining into an .avi output is expected to give error 40103.
        assertEquals(40103, lastError().getInt("error_code"));
        utils.release();

        VideoTranscode transcode = new VideoTranscode(handler);
        // The output path is an existing folder, which is expected to give error 40108.
        transcode.setPath(new File(tmp.getRoot(), "ok.mp4").getPath(), tmp.newFolder("folder.mp4").getPath());
        assertFalse(transcode.videoTranscode());
        assertEquals(40108, lastError().getInt("error_code"));
        // With the paths put right, the same transcoder runs the job.
        transcode.setPath(new File(tmp.getRoot(), "ok.mp4").getPath(), new File(tmp.getRoot(), "fixed.mp4").getPath());
        assertTrue(transcode.videoTranscode());
        // A file the probe can't read is told as a bad input.
        File text = tmp.newFile("notes.m4a");
        // A text file with an audio extension.
        java.nio.file.Files.write(text.toPath(), "not a sound".getBytes());
        transcode.setPath(text.getPath(), new File(tmp.getRoot(), "out.m4a").getPath());
        assertFalse(transcode.audioExtract());
        assertEquals(40106, lastError().getInt("error_code"));
        transcode.release();
    }

    @Test
    public void asyncJobsReportOnTheHandlerAndShareOneWorker() throws Exception {
        String a = clip(tmp.newFile("a.mp4"), 1);
        VideoUtils utils = new VideoUtils(handler, context);
        String out1 = new File(tmp.getRoot(), "one.mp4").getAbsolutePath();
        String out2 = new File(tmp.getRoot(), "two.mp4").getAbsolutePath();
        // Two jobs queued back to back on one VideoUtils; both must finish, each sending one
        // type-0 message.
        utils.concatVideosAsyn(new ArrayList<>(Arrays.asList(a, a)), out1);
        utils.concatVideosAsyn(new ArrayList<>(Arrays.asList(a)), out2);
        Loopers.waitFor(() -> messages.stream().filter(b -> b.getInt("event_type") == 0).count() == 2);
        utils.release();
        // Two copies of the 1 s clip give 2 s.
        assertEquals(2.0, probe(out1).duration, 0.15);
        assertNotNull(probe(out2));
    }
}
