/*
 * Stand-in for the media engine's native libraries (libyuv, libffmpeg-neon, libycmedia), which are
 * not rebuilt: a Robolectric shadow of MediaNative that hands each call on to Debian's ffmpeg and
 * ffprobe. media_process runs the command line that the Java code built and answers its exit code
 * as text (the probe answers what ffprobe printed); progress, done and error events go to the
 * attached EventHandler; the decoder calls read RGBA frames of a video through ffmpeg; the recorder
 * calls feed the frames they receive to an ffmpeg process and the sound to a file, which ffmpeg
 * joins into the output at the stop.
 */
package com.duowan.ipretend.shadows;

import android.os.Bundle;

import com.zalsaza.mediarecord2.EventHandler;
import com.zalsaza.mediarecord2.MediaNative;

import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaNative.class)
public class ShadowMediaNative {
    private static final Pattern FRAME_NUMBER = Pattern.compile("%(0?)(\\d*)d");
    private static final Map<Long, Decoder> DECODERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_CONTEXT = new AtomicLong(1);
    private static volatile EventHandler eventHandler;

    private volatile Process running;

    @Implementation
    protected void attach_event_handler(EventHandler handler) {
        eventHandler = handler;
    }

    @Implementation
    protected void detach_event_handler() {
        eventHandler = null;
    }

    static void sendEvent(int eventType, Bundle extras) {
        EventHandler handler = eventHandler;
        if (handler != null) {
            Bundle event = extras == null ? new Bundle() : extras;
            event.putInt("event_type", eventType);
            handler.onNativeEvent(event);
        }
    }

