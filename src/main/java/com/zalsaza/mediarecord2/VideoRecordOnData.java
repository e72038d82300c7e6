package com.zalsaza.mediarecord2;

/** Each frame that goes to the recorder. */
public interface VideoRecordOnData {
    void onVideoData(byte[] data);
}
