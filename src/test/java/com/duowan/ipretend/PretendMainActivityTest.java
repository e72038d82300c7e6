package com.duowan.ipretend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.duowan.ipretend.host.Phone;
import com.duowan.ipretend.host.StandInServer;
import com.duowan.pretendbaselibrary.view.HorizontalListView;
import com.duowan.protocol.WupMaster;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PretendMainActivityTest {
    private static StandInServer server;
    private ActivityController<PretendMainActivity> controller;
    private PretendMainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(StandInServer.CATALOGUE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() throws Exception {
        Loopers.mountStorage();
        Phone.setUp();
        WupMaster.HOST = server.baseUrl();
        controller = Robolectric.buildActivity(PretendMainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsTheCameraScreenAndTheCatalogue() {
        HorizontalListView types = activity.findViewById(R.id.wallpaper_type_select_ts);
        Loopers.waitFor(() -> types.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_flashlight).getVisibility());
        assertNotNull(activity.findViewById(R.id.video_gl_surfaceview));
    }
}
