/*
 * Stand-in for the GPUImage library (the served GPUImage has other package names and lacks the
 * members called here): a plain replacement with only the members the project calls. GL calls go
 * to the platform GLES (Robolectric's on the host).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** A filter with a second input, a bitmap or a texture on unit 3, drawn with its own rotation. */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "}";

    protected int mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    private int mFilterInputTextureUniform2;
    private Bitmap mBitmap;
    private Rotation mRotation = Rotation.NORMAL;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        if (mBitmap != null && !mBitmap.isRecycled()) {
            setBitmap(mBitmap);
        }
    }

    public void setBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap == null) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (bitmap.isRecycled()) {
                    return;
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                if (mFilterSourceTexture2 == OpenGlUtils.NO_TEXTURE) {
                    int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    mFilterSourceTexture2 = textures[0];
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                GLES20.glUniform1i(mFilterInputTextureUniform2, 3);
            }
        });
    }

    public void recycleBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    /** Turns the second input, e.g. a landscape background shown in a portrait frame. */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        mRotation = rotation;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFilterSourceTexture2 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[] {mFilterSourceTexture2}, 0);
            mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        }
    }
}
