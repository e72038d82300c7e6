package com.zalsaza.mediarecord2;

/** A recorder failure: -1 the camera did not open, -3 the recorder did not start, 0 otherwise. */
public class VideoRecordException extends Exception {
    private final int mErrorCode;

    public VideoRecordException(String msg) {
        this(0, msg);
    }

    public VideoRecordException(int errorCode, String msg) {
        super(msg);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
