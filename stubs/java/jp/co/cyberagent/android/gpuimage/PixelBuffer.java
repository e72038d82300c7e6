/*
 * Stand-in for the GPUImage library (the served GPUImage has other package names and lacks the
 * members called here): a plain replacement with only the members the project calls. GL calls go
 * to the platform GLES (Robolectric's on the host).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** An offscreen target of a fixed size that the renderer draws into. */
public class PixelBuffer {
    private final int mWidth;
    private final int mHeight;
    private GPUImageRenderer mRenderer;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setRenderer(GPUImageRenderer renderer) {
        mRenderer = renderer;
    }

    /** Renders one frame and reads it as RGBA, width * height * 4 bytes, bottom row first as GL does. */
    public void copyBufferFromGl(ByteBuffer out) {
        mRenderer.drawFrame();
        Bitmap image = mRenderer.getImage();
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] read = new int[mWidth * mHeight];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                read[(mHeight - 1 - y) * mWidth + x] = pixels[(y * h / mHeight) * w + x * w / mWidth];
            }
        }
        Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        frame.setPixels(read, 0, mWidth, 0, 0, mWidth, mHeight);
        frame.copyPixelsToBuffer(out);
        out.rewind();
    }

    public void destroy() {
        mRenderer = null;
    }
}
