/*
 * Stand-in for the GPUImage library (the served GPUImage has other package names and lacks the
 * members called here): a plain replacement with only the members the project calls. GL calls go
 * to the platform GLES (Robolectric's on the host).
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.zalsaza.common.FileUtils;
import com.zalsaza.mediarecord2.OnRecordDataListener;


/**
 * Shows the camera through a filter on a GLSurfaceView. Each preview frame (NV21) is turned
 * upright, scaled to the view's size as RGBA, drawn through the filter, and handed unfiltered to
 * the frame listener; the latest one serves takePictures and the colour pick.
 */
public class GPUImage {
    private final GPUImageRenderer mRenderer = new GPUImageRenderer(new GPUImageFilter());
    private GLSurfaceView mGlSurfaceView;
    private volatile OnPreviewFrameListener mFrameListener;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private int mDisplayOrientation;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;

    public GPUImage(Context context) {
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGlSurfaceView;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        mGlSurfaceView = view;
        view.setEGLContextClientVersion(2);
        view.setRenderer(mRenderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setFilter(GPUImageFilter filter) {
        mRenderer.setFilter(filter);
        requestRender();
    }

    public void setUpCamera(Camera camera, int displayOrientation, boolean flipHorizontal, boolean flipVertical) {
        mCamera = camera;
        mPreviewSize = camera.getParameters().getPreviewSize();
        mDisplayOrientation = displayOrientation;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                onCameraFrame(data, camera);
            }
        });
        camera.startPreview();
    }

    public void deleteImage() {
        mRenderer.deleteImage();
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        mFrameListener = listener;
    }

    /** Queued GL work is dropped with the filter's pending uniforms at the next draw. */
    public void removeRunnable() {
    }

    private void requestRender() {
        if (mGlSurfaceView != null) {
            mGlSurfaceView.requestRender();
        }
    }

    private void onCameraFrame(byte[] nv21, Camera camera) {
        if (nv21 == null || camera != mCamera || mGlSurfaceView == null) {
            return;
        }
        Camera.Size size = mPreviewSize;
        int width = mGlSurfaceView.getWidth();
        int height = mGlSurfaceView.getHeight();
        if (width <= 0 || height <= 0 || nv21.length < size.width * size.height * 3 / 2) {
            return;
        }
        byte[] rgba = toRgba(nv21, size.width, size.height, width, height);
        mRenderer.setFrame(rgba, width, height);
        mRenderer.drawFrame();
        requestRender();
        OnPreviewFrameListener listener = mFrameListener;
        if (listener != null) {
            listener.onPreviewFrame(rgba, width, height);
        }
    }

    /** NV21 of srcW x srcH, turned by the display orientation and mirrored as set, to RGBA of w x h. */
    private byte[] toRgba(byte[] nv21, int srcW, int srcH, int w, int h) {
        boolean turned = mDisplayOrientation == 90 || mDisplayOrientation == 270;
        int uprightW = turned ? srcH : srcW;
        int uprightH = turned ? srcW : srcH;
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ux = x * uprightW / w;
                int uy = y * uprightH / h;
                if (mFlipHorizontal) {
                    ux = uprightW - 1 - ux;
                }
                if (mFlipVertical) {
                    uy = uprightH - 1 - uy;
                }
                int sx;
                int sy;
                switch (mDisplayOrientation) {
                    case 90:
                        sx = uy;
                        sy = srcH - 1 - ux;
                        break;
                    case 180:
                        sx = srcW - 1 - ux;
                        sy = srcH - 1 - uy;
                        break;
                    case 270:
                        sx = srcW - 1 - uy;
                        sy = ux;
                        break;
                    default:
                        sx = ux;
                        sy = uy;
                }
                int luma = nv21[sy * srcW + sx] & 0xFF;
                int uv = srcW * srcH + (sy / 2) * srcW + (sx & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int o = (y * w + x) * 4;
                rgba[o] = (byte) clamp(luma + 1.402f * v);
                rgba[o + 1] = (byte) clamp(luma - 0.344f * u - 0.714f * v);
                rgba[o + 2] = (byte) clamp(luma + 1.772f * u);
                rgba[o + 3] = (byte) 0xFF;
            }
        }
        return rgba;
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
    }

    /** Samples the latest frame at x, y (0..1 of the view) as the colour the blend filter removes. */
    public void setColorRemove(float x, float y) {
        byte[] frame = mRenderer.getFrame();
        if (frame == null) {
            return;
        }
        int w = mRenderer.getFrameWidth();
        int h = mRenderer.getFrameHeight();
        int px = Math.min(w - 1, Math.max(0, (int) (x * w)));
        int py = Math.min(h - 1, Math.max(0, (int) (y * h)));
        int o = (py * w + px) * 4;
        float r = (frame[o] & 0xFF) / 255f;
        float g = (frame[o + 1] & 0xFF) / 255f;
        float b = (frame[o + 2] & 0xFF) / 255f;
        GPUImageFilter filter = mRenderer.getFilter();
        if (filter instanceof GPUImageBackgroundBlendFilter) {
            ((GPUImageBackgroundBlendFilter) filter).setColorRemove(r, g, b);
        } else if (filter instanceof GPUImageBgMovieBlendFilter) {
            ((GPUImageBgMovieBlendFilter) filter).setColorRemove(r, g, b);
        }
        requestRender();
    }

    public void clearColorRemove() {
        GPUImageFilter filter = mRenderer.getFilter();
        if (filter instanceof GPUImageBackgroundBlendFilter) {
            ((GPUImageBackgroundBlendFilter) filter).clearColorRemove();
        } else if (filter instanceof GPUImageBgMovieBlendFilter) {
            ((GPUImageBgMovieBlendFilter) filter).clearColorRemove();
        }
        requestRender();
    }

    /** Writes the latest frame to path (JPEG, or PNG for other extensions) and reports the result. */
    public void takePictures(String path, OnRecordDataListener listener) {
        boolean written = false;
        byte[] frame = mRenderer.getFrame();
        if (frame != null) {
            int width = mRenderer.getFrameWidth();
            int height = mRenderer.getFrameHeight();
            // RGBA bytes to ARGB ints, which every bitmap reads alike.
            int[] argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = (frame[4 * i + 3] & 0xff) << 24 | (frame[4 * i] & 0xff) << 16
                        | (frame[4 * i + 1] & 0xff) << 8 | (frame[4 * i + 2] & 0xff);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(argb, 0, width, 0, 0, width, height);
            String ext = FileUtils.getPathExtension(path);
            Bitmap.CompressFormat format = ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            try {
                written = FileUtils.compressBitmap(bitmap, format, path, 100);
            } catch (Exception e) {
                written = false;
            }
            bitmap.recycle();
        }
        if (listener != null) {
            listener.onTakePicturesData(written);
        }
    }
}
