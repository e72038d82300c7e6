package com.zalsaza.mediarecord;

import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Camera look-ups and preview size choices of the recorders. */
public class CameraHelper {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final double ASPECT_TOLERANCE = 0.1;

    /** Whether a camera faces this way (CameraInfo.CAMERA_FACING_BACK or _FRONT). */
    public static boolean isCameraSupported(int facing) {
        return findCamera(facing) >= 0;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static Camera open(int facing) {
        int id = findCamera(facing);
        try {
            return id < 0 ? null : Camera.open(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Camera getDefaultBackFacingCameraInstance() {
        return open(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Camera getDefaultFrontFacingCameraInstance() {
        return open(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static boolean hasRatio(Camera.Size size, double ratio) {
        return Math.abs((double) size.width / size.height - ratio) <= ASPECT_TOLERANCE;
    }

    /**
     * Of the sizes with the aspect of w:h, the one nearest h in height; without such a size, the
     * one nearest h whatever its aspect. Null only for no sizes.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        double targetRatio = (double) w / h;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (hasRatio(size, targetRatio)
                    && (best == null || Math.abs(size.height - h) < Math.abs(best.height - h))) {
                best = size;
            }
        }
        if (best == null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.height - h) < Math.abs(best.height - h)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /** The largest size with the aspect of w:h, or null when none has it. */
    public static Camera.Size getMaxRatioPreviewSize(List<Camera.Size> sizes, int w, int h) {
        double targetRatio = (double) w / h;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (hasRatio(size, targetRatio)
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    /** The size whose aspect is nearest w:h, the larger of equals. */
    public static Camera.Size getOptimalRatioPreviewSize(List<Camera.Size> sizes, int w, int h) {
        double targetRatio = (double) w / h;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) size.width / size.height - targetRatio);
            double bestDiff = best == null ? Double.MAX_VALUE : Math.abs((double) best.width / best.height - targetRatio);
            if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    /** A new file in the camera folder: an .mp4 for MEDIA_TYPE_VIDEO, else a .jpg. */
    public static File getOutputMediaFile(int type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, type == MEDIA_TYPE_VIDEO ? "VID_" + stamp + ".mp4" : "IMG_" + stamp + ".jpg");
    }
}
