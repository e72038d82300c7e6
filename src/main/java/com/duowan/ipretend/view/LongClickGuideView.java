/*
 * A guide overlay that shows a long-press caption above the LongClickAnimView ripple. Visibility
 * drives the animation: the setVisibility override starts the ripple on VISIBLE and stops it on
 * any other value. startAnimate itself does nothing unless this layout is visible.
 */
package com.duowan.ipretend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.ipretend.R;
import com.duowan.pretendbaselibrary.util.TypedValueUtil;

public class LongClickGuideView extends LinearLayout {

    private LongClickAnimView longClickAnimView;

    public LongClickGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The caption is added first so it sits above the 70 dp ripple. Setting the orientation
        // afterwards still applies, because layout happens after the constructor.
        TextView tipsTv = new TextView(context);
        tipsTv.setText(R.string.long_click_tips);
        tipsTv.setTextColor(getResources().getColor(R.color.white));
        tipsTv.setTextSize(12);
        tipsTv.setSingleLine();
        tipsTv.setBackgroundColor(0x4d000000);
        int  PADDING10 = TypedValueUtil.dpToPx(10, getResources().getDisplayMetrics()),
                PADDING8 = TypedValueUtil.dpToPx(8,  getResources().getDisplayMetrics());
        tipsTv.setPadding(PADDING10, PADDING8, PADDING10, PADDING8);
        LayoutParams llp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp2.topMargin = TypedValueUtil.dpToPx(10, getResources().getDisplayMetrics());
        addView(tipsTv, llp2);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        longClickAnimView = new LongClickAnimView(context);
        int  dp70 = TypedValueUtil.dpToPx(70, getResources().getDisplayMetrics());
        LayoutParams llp1 = new LayoutParams(dp70, dp70);
        llp1.topMargin = TypedValueUtil.dpToPx(10, getResources().getDisplayMetrics());
        addView(longClickAnimView, llp1);
    }

    @Override
    public void setVisibility(int visibility) {
        // The super call must run first so that getVisibility() in startAnimate already reports
        // the new value.
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimate();
        } else {
            stopAnimate();
        }
    }

    public void startAnimate() {
        // This check also covers outside calls, so a hidden guide does not restart its frame loop.
        if (this.getVisibility() == VISIBLE) {
            longClickAnimView.startAnimate();
        }
    }

    public void stopAnimate() {
        longClickAnimView.stopAnimate();
    }

}
