/*
 * Drives the shared FileDownloader singleton against local HTTP servers and records the listener
 * callbacks. The tests check the order of those callbacks, that they arrive on the main looper,
 * and what is left on disk. Each target sits in the wallpaper resource folder under the MD5 of its
 * URL. The cases are a full download, a second listener joining a stalled download of the same URL
 * that is then cancelled, and failing requests for a missing file, a URL without a scheme and an
 * empty URL. Each test waits on a recorder condition before asserting, because the callbacks come
 * asynchronously.
 */
package com.duowan.ipretend.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.duowan.ipretend.AppCacheUtil;
import com.duowan.ipretend.Loopers;
import com.duowan.ipretend.host.StandInServer;
import com.duowan.pretendbaselibrary.util.MD5;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private StandInServer server;

    /**
     * Runs before each test: fetches the shared server from Loopers and mounts storage before any
     * file is written.
     */
    @Before
    public void mountStorage() throws Exception {
        server = Loopers.server();
        Loopers.mountStorage();
    }

    /** Records each callback, and whether it came on the main looper. */
    static class Recorder implements FileDownloadingListener {
        final List<String> events = new ArrayList<>();
        /**
         * Starts true and is ANDed with the looper check of every callback, so a single callback
         * off the main looper makes it false for good.
         */
        boolean onMainLooper = true;

        private void add(String event) {
            onMainLooper &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }

        @Override
        public void onLoadingStarted(String url) {
            add("start");
        }

        @Override
        public void onLoadingProgressUpdate(String url, int prog) {
            add("progress");
        }

        @Override
        public void onLoadingFailed(String url, String reason) {
            add("failed");
        }

        @Override
        public void onLoadingComplete(String url, String targetFilePath) {
            add("complete");
        }

        boolean ended() {
            // True once a terminal callback, complete or failed, has been recorded; this is the
            // usual wait condition.
            return events.stream().anyMatch(e -> e.startsWith("complete") || e.startsWith("failed"));
        }
    }

    private static File wallpaperFile(String url) {
        // The target is the wallpaper resource folder plus the MD5 of the URL, so equal URLs map
        // to the same file.
        return new File(AppCacheUtil.getInstance().getWallpaperResourceDir(), MD5.md5(url));
    }

    @Test
    public void downloadsIntoTheWallpaperFolderWithProgress() throws Exception {
        String url = server.baseUrl() + "/catalogue/Motion/wave.mp4";
        File target = wallpaperFile(url);
        Recorder recorder = new Recorder();
        FileDownloader.getInstance().downloadFile(url, target.getAbsolutePath(), recorder);
        // Waits until complete or failed has arrived, so the assertions below see the final event
        // list.
        Loopers.waitFor(recorder::ended);

        assertEquals("start", recorder.events.get(0));
        assertTrue(recorder.events.contains("progress"));
        assertEquals("complete", recorder.events.get(recorder.events.size() - 1));
        assertTrue(recorder.onMainLooper);
        // The downloaded bytes must equal the source file the server serves from its catalogue
        // folder.
        assertArrayEquals(Files.readAllBytes(new File(StandInServer.CATALOGUE, "Motion/wave.mp4").toPath()), Files.readAllBytes(target.toPath()));
        // Once complete, the URL is no longer reported as loading.
        assertFalse(FileDownloader.getInstance().isLoading(url));
    }

    @Test
    public void sameUrlJoinsTheRunningTaskAndCancelRemovesThePartialFile() throws Exception {
        // Holds the slow handler after the first 1024 of 4096 bytes, which keeps the download
        // running until the latch is released.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // Announces 4096 bytes but sends only 1024 before waiting, so progress stands at 1024
            // / 4096 = 25 percent.
            exchange.sendResponseHeaders(200, 4096);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1024]);
            out.flush();
            try {
                release.await();
                out.write(new byte[3072]);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.bin";
            File target = wallpaperFile(url);
            Recorder first = new Recorder();
            FileDownloader.getInstance().downloadFile(url, target.getAbsolutePath(), first);
            Loopers.waitFor(() -> first.events.contains("progress"));
            assertTrue(FileDownloader.getInstance().isLoading(url));
            // While the download runs, data goes to the target path plus .temp and the final file
            // does not exist yet.
            assertTrue(new File(target.getPath() + ".temp").exists());
            assertFalse(target.exists());

            Recorder second = new Recorder();
            // Same URL while the first request still runs; the second listener is expected to
            // receive only start and the current progress.
            FileDownloader.getInstance().downloadFile(url, target.getAbsolutePath(), second);
            Loopers.waitFor(() -> second.events.size() == 2);
            assertEquals(List.of("start", "progress"), second.events);
            // 25 is 1024 of the announced 4096 bytes.
            assertEquals(25, FileDownloader.getInstance().getCurrProg(url));

            // Cancel comes before the server is released, so the rest of the body never reaches
            // the disk.
            FileDownloader.getInstance().cancel(url);
            release.countDown();
            Loopers.waitFor(() -> !FileDownloader.getInstance().isLoading(url));
            assertFalse(new File(target.getPath() + ".temp").exists());
            assertFalse(target.exists());
            // After a cancel, the joined listener gets neither complete nor failed.
            assertFalse(second.ended());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void badRequestsReportFailure() {
        // The missing-file and empty-URL requests share this target, and neither may create it.
        File target = wallpaperFile("missing");
        Recorder missing = new Recorder();
        FileDownloader.getInstance().downloadFile(server.baseUrl() + "/catalogue/none.png", target.getAbsolutePath(), missing);
        File malformedTarget = wallpaperFile("malformed");
        Recorder malformed = new Recorder();
        // A URL with no scheme, which cannot be opened.
        FileDownloader.getInstance().downloadFile("no-scheme", malformedTarget.getAbsolutePath(), malformed);
        Recorder empty = new Recorder();
        FileDownloader.getInstance().downloadFile("", target.getAbsolutePath(), empty);
        Loopers.waitFor(() -> missing.ended() && malformed.ended() && empty.ended());

        assertEquals(List.of("start", "failed"), missing.events);
        // An empty URL fails without a start callback, unlike the missing file, which reports
        // start before failed.
        assertEquals(List.of("failed"), empty.events);
        assertTrue(malformed.events.contains("failed"));
        assertFalse(target.exists());
        assertFalse(malformedTarget.exists());
        // A malformed URL leaves no partial .temp file behind.
        assertFalse(new File(malformedTarget.getPath() + ".temp").exists());
    }
}
