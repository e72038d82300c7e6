package com.zalsaza.mediarecord2;

/** What a probe tells of a media file; durations in seconds, a null codec name for no stream. */
public class MediaInfo {
    public String format_name;
    public int width;
    public int height;
    public double duration;
    public double video_duration;
    public double audio_duration;
    public double v_rotate;
    public double frame_rate;
    public double total_frame;
    public String v_codec_name;
    public String audio_codec_name;
}
