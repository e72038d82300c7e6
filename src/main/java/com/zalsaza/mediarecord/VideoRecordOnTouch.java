package com.zalsaza.mediarecord;

/** A touch on the recorder's preview: the event (a MotionEvent action or a recorder event), where, and its status. */
public interface VideoRecordOnTouch {
    void onMyTouch(int event, int x, int y, int status);
}
