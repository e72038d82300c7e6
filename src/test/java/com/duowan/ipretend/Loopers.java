package com.duowan.ipretend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.duowan.ipretend.host.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowEnvironment;

/** Test helpers: run the main looper until work on other threads is done; tap a view; storage. */
public class Loopers {
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    private static StandInServer server;

    /** The stand-in server on loopback, started once for the tests that need it. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = new StandInServer(StandInServer.CATALOGUE);
        }
        return server;
    }

    /** Takes the server down; the next server() starts it again. */
    public static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Mounts an emptied external storage at one fixed folder, as a phone keeps its card, and
     * forgets the preferences helper's context, which a new app process would not have.
     */
    public static void mountStorage() throws Exception {
        java.lang.reflect.Field prefs = com.duowan.pretendbaselibrary.util.SharedPreferencesUtil.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        if (SDCARD.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(SDCARD.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // AppCacheUtil keeps its root once found, as the app does for its whole run.
        new File(SDCARD, AppCacheUtil.ROOT_FILE_NAME).mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up at the centre of child, dispatched to its parent row. */
    public static void tap(View row, View child) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
