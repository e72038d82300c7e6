package com.zalsaza.mediarecord;

/** Recorder information and errors: the code, and text that depends on it (may be null). */
public interface MediaRecordOnInfoError {
    void onInfoError(int msg_code, String content);
}
