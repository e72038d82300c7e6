/*
 * Exercises WupMaster.postPacket with ProGetResource against a local server. The tests check the
 * decoded resource catalogue, how answers are matched when several protocols are posted together,
 * and the code returned for each kind of failure. A ResourceSet is also round-tripped through
 * UniPacket encode and decode. HOST is a static field, so each test first points it at the server,
 * and the failure test changes it partway through.
 */
package com.duowan.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.duowan.JZ.ResourceItem;
import com.duowan.JZ.ResourceRsp;
import com.duowan.JZ.ResourceSet;
import com.duowan.ipretend.Loopers;
import com.duowan.ipretend.host.StandInServer;
import com.duowan.ipretend.protocol.ProGetResource;
import com.duowan.jce.wup.UniPacket;
import com.duowan.protocol.WupCallback.WupCode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WupMasterTest {
    private StandInServer server;

    @Before
    public void pointAtServer() throws Exception {
        server = Loopers.server();
        WupMaster.HOST = server.baseUrl();
    }

    @Test
    public void asyncPostReturnsTheCatalogueOnTheMainLooper() throws Exception {
        ProGetResource pro = new ProGetResource();
        AtomicReference<WupCode> answer = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        // With a callback first, postPacket returns a value whose get() waits for the request; the
        // main looper is then idled so the callback it posted runs.
        WupMaster.postPacket(code -> {
            answer.set(code);
            looper.set(Looper.myLooper());
        }, pro).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WupCode.SUCCESS, answer.get());
        // The callback must have run on the main looper.
        assertEquals(Looper.getMainLooper(), looper.get());
        ResourceRsp rsp = pro.getHandleResult();
        assertEquals(2, rsp.vSet.size());
        ResourceSet colors = rsp.vSet.get(0);
        ResourceSet motion = rsp.vSet.get(1);
        assertEquals("Colors", colors.sResName);
        assertEquals("Motion", motion.sResName);
        // Entry 1 of Colors is red.png with type 0, and every URL is built from the server's base
        // URL.
        assertEquals(server.baseUrl() + "/catalogue/Colors/red.png", colors.vItem.get(1).sUrl);
        assertEquals(0, colors.vItem.get(1).iType);
        ResourceItem video = motion.vItem.get(0);
        assertEquals(1, motion.vItem.size());
        assertEquals(1, video.iType);
        assertEquals(server.baseUrl() + "/catalogue/Motion/wave.mp4", video.sUrl);
        assertEquals(server.baseUrl() + "/catalogue/Motion/wave_thumb.png", video.sTinyUrl);
        // 32 characters, the length of an MD5 digest written in hex.
        assertEquals(32, rsp.sMD5.length());
    }

    @Test
    public void eachProtocolOfOnePostGetsItsOwnAnswer() {
        ProGetResource first = new ProGetResource();
        ProGetResource second = new ProGetResource();
        // Without a callback, postPacket returns the WupCode directly.
        assertEquals(WupCode.SUCCESS, WupMaster.postPacket(first, second));
        assertNotEquals(first.getRequestId(), second.getRequestId());
        // Each protocol has its own request id and receives the response packet carrying that same
        // id.
        assertEquals(second.getRequestId(), second.getResponsePacket().getRequestId());
        assertEquals(first.getRequestId(), first.getResponsePacket().getRequestId());
        assertEquals(2, first.getHandleResult().vSet.size());
        // Both ask for the same catalogue, so their results are equal.
        assertEquals(first.getHandleResult(), second.getHandleResult());
    }

    @Test
    public void failuresGiveTheirOwnCodes() throws Exception {
        // Posting no protocols gives ERR_INPUT.
        assertEquals(WupCode.ERR_INPUT, WupMaster.postPacket());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = cm.getActiveNetworkInfo();
        // With no active network, the post gives ERR_NOT_NET; the previous network info is put
        // back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(WupCode.ERR_NOT_NET, WupMaster.postPacket(new ProGetResource()));
        shadowOf(cm).setActiveNetworkInfo(active);

        HttpServer junk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        junk.createContext("/", exchange -> {
            // A 200 reply whose body is not a packet gives ERR_PARSE and leaves the handle result
            // null.
            byte[] body = "not packets".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        junk.start();
        try {
            WupMaster.HOST = "http://127.0.0.1:" + junk.getAddress().getPort();
            ProGetResource pro = new ProGetResource();
            assertEquals(WupCode.ERR_PARSE, WupMaster.postPacket(pro));
            assertNull(pro.getHandleResult());
        } finally {
            junk.stop(0);
        }
        // HOST still points at the stopped junk server, so the connection fails with ERR_REQUEST.
        assertEquals(WupCode.ERR_REQUEST, WupMaster.postPacket(new ProGetResource()));
    }

    @Test
    public void structsSurviveThePacketCodecWithNullFieldsLeftOut() throws Exception {
        ResourceSet set = new ResourceSet();
        // A null string field, expected to come back null after encoding and decoding.
        set.sResName = null;
        set.vItem = new ArrayList<>(Arrays.asList(new ResourceItem(null, "http://x/a.mp4", 1), new ResourceItem("t", "u", 0)));
        UniPacket packet = new UniPacket();
        packet.setRequestId(7);
        packet.put("set", set);
        // An empty key holding 0 is stored as well and read back below.
        packet.put("", 0);

        UniPacket decoded = new UniPacket();
        decoded.decode(packet.encode());
        ResourceSet copy = decoded.getByClass("set", new ResourceSet());
        assertEquals(7, decoded.getRequestId());
        assertEquals(Integer.valueOf(0), decoded.getByClass("", 0));
        assertNull(copy.sResName);
        assertNull(copy.vItem.get(0).sTinyUrl);
        assertEquals(set, copy);
        // A key that was never put reads back as null.
        assertNull(decoded.getByClass("missing", 0));
        // A field that was set stays non-null after the round trip.
        assertNotNull(copy.vItem.get(1).sTinyUrl);
    }
}
