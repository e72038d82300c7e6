/*
 * Gives the SDK's media tools a shared path for events and results, plus file probing. The
 * constructor routes the engine's events through a main-looper Handler to mediaHandleMessage.
 * Success and error results are posted onto that same queue before they reach the user's Handler.
 * getMediaInfo runs the engine's probe and parses its JSON into a MediaInfo. The duration and
 * frame getters return 0 when the probe yields nothing.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalsaza.common.MediaHandlerThread;
import com.zalsaza.mrlog.MRLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the SDK's media tools. The engine's events reach mediaHandleMessage on the main thread;
 * results go to the user's Handler as messages whose data Bundle holds "event_type"
 * (0 done, -1 error, or the engine's progress event), "event_name", and for errors "error_code"
 * and "error_info".
 */
public abstract class MediaBase extends MediaNative {
    protected MediaHandlerThread mediaHandlerThread;
    private final Handler mUserHandler;
    /** Receives the engine's events; results go through it too, so they follow the progress. */
    private final Handler mEventQueue;

    public MediaBase(Handler userHandler) {
        super(null);
        mUserHandler = userHandler;
        mEventQueue = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mediaHandleMessage(msg.getData());
            }
        };
        // The queue is an inner object of this instance, so it can only be built after super()
        // returns. It is set here in place of the null passed to the constructor.
        setHandler(mEventQueue);
    }

    /** Each engine event, as a Bundle with "event_type"; subclasses add progress and pass it on. */
    protected void mediaHandleMessage(Bundle b) {
    }

    protected void sendUserMessage(Bundle b) {
        // Without a user Handler, results are dropped. The message's what is the event_type.
        if (mUserHandler != null) {
            Message msg = mUserHandler.obtainMessage(b.getInt("event_type"));
            msg.setData(b);
            mUserHandler.sendMessage(msg);
        }
    }

    protected void sendMyHandlerSuccessMessage(EventName name) {
        Bundle b = new Bundle();
        b.putInt("event_type", libffmpeg_event_done);
        b.putString("event_name", name.name());
        sendResult(b);
    }

    private void sendResult(final Bundle b) {
        // Results are posted rather than sent straight away, so they queue behind the engine
        // events already waiting on the main looper.
        mEventQueue.post(new Runnable() {
            @Override
            public void run() {
                sendUserMessage(b);
            }
        });
    }

    protected void sendMyHandlerErrorMessage(int errorCode, EventName name) {
        sendMyHandlerErrorMessage(errorCode, name, "");
    }

    protected void sendMyHandlerErrorMessage(int errorCode, EventName name, String info) {
        MRLog.error(this, name + " error " + errorCode + " " + info);
        Bundle b = new Bundle();
        b.putInt("event_type", libffmpeg_event_error);
        b.putString("event_name", name.name());
        b.putInt("error_code", errorCode);
        b.putString("error_info", info);
        sendResult(b);
    }

    /** Returns ok; when it is false the error is sent first. */
    protected boolean checkParams(boolean ok, int errorCode, EventName name, String info) {
        if (!ok) {
            sendMyHandlerErrorMessage(errorCode, name, info);
        }
        return ok;
    }

    /**
     * Probes the file (the engine's probe prints ffprobe's JSON). Null when it can't be read.
     */
    public MediaInfo getMediaInfo(String path) {
        // A double quote would end the quoted path argument early, so such paths are refused along
        // with null.
        if (path == null || path.indexOf('"') >= 0) {
            return null;
        }
        String out = media_process(libffmpeg_cmd_probe,
                "ffprobe -v error -print_format json -show_format -show_streams \"" + path + "\"");
        try {
            // Output that is not JSON, or that has no "format" object, throws. The catch below
            // turns that into null.
            JSONObject probe = new JSONObject(out);
            JSONObject format = probe.getJSONObject("format");
            MediaInfo info = new MediaInfo();
            info.format_name = format.optString("format_name");
            info.duration = format.optDouble("duration", 0);
            JSONArray streams = probe.optJSONArray("streams");
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String type = stream.optString("codec_type");
                // Only the first video stream and the first audio stream fill the info; later
                // streams of the same kind are skipped.
                if ("video".equals(type) && info.v_codec_name == null) {
                    info.v_codec_name = stream.optString("codec_name");
                    info.width = stream.optInt("width");
                    info.height = stream.optInt("height");
                    // A stream without its own duration takes the container's duration.
                    info.video_duration = stream.optDouble("duration", info.duration);
                    info.frame_rate = rate(stream.optString("avg_frame_rate"));
                    // avg_frame_rate can be "0/0", which rate() turns into 0, so r_frame_rate is
                    // tried next.
                    if (info.frame_rate == 0) {
                        info.frame_rate = rate(stream.optString("r_frame_rate"));
                    }
                    // Without nb_frames, the count is estimated: 10.0 s at 29.97 fps gives
                    // ceil(299.7) = 300.
                    info.total_frame = stream.has("nb_frames") ? stream.optDouble("nb_frames")
                            : Math.ceil(info.video_duration * info.frame_rate);
                    info.v_rotate = rotation(stream);
                } else if ("audio".equals(type) && info.audio_codec_name == null) {
                    info.audio_codec_name = stream.optString("codec_name");
                    info.audio_duration = stream.optDouble("duration", info.duration);
                }
            }
            return info;
        } catch (Exception e) {
            MRLog.warn(this, "probe failed for " + path);
            return null;
        }
    }

    private static double rate(String fraction) {
        // "30000/1001" gives 29.97 and "25" gives 25. "0/0" gives 0, and so does an empty or
        // non-numeric string, through the catch.
        String[] parts = fraction.split("/");
        try {
            double den = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
            return den == 0 ? 0 : Double.parseDouble(parts[0]) / den;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Degrees, 0..359, from the rotate tag or, as ffprobe reports it, the display matrix. */
    private static double rotation(JSONObject stream) {
        JSONObject tags = stream.optJSONObject("tags");
        double degrees = 0;
        if (tags != null && tags.has("rotate")) {
            degrees = tags.optDouble("rotate", 0);
        } else {
            JSONArray sideData = stream.optJSONArray("side_data_list");
            // When several side-data entries carry a rotation, the last one wins.
            for (int i = 0; sideData != null && i < sideData.length(); i++) {
                if (sideData.optJSONObject(i).has("rotation")) {
                    degrees = sideData.optJSONObject(i).optDouble("rotation", 0);
                }
            }
        }
        // This folds any angle into 0..359: -90 % 360 is -90, plus 360 is 270, and 270 % 360 stays
        // 270. Likewise 450 becomes 90.
        return ((degrees % 360) + 360) % 360;
    }

    public double getVideoDuration(String path) {
        MediaInfo info = getMediaInfo(path);
        return info == null ? 0 : info.video_duration;
    }

    public double getAudioDuration(String path) {
        MediaInfo info = getMediaInfo(path);
        return info == null ? 0 : info.audio_duration;
    }

    public int getVideoFrames(String path) {
        MediaInfo info = getMediaInfo(path);
        // The frame count is truncated to an int.
        return info == null ? 0 : (int) info.total_frame;
    }
}
