package com.zalsaza.mediarecord2;

import android.os.Handler;

/** Reads a media file's format, size, durations, rotation and codecs. */
public class MediaProbe extends MediaBase {

    public MediaProbe(Handler handler) {
        super(handler);
    }
}
