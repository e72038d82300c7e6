/*
 * Draws a double ripple, two concentric circles that grow and fade around the centre, with the
 * second starting eight steps after the first. Each onDraw paints one frame, advances the step
 * counter and posts a delayed handler message. The handler answers by invalidating the view, and
 * that invalidation brings the next onDraw. startAnimate resets the counter and clears pending
 * messages before starting the loop, and stopAnimate drops pending messages so no further frame is
 * requested.
 */
package com.duowan.ipretend.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class DoubleClickAnimView extends View {

    private Paint mPaint;
    private int mCurrStep = 0;

    public DoubleClickAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setColor(0xffffff);
        mPaint.setAntiAlias(true);
    }

    public DoubleClickAnimView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int W = getMeasuredWidth();
        int H = getMeasuredHeight();
        // For example, W = 150 gives startRadius 25 and STEP (75 - 25) / 16 = 3.125, so a ring
        // reaches the view edge after 16 steps.
        float startRadius = W/6;
        final float STEP = (W/2-startRadius)/16;

        float radius = startRadius+mCurrStep*STEP;
        int alpha = 0;
        // The first ring fades in over steps 0-3 (alpha 0, 31, 63, 95), then fades from 127 toward
        // zero over steps 4-15. From step 16 on it is no longer drawn.
        if (mCurrStep < 4) {
            alpha = mCurrStep * 127 / 4;
        } else if (mCurrStep < 16) {
            alpha = (int) (127 * (1f - ((mCurrStep - 4) / 12f)));
        }
        mPaint.setAlpha(alpha);
        if (mCurrStep<16) {
            canvas.drawCircle(W / 2, H / 2, radius, mPaint);
        }

        if (mCurrStep>8) {
            radius = startRadius+(mCurrStep-8)*STEP;
            if (mCurrStep < 12) {
                alpha = (mCurrStep - 8) * 127 / 4;
            } else if (mCurrStep < 24) {
                alpha = (int) (127 * (1f - ((mCurrStep - 12) / 12f)));
            }
            mPaint.setAlpha(alpha);
            canvas.drawCircle(W / 2, H / 2, radius, mPaint);
        }
        mCurrStep++;
        // Steps run from 0 to 24. After the last step the counter wraps, and the next cycle waits
        // 400 ms instead of the 55 ms gap between frames.
        if (mCurrStep > 24) {
            mCurrStep = 0;
            mHandler.sendEmptyMessageDelayed(0, 400);
        } else {
            mHandler.sendEmptyMessageDelayed(0, 55);
        }
    }

    public void startAnimate(){
        mCurrStep = 0;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(0);
    }

    public void stopAnimate(){
        mHandler.removeCallbacksAndMessages(null);
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            postInvalidate();
        }
    };

}
