package com.zalsaza.mediarecord;

import android.graphics.Canvas;

/** Draws over the recorder's preview view. */
public interface VideoRecordOnDraw {
    void onMyDraw(Canvas canvas);
}
