package com.zalsaza.mediarecord2;

/** A recorder failure; the code is -1 when the camera did not open, -3 when the recorder did not start. */
public class VideoRecordException extends Exception {

    public VideoRecordException(String msg) {
        super(msg);
    }

    public VideoRecordException(int errorCode, String msg) {
        super(msg + " (" + errorCode + ")");
    }
}
