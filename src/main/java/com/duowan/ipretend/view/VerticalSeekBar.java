/*
 * Draws and drags a stock horizontal SeekBar turned a quarter turn: measuring and sizing swap
 * width and height, drawing is rotated, and a touch sets progress from its height above the bottom
 * edge.
 */
package com.duowan.ipretend.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar from 0 at the bottom to 100 at the top, drawn and dragged vertically.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 puts the drawing above the view; translating by -height brings it back,
        // with its start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The horizontal track lies along the height, so the thumb is placed again for it.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float fromBottom = getHeight() - event.getY();
                // Example: height 200 and a touch at y 50 give fromBottom 150 and progress
                // round(100 * 150 / 200) = 75; touches past either end give values outside 0 to
                // 100.
                setProgress(Math.round(getMax() * fromBottom / getHeight()));
                return true;
            default:
                return true;
        }
    }
}
