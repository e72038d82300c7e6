package com.zalsaza.mediarecord2;

import android.os.Handler;

/**
 * The engine's recorder: one native context that takes the parameters, then audio and video
 * packets, and writes the file. stop() returns at once and reports the end as event 3001 (or 3000
 * with "ret_code") to the Handler; stop2() returns when the file is written.
 */
public class MediaRecord extends MediaNative {
    /** Added to the stop flag: the engine finishes the file before it returns. */
    private static final int STOP_FLAG_SYNC = 2;

    private long mCtx;

    public MediaRecord(Handler eventHandler) {
        super(eventHandler);
        mCtx = media_recorder_create_ctx();
    }

    public Parameters getParameters() {
        Parameters params = new Parameters();
        media_recorder_get_params(mCtx, params);
        return params;
    }

    public int setParameters(Parameters params) {
        return media_recorder_set_params(mCtx, params);
    }

    /** Below 0 on failure; -3 when the output can't be written. */
    public int start() {
        return media_recorder_start(mCtx);
    }

    /** flag 1 drops what is not yet encoded. */
    public int stop(int flag) {
        return media_recorder_stop(mCtx, flag);
    }

    public int stop2(int flag) {
        return media_recorder_stop(mCtx, flag | STOP_FLAG_SYNC);
    }

    public int record_audio_data(AudioPacket packet) {
        return media_recorder_receive_audio_data(mCtx, packet.data, packet.size, packet.pts);
    }

    /** An NV21 camera frame of the source size. */
    public int record_video_data(VideoPacket packet) {
        return media_recorder_receive_video_data(mCtx, packet.data, packet.size, packet.pts);
    }

    /** An RGBA frame of the source size, already upright. */
    public int record_video_data2(VideoPacket packet) {
        return media_recorder_receive_video_data2(mCtx, packet.data, packet.size, packet.pts);
    }

    @Override
    public void release() {
        if (mCtx != 0) {
            media_recorder_destroy_ctx(mCtx);
            mCtx = 0;
        }
        super.release();
    }
}