    /** Splits a command line at spaces; double quotes group and are dropped, as the SDK quotes. */
    static List<String> tokenize(String line) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                arg = arg == null ? new StringBuilder() : arg;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (arg != null) {
                    args.add(arg.toString());
                    arg = null;
                }
            } else {
                arg = arg == null ? new StringBuilder() : arg;
                arg.append(c);
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        return args;
    }

    private static int progressEvent(int cmd) {
        switch (cmd) {
            case MediaNative.libffmpeg_cmd_snapshot_single:
                return MediaNative.libffmpeg_event_snapshot_single_progress;
            case MediaNative.libffmpeg_cmd_snapshot_multiple:
                return MediaNative.libffmpeg_event_snapshot_multiple_progress;
            case MediaNative.libffmpeg_cmd_video_concat:
                return MediaNative.libffmpeg_event_video_concat_progress;
            case MediaNative.libffmpeg_cmd_transcode:
                return MediaNative.libffmpeg_event_transcode_progress;
            default:
                return MediaNative.libffmpeg_event_filter_progress;
        }
    }

    @Implementation
    protected String media_process(int cmd, String cmdLine) {
        List<String> args = tokenize(cmdLine);
        try {
            if (cmd == MediaNative.libffmpeg_cmd_probe) {
                Process probe = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                probe.waitFor();
                return out;
            }
            args.addAll(1, Arrays.asList("-nostdin", "-hide_banner", "-loglevel", "error", "-nostats", "-progress", "pipe:1"));
            // The engine reads concat lists with absolute paths, which ffmpeg calls unsafe by default.
            int concat = args.indexOf("concat");
            if (concat > 0 && "-f".equals(args.get(concat - 1))) {
                args.addAll(concat + 1, Arrays.asList("-safe", "0"));
            }
            Process process = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            running = process;
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            int frame = 0;
            long ptsMs = 0;
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                if (line.startsWith("frame=")) {
                    frame = Integer.parseInt(line.substring(6).trim());
                } else if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                    ptsMs = Long.parseLong(line.substring(12).trim()) / 1000;
                } else if (line.startsWith("progress=") && frame > 0) {
                    Bundle event = new Bundle();
                    event.putInt("frame_num", frame);
                    event.putLong("frame_pts", ptsMs);
                    sendEvent(progressEvent(cmd), event);
                }
            }
            int code = process.waitFor();
            running = null;
            sendEvent(code == 0 ? MediaNative.libffmpeg_event_done : MediaNative.libffmpeg_event_error, null);
            return String.valueOf(code);
        } catch (IOException | InterruptedException e) {
            sendEvent(MediaNative.libffmpeg_event_error, null);
            return "error: " + e.getMessage();
        }
    }

    @Implementation
    protected void cancel_media_process() {
        Process process = running;
        if (process != null) {
            process.destroy();
        }
    }

    /** The pattern's %d (or %05d, %5d: ffmpeg pads with zeros either way) filled with the number. */
    @Implementation
    protected String get_frame_filename(String pattern, int number) {
        Matcher m = FRAME_NUMBER.matcher(pattern);
        if (!m.find()) {
            return pattern;
        }
        String digits = m.group(2).isEmpty() ? String.valueOf(number) : String.format("%0" + m.group(2) + "d", number);
        return pattern.substring(0, m.start()) + digits + pattern.substring(m.end());
    }

    /** One video read as RGBA frames by an ffmpeg process; it starts over at the end. */
    private static class Decoder {
        Process process;
        DataInputStream frames;
        int width;
        int height;
    }

    @Implementation
    protected static long media_creat_decoder(String path, MediaNative.MovieParameters param) {
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height", "-of", "csv=p=0", path).start();
            String[] size = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split(",");
            if (probe.waitFor() != 0 || size.length < 2) {
                return 0;
            }
            Decoder decoder = new Decoder();
            decoder.width = Integer.parseInt(size[0].trim());
            decoder.height = Integer.parseInt(size[1].trim());
            decoder.process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-noautorotate",
                    "-stream_loop", "-1", "-i", path, "-f", "rawvideo", "-pix_fmt", "rgba", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            decoder.frames = new DataInputStream(decoder.process.getInputStream());
            long ctx = NEXT_CONTEXT.getAndIncrement();
            DECODERS.put(ctx, decoder);
            return ctx;
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return 0;
        }
    }

    @Implementation
    protected static int media_get_video_width(long ctx) {
        Decoder decoder = DECODERS.get(ctx);
        return decoder == null ? 0 : decoder.width;
    }

    @Implementation
    protected static int media_get_video_height(long ctx) {
        Decoder decoder = DECODERS.get(ctx);
        return decoder == null ? 0 : decoder.height;
    }

    /** Fills buffer with the next frame, one pixel an int holding R, G, B, A from its low byte up. */
    @Implementation
    protected static int media_read_frame(long ctx, int[] buffer) {
        Decoder decoder = DECODERS.get(ctx);
        if (decoder == null) {
            return -1;
        }
        byte[] rgba = new byte[decoder.width * decoder.height * 4];
        try {
            decoder.frames.readFully(rgba);
        } catch (IOException e) {
            return -1;
        }
        for (int i = 0; i < buffer.length && i * 4 + 3 < rgba.length; i++) {
            buffer[i] = (rgba[i * 4] & 0xFF) | (rgba[i * 4 + 1] & 0xFF) << 8 | (rgba[i * 4 + 2] & 0xFF) << 16 | (rgba[i * 4 + 3] & 0xFF) << 24;
        }
        return 0;
    }

    @Implementation
    protected static void media_stop_decoder(long ctx) {
        Decoder decoder = DECODERS.remove(ctx);
        if (decoder != null) {
            decoder.process.destroy();
        }
    }

    /** One recording: frames streamed into an ffmpeg process at the set rate, PCM into a file. */
    private static class Recorder {
        MediaNative.Parameters params;
        boolean started;
        boolean stopped;
        File dir;
        Process encoder;
        OutputStream videoIn;
        long slotsWritten;
        OutputStream audioOut;
        long audioBytes;

        synchronized int receiveVideo(byte[] data, int size, long ptsMs, boolean rgba) {
            if (!started || stopped || data == null) {
                return -1;
            }
            try {
                if (encoder == null) {
                    encoder = startEncoder(rgba);
                    videoIn = new BufferedOutputStream(encoder.getOutputStream(), 1 << 20);
                }
                // Each frame fills the slots of the frame rate up to its time; early ones are dropped.
                long slot = Math.max(0, ptsMs) * Math.max(1, params.video_frame_rate) / 1000;
                for (; slotsWritten <= slot; slotsWritten++) {
                    videoIn.write(data, 0, size);
                }
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        private Process startEncoder(boolean rgba) throws IOException {
            int width = params.src_video_width;
            int height = params.src_video_height;
            List<String> filters = new ArrayList<>();
            if (!rgba) {
                if (params.video_rotate_angle == 90) {
                    filters.add("transpose=1");
                } else if (params.video_rotate_angle == -90 || params.video_rotate_angle == 270) {
                    filters.add("transpose=2");
                } else if (params.video_rotate_angle == 180) {
                    filters.add("hflip,vflip");
                }
            }
            if (params.video_width > 0 && params.video_height > 0) {
                filters.add("scale=" + (params.video_width & ~1) + ":" + (params.video_height & ~1));
            } else {
                filters.add("scale=trunc(iw/2)*2:trunc(ih/2)*2");
            }
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
                    "-f", "rawvideo", "-pix_fmt", rgba ? "rgba" : "nv21", "-s", width + "x" + height,
                    "-r", String.valueOf(Math.max(1, params.video_frame_rate)), "-i", "-",
                    "-vf", String.join(",", filters), "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p"));
            if (params.video_bitrate > 0) {
                cmd.addAll(Arrays.asList("-b:v", String.valueOf(params.video_bitrate)));
            }
            cmd.add(new File(dir, "video.mp4").getAbsolutePath());
            return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        }

        synchronized int receiveAudio(byte[] data, int size) {
            if (!started || stopped || data == null) {
                return -1;
            }
            try {
                audioOut.write(data, 0, size);
                audioBytes += size;
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        /** Ends the stream and writes the output; 0, or below 0 on failure. */
        synchronized int finish() {
            if (!started || stopped) {
                return -1;
            }
            stopped = true;
            try {
                audioOut.close();
                File video = new File(dir, "video.mp4");
                if (encoder != null) {
                    videoIn.close();
                    if (encoder.waitFor() != 0) {
                        return -2;
                    }
                }
                List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
                if (encoder != null) {
                    cmd.addAll(Arrays.asList("-i", video.getAbsolutePath()));
                }
                if (audioBytes > 0) {
                    cmd.addAll(Arrays.asList("-f", "s16le", "-ar", String.valueOf(params.src_audio_sample_rate),
                            "-ac", String.valueOf(Math.max(1, params.src_audio_channels)), "-i", new File(dir, "audio.pcm").getAbsolutePath()));
                } else if (encoder == null) {
                    return -2;
                }
                if (encoder != null) {
                    cmd.addAll(Arrays.asList("-map", "0:v", "-c:v", "copy"));
                }
                if (audioBytes > 0) {
                    cmd.addAll(Arrays.asList("-map", (encoder != null ? "1" : "0") + ":a",
                            "-c:a", params.audio_format == 0x00010000 ? "libmp3lame" : "aac"));
                    if (params.audio_sample_rate > 0) {
                        cmd.addAll(Arrays.asList("-ar", String.valueOf(params.audio_sample_rate)));
                    }
                    if (params.audio_channels > 0) {
                        cmd.addAll(Arrays.asList("-ac", String.valueOf(params.audio_channels)));
                    }
                    if (params.audio_bitrate > 0) {
                        cmd.addAll(Arrays.asList("-b:a", String.valueOf(params.audio_bitrate)));
                    }
                }
                for (int i = 0; params.metadata_keys != null && i < params.metadata_keys.length; i++) {
                    cmd.addAll(Arrays.asList("-metadata", params.metadata_keys[i] + "=" + params.metadata_values[i]));
                }
                File out = new File(dir, "out." + extension(params.filename));
                cmd.add(out.getAbsolutePath());
                if (new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor() != 0) {
                    return -2;
                }
                Files.move(out.toPath(), new File(params.filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return 0;
            } catch (IOException | InterruptedException e) {
                return -2;
            } finally {
                cleanUp();
            }
        }

        synchronized void cleanUp() {
            if (encoder != null && encoder.isAlive()) {
                encoder.destroy();
            }
            File[] files = dir == null ? null : dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            if (dir != null) {
                dir.delete();
            }
        }

        String statistics() {
            return "video_frames=" + slotsWritten + " audio_bytes=" + audioBytes;
        }
    }

    /** The extension of a file name, "mp4" when it has none. */
    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot < name.lastIndexOf('/') ? "mp4" : name.substring(dot + 1);
    }

    private static final Map<Long, Recorder> RECORDERS = new ConcurrentHashMap<>();

    @Implementation
    protected long media_recorder_create_ctx() {
        long ctx = NEXT_CONTEXT.getAndIncrement();
        RECORDERS.put(ctx, new Recorder());
        return ctx;
    }

    @Implementation
    protected void media_recorder_destroy_ctx(long ctx) {
        Recorder recorder = RECORDERS.remove(ctx);
        if (recorder != null && recorder.started && !recorder.stopped) {
            recorder.stopped = true;
            recorder.cleanUp();
        }
    }

    @Implementation
    protected int media_recorder_set_params(long ctx, MediaNative.Parameters params) {
        Recorder recorder = RECORDERS.get(ctx);
        if (recorder == null || params == null) {
            return -1;
        }
        recorder.params = params;
        return 0;
    }

    @Implementation
    protected int media_recorder_get_params(long ctx, MediaNative.Parameters params) {
        Recorder recorder = RECORDERS.get(ctx);
        if (recorder == null || recorder.params == null) {
            return recorder == null ? -1 : 0;
        }
        for (java.lang.reflect.Field field : MediaNative.Parameters.class.getFields()) {
            try {
                field.set(params, field.get(recorder.params));
            } catch (IllegalAccessException e) {
                return -1;
            }
        }
        return 0;
    }

    @Implementation
    protected int media_recorder_start(long ctx) {
        Recorder recorder = RECORDERS.get(ctx);
        if (recorder == null || recorder.params == null || recorder.params.filename == null || recorder.started) {
            return -1;
        }
        File parent = new File(recorder.params.filename).getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory() || !parent.canWrite()) {
            return -3;
        }
        try {
            recorder.dir = Files.createTempDirectory("recorder").toFile();
            recorder.audioOut = new BufferedOutputStream(new FileOutputStream(new File(recorder.dir, "audio.pcm")));
        } catch (IOException e) {
            return -3;
        }
        recorder.started = true;
        return 0;
    }

    /** Flag bit 2 asks to return when the file is written; otherwise the end comes as event 3001 or 3000. */
    @Implementation
    protected int media_recorder_stop(long ctx, int flag) {
        final Recorder recorder = RECORDERS.get(ctx);
        if (recorder == null || !recorder.started || recorder.stopped) {
            return -1;
        }
        if ((flag & 2) != 0) {
            int ret = recorder.finish();
            sendStatistics(recorder);
            return ret;
        }
        new Thread(() -> {
            int ret = recorder.finish();
            sendStatistics(recorder);
            Bundle event = new Bundle();
            if (ret == 0) {
                sendEvent(MediaNative.libffmpeg_event_media_record_stopped, event);
            } else {
                event.putInt("ret_code", ret);
                sendEvent(MediaNative.libffmpeg_event_media_record_error, event);
            }
        }, "RecorderStop").start();
        return 0;
    }

    private static void sendStatistics(Recorder recorder) {
        Bundle event = new Bundle();
        event.putString("statistics_content", recorder.statistics());
        sendEvent(MediaNative.libffmpeg_event_media_record_statistics, event);
    }

    @Implementation
    protected int media_recorder_receive_video_data(long ctx, byte[] data, int size, long timestamp_ms) {
        Recorder recorder = RECORDERS.get(ctx);
        return recorder == null ? -1 : recorder.receiveVideo(data, size, timestamp_ms, false);
    }

    @Implementation
    protected int media_recorder_receive_video_data2(long ctx, byte[] data, int size, long timestamp_ms) {
        Recorder recorder = RECORDERS.get(ctx);
        return recorder == null ? -1 : recorder.receiveVideo(data, size, timestamp_ms, true);
    }

    @Implementation
    protected int media_recorder_receive_audio_data(long ctx, byte[] data, int size, long timestamp_ms) {
        Recorder recorder = RECORDERS.get(ctx);
        return recorder == null ? -1 : recorder.receiveAudio(data, size);
    }
}
