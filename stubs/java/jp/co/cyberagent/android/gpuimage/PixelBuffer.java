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

    /** Renders one frame and reads it as RGBA, width * height * 4 bytes. */
    public void copyBufferFromGl(ByteBuffer out) {
        mRenderer.drawFrame();
        Bitmap image = mRenderer.getImage();
        if (image != null) {
            Bitmap sized = Bitmap.createScaledBitmap(image, mWidth, mHeight, false);
            sized.copyPixelsToBuffer(out);
            out.rewind();
        }
    }

    public void destroy() {
        mRenderer = null;
    }
}
