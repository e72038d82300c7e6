/*
 * Draws a long-press hint: a fixed, half-transparent inner circle plus a ring that expands outward
 * from it while fading. onDraw advances a step counter on each frame and queues a handler message
 * 50 ms later. The handler invalidates the view, so frames keep coming until stopAnimate removes
 * the pending messages.
 */
package com.duowan.ipretend.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class LongClickAnimView extends View {

    private Paint mPaint;
    private int mCurrStep = 0;

    public LongClickAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setColor(0xffffff);
        mPaint.setAntiAlias(true);
    }

    public LongClickAnimView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int W = getMeasuredWidth();
        int H = getMeasuredHeight();
        // For example, W = 140 gives startRadius 35 and STEP 35 / 16 = 2.1875, so the ring reaches
        // the view edge at step 16.
        float startRadius = W/4;
        final float STEP = (W/2-startRadius)/16;

        float radius = startRadius+mCurrStep*STEP;
        mPaint.setAlpha(127);
        canvas.drawCircle(W/2, H/2, startRadius, mPaint);
        int alpha = 0;
        // The ring fades in over steps 0-3, then alpha falls linearly from 127 at step 4 to 0 at
        // step 20.
        if (mCurrStep < 4) {
            alpha = mCurrStep*127/4;
        } else {
            alpha = (int) (127*(1f-((mCurrStep-4)/16f)));
        }
        mPaint.setAlpha(alpha);
        canvas.drawCircle(W/2, H/2, radius, mPaint);

        mCurrStep++;
        // Steps 0 to 20 form one 21-frame cycle, with no pause between cycles.
        if (mCurrStep > 20) {
            mCurrStep = 0;
        }
        mHandler.sendEmptyMessageDelayed(0, 50);
    }

    public void startAnimate(){
        mCurrStep = 0;
        // drop any running frame loop so repeated starts don't stack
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
