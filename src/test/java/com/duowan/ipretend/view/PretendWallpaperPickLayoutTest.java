/*
 * Checks that PretendWallpaperPickLayout lists resource sets in its type row and the chosen set's
 * items in its item row, marks which items are videos and which are not yet on disk, and passes
 * taps to its touch listener. The sets are built by hand. One item's file is created beforehand in
 * the wallpaper folder under the MD5 of its URL, and that item is expected to show no download
 * tag. Tapping a type switches the item row. Tapping an item reports the item, its position and
 * its local path.
 */
package com.duowan.ipretend.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.JZ.ResourceItem;
import com.duowan.JZ.ResourceSet;
import com.duowan.ipretend.AppCacheUtil;
import com.duowan.ipretend.Loopers;
import com.duowan.ipretend.R;
import com.duowan.pretendbaselibrary.util.MD5;
import com.duowan.pretendbaselibrary.view.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PretendWallpaperPickLayoutTest {
    /**
     * Each entry holds the item, position and path passed to onItemClick, in tap order.
     */
    private final List<Object[]> clicks = new ArrayList<>();

    @Before
    public void mountStorage() throws Exception {
        Loopers.mountStorage();
    }

    private static ResourceSet set(String name, ResourceItem... items) {
        // Builds a named set whose item list is a mutable copy of the given items.
        ResourceSet set = new ResourceSet();
        set.sResName = name;
        set.vItem = new ArrayList<>(Arrays.asList(items));
        return set;
    }

    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.type_name)).getText().toString();
    }

    @Test
    public void showsSetsAndItemsAndHandsTheTappedItemOn() throws Exception {
        ResourceItem onDisk = new ResourceItem("http://127.0.0.1:1/a_thumb.png", "http://127.0.0.1:1/a.png", 0);
        ResourceItem video = new ResourceItem("http://127.0.0.1:1/v_thumb.png", "http://127.0.0.1:1/v.mp4", 1);
        ResourceItem second = new ResourceItem("http://127.0.0.1:1/b_thumb.png", "http://127.0.0.1:1/b.png", 0);
        File wallpaperDir = AppCacheUtil.getInstance().getWallpaperResourceDir();
        // An empty file at the place the layout checks for onDisk, so that item counts as already
        // present.
        new File(wallpaperDir, MD5.md5(onDisk.sUrl)).createNewFile();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PretendWallpaperPickLayout layout = new PretendWallpaperPickLayout(activity, null);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setTouchListener(new PretendWallpaperPickLayout.OnLayoutTouchListener() {
            @Override
            public void onItemClick(ResourceItem item, int position, String path) {
                clicks.add(new Object[] {item, position, path});
            }

            @Override
            public void onItemLongTouch(ResourceItem item, int position, String path) {
            }

            @Override
            public void onItemReleaseLongTouch(int position) {
            }
        });
        layout.setFinishLongClickGuide(true);
        layout.setWallpaperResource(new ArrayList<>(Arrays.asList(set("Colors", onDisk, video), set("Motion", second))));
        ShadowLooper.idleMainLooper();

        HorizontalListView types = layout.findViewById(R.id.wallpaper_type_select_ts);
        HorizontalListView items = layout.findViewById(R.id.wallpaper_horizontal_lv);
        assertEquals(2, types.getChildCount());
        assertEquals("Colors", text(types.getChildAt(0)));
        assertEquals("Motion", text(types.getChildAt(1)));
        // Three children for the two Colors items: position 0 is an extra leading entry, and the
        // items follow at 1 and 2.
        assertEquals(3, items.getChildCount());
        // Child 1 is onDisk, whose file exists, so it has no download tag; child 2 is the type-1
        // video, which is not on disk and also shows the wallpaper_type badge.
        assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.download_tag).getVisibility());
        assertEquals(View.VISIBLE, items.getChildAt(2).findViewById(R.id.download_tag).getVisibility());
        assertEquals(View.VISIBLE, items.getChildAt(2).findViewById(R.id.wallpaper_type).getVisibility());
        assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.wallpaper_type).getVisibility());

        // Switching to Motion leaves the leading entry plus Motion's one item.
        Loopers.tap(types, types.getChildAt(1));
        assertEquals(2, items.getChildCount());
        // The item's progress view is tagged with that item's URL.
        assertEquals(second.sUrl, items.getChildAt(1).findViewById(R.id.resource_download_prog).getTag());

        // Taps the item first and then the leading entry, so clicks holds them in that order.
        Loopers.tap(items, items.getChildAt(1));
        Loopers.tap(items, items.getChildAt(0));
        assertEquals(2, clicks.size());
        assertSame(second, clicks.get(0)[0]);
        assertEquals(1, clicks.get(0)[1]);
        // The reported path is where the file would sit in the wallpaper folder, even though
        // second was never downloaded.
        assertEquals(new File(wallpaperDir, MD5.md5(second.sUrl)).getAbsolutePath(), clicks.get(0)[2]);
        // Tapping the leading entry reports no item, at position 0.
        assertNull(clicks.get(1)[0]);
        assertEquals(0, clicks.get(1)[1]);
    }
}
