/*
 * Checks under Robolectric that the manifest's application class comes up with a UI handler, and
 * that HttpCore.isNetworkActive follows the ConnectivityManager's active network: true for a
 * connected Wi-Fi network, false for a disconnected one and false when there is no active network
 * at all.
 */
package com.duowan.ipretend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.duowan.protocol.HttpCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PretendApplicationTest {

    @Test
    public void manifestApplicationStartsAndReportsNetworkState() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PretendApplication);
        assertNotNull(PretendApplication.getUiHandler());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network, subtype 0, marked available and connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(HttpCore.getInstance().isNetworkActive());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(HttpCore.getInstance().isNetworkActive());

        // A null active network is a separate case from a disconnected one, and the check must
        // answer false for both.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(HttpCore.getInstance().isNetworkActive());
    }
}
