/*
 * A GLSurfaceView that lets an optional listener paint on the view's canvas after the view's own
 * drawing. Only one listener is held; setting another replaces it, and null turns the extra
 * drawing off.
 */
package com.zalsaza.mediarecord2;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.zalsaza.mediarecord.VideoRecordOnDraw;

/** The GL preview of the recorder; the draw listener paints over it. */
public class VideoGLSurfaceView extends GLSurfaceView {
    private VideoRecordOnDraw mOnDraw;

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoRecordOnDraw(VideoRecordOnDraw draw) {
        mOnDraw = draw;
        // A SurfaceView skips onDraw while willNotDraw is set, so clearing it only while a
        // listener exists is what makes onMyDraw run.
        setWillNotDraw(draw == null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view's own drawing goes first, so the listener's strokes land on top.
        super.onDraw(canvas);
        if (mOnDraw != null) {
            mOnDraw.onMyDraw(canvas);
        }
    }
}
