/*
 * Stand-in for a phone's camera sensor, on top of Robolectric's camera: it remembers the camera
 * the app opened last, so the host can show it frames as a sensor would deliver them.
 */
package com.duowan.ipretend.shadows;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    private static volatile Camera lastOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    public static Camera lastOpened() {
        return lastOpened;
    }

    /**
     * Shows the open camera one frame, as NV21 of its preview size: the upper half of the
     * picture in one colour, the lower half in another (0xRRGGBB), as the sensor sees them.
     */
    public static void showFrame(int upperRgb, int lowerRgb) {
        Camera camera = lastOpened;
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The back sensor is turned 90 degrees: its left half is the picture's upper half.
                int rgb = x < w / 2 ? upperRgb : lowerRgb;
                int r = rgb >> 16 & 0xFF;
                int g = rgb >> 8 & 0xFF;
                int b = rgb & 0xFF;
                nv21[y * w + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    nv21[uv] = (byte) Math.min(255, Math.round(128 + 0.5 * r - 0.419 * g - 0.081 * b));
                    nv21[uv + 1] = (byte) Math.min(255, Math.round(128 - 0.169 * r - 0.331 * g + 0.5 * b));
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
