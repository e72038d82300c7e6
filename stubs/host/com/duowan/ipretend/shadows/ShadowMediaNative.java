/*
 * Stand-in for the media engine's native libraries (libyuv, libffmpeg-neon, libycmedia), which are
 * not rebuilt: a Robolectric shadow of MediaNative that hands each call on to Debian's ffmpeg and
 * ffprobe. media_process runs the command line that the Java code built and answers its exit code
 * as text (the probe answers what ffprobe printed); progress, done and error events go to the
 * attached EventHandler; the decoder calls read RGBA frames of a video through ffmpeg.
 */
package com.duowan.ipretend.shadows;

import android.os.Bundle;

import com.zalsaza.mediarecord2.EventHandler;
import com.zalsaza.mediarecord2.MediaNative;

import java.io.BufferedReader;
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
}
