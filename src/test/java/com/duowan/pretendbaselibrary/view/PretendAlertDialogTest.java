/*
 * Checks that PretendAlertDialog shows the title and message it was given. Pressing confirm
 * reports BTN_RIGHT and pressing cancel reports BTN_LEFT to the click listener, each time after
 * the dialog has already closed. The dialog is shown again between the two clicks because the
 * first click closes it.
 */
package com.duowan.pretendbaselibrary.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.duowan.pretendbaselibrary.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PretendAlertDialogTest {

    @Test
    public void showsTextAndReportsButtonsAfterDismissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        // Records isShowing() at each callback; false both times means the dialog is dismissed
        // before the listener runs.
        final List<Boolean> showingAtClick = new ArrayList<>();
        final PretendAlertDialog dialog = new PretendAlertDialog(activity);
        dialog.setTitle("标题").setMessage("内容").setOnClickListener((d, which) -> {
            clicks.add(which);
            showingAtClick.add(dialog.isShowing());
        });
        // The views are looked up before show(), so the texts must already be in place from the
        // setters.
        TextView title = dialog.getDialog().findViewById(R.id.pretend_alert_dialog_title_tv);
        TextView message = dialog.getDialog().findViewById(R.id.pretend_alert_dialog_message_tv);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("标题", title.getText().toString());
        assertEquals("内容", message.getText().toString());

        dialog.show();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        dialog.getDialog().findViewById(R.id.pretend_alert_dialog_btn_confirm).performClick();
        dialog.show();
        dialog.getDialog().findViewById(R.id.pretend_alert_dialog_btn_cannel).performClick();

        // Confirm maps to BTN_RIGHT, and the button with id pretend_alert_dialog_btn_cannel maps
        // to BTN_LEFT.
        assertEquals(List.of(PretendAlertDialog.BTN_RIGHT, PretendAlertDialog.BTN_LEFT), clicks);
        assertEquals(List.of(false, false), showingAtClick);
    }
}
