/*
 * The host's part of a phone for the app on Robolectric: the installed app signed by its maker's
 * key (signing.p12 beside this folder), a back and a front camera with their recording profiles,
 * a microphone that delivers sound in real time, and a media player that knows how long each
 * file plays (a file that ffprobe can't read fails as on a phone).
 */
package com.duowan.ipretend.host;

import android.app.Application;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    /** The maker's signing key: alias "app", password "android" for the store and the key. */
    public static final File SIGNING_KEYSTORE = new File("stubs/host/signing.p12");

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream in = new FileInputStream(SIGNING_KEYSTORE)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "android".toCharArray());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature(store.getCertificate("app").getEncoded())};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        for (int id = 0; id < 2; id++) {
            for (int quality : new int[] {CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                        10, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000000, 30, 640, 480,
                        MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
            }
        }

        // 16-bit PCM of a quiet tone, as fast as a microphone gives it at 44.1 kHz mono.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long samples;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = (short) (2000 * Math.sin(2 * Math.PI * 440 * samples++ / 44100.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(Math.max(1, size / 2 * 1000L / 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });

        // No answer for a file that can't be read: the player's setDataSource then fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int ms = durationMs(path(source));
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    /** The path or URI that the app gave the player; Robolectric's DataSource keeps it unexposed. */
    private static String path(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How long the file plays, as ffprobe reads it; -1 when it can't be read. */
    private static int durationMs(String path) {
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).start();
            String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return probe.waitFor() == 0 ? (int) (Double.parseDouble(out) * 1000) : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
