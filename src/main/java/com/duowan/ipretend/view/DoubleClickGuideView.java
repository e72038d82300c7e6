/*
 * A guide overlay that pairs the double-click ripple with a one-line caption beneath it. The two
 * guide methods show the caption with a running ripple. The two tips methods show only the caption
 * and stop the ripple. showClearColorTips also posts hideRunnable to hide the whole overlay after
 * a second, and each of the four show methods first removes any pending hideRunnable. Each guide
 * method sets visibility before starting the animation, because startAnimate only starts it when
 * the ripple view is visible.
 */
package com.duowan.ipretend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.ipretend.R;
import com.duowan.pretendbaselibrary.LogPrint;
import com.duowan.pretendbaselibrary.util.TypedValueUtil;

public class DoubleClickGuideView extends LinearLayout {

    private DoubleClickAnimView doubleClickAnimView;
    private TextView tipsTv;

    public DoubleClickGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // The ripple sits on top in a 50 dp square, with the caption below it at a 10 dp top
        // margin.
        doubleClickAnimView = new DoubleClickAnimView(context);
        int DP50 = TypedValueUtil.dpToPx(50, getResources().getDisplayMetrics());
        LayoutParams llp1 = new LayoutParams(DP50, DP50);
        addView(doubleClickAnimView, llp1);

        tipsTv = new TextView(context);
        tipsTv.setTextColor(getResources().getColor(R.color.white));
        tipsTv.setTextSize(12);
        tipsTv.setSingleLine();
        // An alpha byte of 0x4d (77 of 255) gives a roughly 30% translucent black behind the white
        // text.
        tipsTv.setBackgroundColor(0x4d000000);
        int  PADDING10 = TypedValueUtil.dpToPx(10, getResources().getDisplayMetrics()),
                PADDING8 = TypedValueUtil.dpToPx(8,  getResources().getDisplayMetrics());
        tipsTv.setPadding(PADDING10, PADDING8, PADDING10, PADDING8);
        LayoutParams llp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp2.topMargin = TypedValueUtil.dpToPx(10, getResources().getDisplayMetrics());
        addView(tipsTv, llp2);
    }

    public void showSelectColorGuide() {
        // Cancels a hide still pending from showClearColorTips, so this guide stays on screen.
        removeCallbacks(hideRunnable);
        tipsTv.setText(R.string.double_click_select_color_guide);
        setVisibility(VISIBLE);
        doubleClickAnimView.setVisibility(VISIBLE);
        startAnimate();
    }

    public void showClearColorGuide() {
        removeCallbacks(hideRunnable);
        tipsTv.setText(R.string.double_click_clear_color_guide);
        setVisibility(VISIBLE);
        doubleClickAnimView.setVisibility(VISIBLE);
        startAnimate();
    }

    public void showSelectColorTips() {
        removeCallbacks(hideRunnable);
        tipsTv.setText(R.string.double_click_select_color_tips);
        setVisibility(VISIBLE);
        doubleClickAnimView.setVisibility(GONE);
        stopAnimate();
    }

    public void showClearColorTips() {
        tipsTv.setText(R.string.double_click_clear_color_tips);
        doubleClickAnimView.setVisibility(GONE);
        stopAnimate();
        setVisibility(VISIBLE);
        // The whole guide hides 1000 ms later, unless another show call follows within that
        // second.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 1000);
    }

    /**
     * Hides only this layout. showClearColorTips posts it, and every show method removes it before
     * showing or re-posting.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    private void startAnimate() {
        LogPrint.debug("startAnimate " + doubleClickAnimView.getVisibility());
        // Starting is skipped while the ripple is GONE, so a tips state never runs the frame loop.
        if (doubleClickAnimView.getVisibility() == VISIBLE) {
            doubleClickAnimView.startAnimate();
        }
    }

    public void stopAnimate() {
        doubleClickAnimView.stopAnimate();
    }
}
