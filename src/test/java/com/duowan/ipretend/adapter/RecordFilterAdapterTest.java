/*
 * Checks that the record filter adapter supplies nine entries, each with its name from the string
 * array and its matching icon, and that only the selected entry shows its tag. The adapter sits in
 * a HorizontalListView 300 pixels wide inside a real activity. The row must therefore create fewer
 * children than there are entries, and scrolling to either end must line the edge item up with the
 * row's edge.
 */
package com.duowan.ipretend.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.ipretend.R;
import com.duowan.pretendbaselibrary.view.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecordFilterAdapterTest {
    /**
     * Expected icon for each adapter position, in the same order as the names array, so index i is
     * compared with the drawable created for entry i.
     */
    private static final int[] ICONS = {R.mipmap.icon_filter_none, R.mipmap.icon_filter_wy, R.mipmap.icon_filter_tm,
            R.mipmap.icon_filter_hy, R.mipmap.icon_filter_mb, R.mipmap.icon_filter_fg, R.mipmap.icon_filter_lk,
            R.mipmap.icon_filter_ecy, R.mipmap.icon_filter_yh};

    @Test
    public void showsNamesAndIconsAndMarksOneEntryInAScrollingRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HorizontalListView row = new HorizontalListView(activity, null);
        activity.setContentView(row, new ViewGroup.LayoutParams(300, 120));
        RecordFilterAdapter adapter = new RecordFilterAdapter(activity);
        row.setAdapter(adapter);
        adapter.setSelectedIndex(8);
        // Runs pending main-looper work so the row has laid out its children before they are
        // counted.
        ShadowLooper.idleMainLooper();

        String[] names = activity.getResources().getStringArray(R.array.arr_record_filter_name);
        assertEquals(9, adapter.getCount());
        // Only the items that fit in 300 pixels are laid out, so fewer than nine children exist.
        assertTrue(row.getChildCount() < 9);
        // An offset far past the end of the content, expected to be clamped so that the last entry
        // ends exactly at the row's right edge.
        row.scrollToRightNow(100000);
        ShadowLooper.idleMainLooper();
        View last = row.getChildAt(row.getChildCount() - 1);
        assertEquals(names[8], ((TextView) last.findViewById(R.id.filter_name)).getText().toString());
        assertEquals(row.getWidth(), last.getRight());
        for (int i = 0; i < 9; i++) {
            // Passing no convertView gives a fresh view, so each item's state comes from the
            // adapter alone and not from a recycled view.
            View item = adapter.getView(i, null, row);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.filter_name)).getText().toString());
            assertEquals(ICONS[i], shadowOf(((ImageView) item.findViewById(R.id.filter_icon)).getDrawable()).getCreatedFromResId());
            // With index 8 selected, only position 8 shows the tag and every other position hides
            // it.
            assertEquals(i == 8 ? View.VISIBLE : View.GONE, item.findViewById(R.id.filter_selected_tag).getVisibility());
        }
        row.scrollToRightNow(0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, row.getChildAt(0).getLeft());
        assertEquals(names[0], ((TextView) row.getChildAt(0).findViewById(R.id.filter_name)).getText().toString());
    }
}
