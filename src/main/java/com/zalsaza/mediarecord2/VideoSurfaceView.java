/*
 * A plain SurfaceView with the same hook as the GL preview: an optional listener paints on the
 * view's canvas after the view has drawn. Setting null removes the listener and lets the view skip
 * drawing again.
 */
package com.zalsaza.mediarecord2;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.zalsaza.mediarecord.VideoRecordOnDraw;

/** The plain camera preview of the recorder; the draw listener paints over it. */
public class VideoSurfaceView extends SurfaceView {
    private VideoRecordOnDraw mOnDraw;

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoRecordOnDraw(VideoRecordOnDraw draw) {
        mOnDraw = draw;
        // Without this, a SurfaceView never calls onDraw, and the listener would never be reached.
        setWillNotDraw(draw == null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The listener paints over whatever the view drew first.
        super.onDraw(canvas);
        if (mOnDraw != null) {
            mOnDraw.onMyDraw(canvas);
        }
    }
}
