package com.zalsaza.mediarecord2;

/** The job a success or error message reports on. */
public enum EventName {
    SNAPSHOT_SINGLE, SNAPSHOT_MULTIPLE, CONCAT_VIDEO, CONCAT_AUDIO, CONCAT_IMG, MERGE_AUDIO, VIDEO_EXPORT,
    TRANSCODE_VIDEO, TRANSCODE_AUDIO, TRANSCODE_IMG, ADJUST_VOLUME
}
