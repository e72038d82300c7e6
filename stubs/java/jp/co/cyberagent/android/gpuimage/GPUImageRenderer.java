/*
 * Stand-in for the GPUImage library (the served GPUImage has other package names and lacks the
 * members called here): a plain replacement with only the members the project calls. GL calls go
 * to the platform GLES (Robolectric's on the host).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the current filter over the current image. The image is either a bitmap or the latest
 * camera frame (RGBA), which the renderer also keeps for whoever reads the output.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer {
    private GPUImageFilter mFilter;
    private Bitmap mImage;
    private byte[] mFrame;
    private int mFrameWidth;
    private int mFrameHeight;

    public GPUImageRenderer(GPUImageFilter filter) {
        mFilter = filter;
    }

    public synchronized void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    synchronized GPUImageFilter getFilter() {
        return mFilter;
    }

    public synchronized void deleteImage() {
        mImage = null;
        mFrame = null;
    }

    /** Sets the image, turned upright: a bitmap read bottom row first becomes top row first. */
    public synchronized void setImageBitmapRotate180AndFlip(Bitmap bitmap, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        mImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            mImage.setPixels(pixels, (h - 1 - y) * w, w, 0, y, w, 1);
        }
        if (recycle) {
            bitmap.recycle();
        }
    }

    synchronized Bitmap getImage() {
        return mImage;
    }

    synchronized void setFrame(byte[] rgba, int width, int height) {
        mFrame = rgba;
        mFrameWidth = width;
        mFrameHeight = height;
    }

    synchronized byte[] getFrame() {
        return mFrame;
    }

    synchronized int getFrameWidth() {
        return mFrameWidth;
    }

    synchronized int getFrameHeight() {
        return mFrameHeight;
    }

    /** One frame: the filter is set up on first use; a movie background takes its next frame. */
    void drawFrame() {
        GPUImageFilter filter = getFilter();
        if (filter == null) {
            return;
        }
        if (!filter.isInitialized()) {
            filter.init();
        }
        if (filter instanceof GPUImageBgMovieBlendFilter) {
            ((GPUImageBgMovieBlendFilter) filter).replaceTexture();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.onDraw();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame();
    }
}
