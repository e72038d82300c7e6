/*
 * The start: runs the app on Robolectric as Android starts it. It starts the stand-in server on
 * this machine, points the app's fixed server address at it, gives the phone its devices,
 * launches the activity that the packaged manifest marks MAIN/LAUNCHER (the manifest's
 * Application starts first), runs the main looper until the wallpaper catalogue has arrived,
 * prints what the screen shows and, where Robolectric's native graphics run, writes
 * target/start.png. Run it with the README's start command.
 */
package com.duowan.ipretend.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.duowan.ipretend.shadows.ShadowPhoneCamera;
import com.duowan.protocol.WupMaster;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(StandInServer.CATALOGUE);
        try {
            WupMaster.HOST = server.baseUrl();
            Phone.setUp();
            File sdcard = new File("target/sdcard").getAbsoluteFile();
            sdcard.mkdirs();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
            Context app = RuntimeEnvironment.getApplication();
            boolean nativeGraphics = GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"));
            if (nativeGraphics) {
                // Pictures decode on this host only with Java-heap memory chunks and Java's transcoder.
                Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                        .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
            }

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launch).setup().get();
            AdapterView<?> sets = activity.findViewById(activity.getResources().getIdentifier("wallpaper_type_select_ts", "id", app.getPackageName()));
            long end = System.currentTimeMillis() + 30000;
            while (sets.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            ShadowPhoneCamera.showFrame(0x33aa33, 0xcc3333);
            ShadowLooper.idleMainLooper();

            System.out.println("== " + activity.getClass().getName() + " (launched from the manifest)");
            print(activity.getWindow().getDecorView(), "");
            AdapterView<?> items = activity.findViewById(activity.getResources().getIdentifier("wallpaper_horizontal_lv", "id", app.getPackageName()));
            System.out.println("== wallpaper catalogue (its picker opens from the small preview)");
            for (int i = 0; i < sets.getAdapter().getCount(); i++) {
                print(sets.getAdapter().getView(i, null, (ViewGroup) sets), "set: ");
            }
            int urlId = activity.getResources().getIdentifier("resource_download_prog", "id", app.getPackageName());
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                Object url = items.getAdapter().getView(i, null, (ViewGroup) items).findViewById(urlId).getTag();
                System.out.println("item " + i + ": " + ("".equals(url) ? "+ (a picture from the gallery)" : url));
            }
            if (nativeGraphics) {
                View root = activity.getWindow().getDecorView();
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                try (OutputStream out = new FileOutputStream("target/start.png")) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== window written to target/start.png");
            }
        } finally {
            server.stop();
        }
    }

    /** The visible views with an id, their texts, and the catalogue's sets and items as listed. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        Object tag = view.getTag();
        if (name != null || !text.isEmpty() || tag instanceof String && !((String) tag).isEmpty()) {
            System.out.println(indent + (name == null ? "" : name + " ") + view.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : " \"" + text + "\"") + (tag instanceof String && !((String) tag).isEmpty() ? " " + tag : ""));
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
