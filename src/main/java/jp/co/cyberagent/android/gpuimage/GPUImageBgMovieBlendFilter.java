/*
 * Runs the same color-keying blend as the still-image filter, but fills the second input with
 * frames from a native video decoder. setVideoPath opens the decoder and sets the handle, the
 * frame size and the pixel buffer. replaceTexture then reads each frame into that buffer and
 * uploads it as the second texture. A pause flag stops the reads, and onDestroy stops the decoder.
 * The key color and weight reach the shader through updateUniforms, as in the background filter.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;
import android.util.Log;

import com.zalsaza.common.FileUtils;
import com.zalsaza.mediarecord2.MediaInfo;
import com.zalsaza.mediarecord2.MediaNative;
import com.zalsaza.mediarecord2.MediaProbe;

import java.nio.IntBuffer;

public class GPUImageBgMovieBlendFilter extends GPUImageTwoInputFilter {
    private int shadowWeightUniform;
    private int colorRemoveUniform;

    /**
     * Frame size reported by the decoder, used to size the buffer and for each texture upload.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Native decoder handle; 0 means no decoder, and replaceTexture checks it before every read.
     */
    private long mMovieHandle = 0;
    /**
     * Holds one frame as width*height ints; its backing array is handed to the native reader.
     */
    private IntBuffer mRGBBuffer;
    /**
     * While true, replaceTexture skips reads, so the texture keeps showing the last uploaded
     * frame.
     */
    private boolean mPauseVideo = false;

    private float shadowWeight = 0.5f;
    private float[] colorRemove = new float[]{0.0f,0.0f,0.0f,0.0f};

    /**
     * Probes the container format, then opens a decoder and sizes the frame buffer. Returns false
     * if the format is rejected, which leaves the earlier state untouched. It also returns false
     * if the decoder handle is 0, which leaves the handle 0 so replaceTexture does nothing. A
     * decoder opened before is stopped on the GL thread, after any frame it is reading.
     */
    public boolean setVideoPath(String fileName) {
        boolean result = false;
        MediaProbe mediaProbe = new MediaProbe(null);
        MediaInfo mediaInfo = mediaProbe.getMediaInfo(fileName);
        // The probe is released at once; only the format name is taken from the info.
        mediaProbe.release();
        // If probing returns null, the empty name goes through the same support check.
        String formatName = "";
        if (mediaInfo != null) {
            formatName = mediaInfo.format_name;
        }

        boolean isSupported = FileUtils.isVideoTypeSupport(formatName);
        if (isSupported) {
            // Copied into a final local so the queued stop closes the old decoder and not the one
            // opened just below.
            final long oldHandle = mMovieHandle;
            if (oldHandle != 0) {
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        MediaNative.media_stop_decoder(oldHandle);
                    }
                });
            }
            // The field is overwritten at once, so a replaceTexture call before the queued stop
            // already reads from the new decoder.
            mMovieHandle = MediaNative.media_creat_decoder(fileName, null);
            if (mMovieHandle == 0) {
                Log.i("GPUImageFgMovieBlendFilter", "GPUImageFgMovieBlendFilter:create video decoder failed:" + fileName);
            } else {
                mWidth = MediaNative.media_get_video_width(mMovieHandle);
                mHeight = MediaNative.media_get_video_height(mMovieHandle);
                // Reallocated for each video so its size matches the new frames; for example,
                // 1280x720 needs 921600 ints.
                mRGBBuffer = IntBuffer.allocate(mWidth * mHeight);
                result = true;
            }
        } else {
			Log.i("GPUImageBgMovieBlendFilter", "GPUImageBgMovieBlendFilter:video is illegal:" + fileName);
        }
        return result;
    }

    /**
     * Uploads the next decoded frame as the second input; it does nothing when there is no decoder
     * or while paused.
     */
    public void replaceTexture() {
        if (mMovieHandle != 0 && !mPauseVideo) {
            // Rewinds the buffer so the upload reads the frame from its first pixel.
            mRGBBuffer.position(0);
            int ret = MediaNative.media_read_frame(mMovieHandle, mRGBBuffer.array());
            // Only a return of 0 changes the texture; any other value leaves the previous frame in
            // place.
            if (ret == 0) {
                // Texture unit 3 is made active only before the first upload, while no texture
                // exists yet.
                if (mFilterSourceTexture2 == OpenGlUtils.NO_TEXTURE) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                }
                // The current id is passed in and the returned id replaces it, so later frames go
                // through the same field.
                mFilterSourceTexture2 = OpenGlUtils.loadTexture(mRGBBuffer, mWidth, mHeight, mFilterSourceTexture2);
            }
        }
    }

    public void setPauseOrResumeVideo(boolean paused) {
        // Only sets the flag; the decoder stays open and resumes from where reading stopped.
        mPauseVideo = paused;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMovieHandle != 0) {
            // Called directly rather than queued, and the handle is then zeroed so any later
            // replaceTexture does nothing.
            MediaNative.media_stop_decoder(mMovieHandle);
            mMovieHandle = 0;
        }
    }

    /**
     * Example with key (0.2,0.8,0.2), pixel (0.1,0.4,0.1) and shadowWeight 0.5. Green differs by
     * 0.4, which is past minc (about 0.235) but under maxc (about 0.47). Scaling by key.r/pixel.r
     * gives green 0.8 and blue 0.2, which match the key, so this darker shade is removed as well.
     */
    public static final String MOVIE_BG_BLEND_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            "precision lowp float;\n" +
            "uniform float shadowOfWight;\n" +
            "uniform vec4 colorToRemove;\n" +
            "float gap =  20.0/255.0;\n" +
            "float wight = 80.0/255.0;\n" +
            "float maingap = 15.0/255.0;\n" +
            "\n" +
            "float maincolor(vec3 rgb){\n" +
            "float mc = 0.0;\n" +
            "float rg = abs(rgb.r-rgb.g);\n" +
            "float rb = abs(rgb.r-rgb.b);\n" +
            "float gb = abs(rgb.g-rgb.b);\n" +
            "if(rg < gap && rb < gap*2.0 && gb < gap*2.0){\n" +
            "mc = 0.0;\n" +
            "}else if(rgb.r > rgb.g && rgb.r > rgb.b){\n" +
            "mc = 0.1;\n" +
            "}else if(rgb.g > rgb.r && rgb.g > rgb.b){\n" +
            "mc = 0.2;\n" +
            "}else{\n" +
            "mc = 0.3;\n " +
            "}\n" +
            "return mc;\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "\n" +
            "float alpha = 1.0;\n" +
            "if(colorToRemove.a > 0.0){\n" +
            "float wmain = maincolor(vec3(colorToRemove.rgb));\n" +
            "float cmain = maincolor(vec3(textureColor.rgb));\n" +
            "if(wmain == cmain){\n" +
            "float wr = abs(colorToRemove.r-textureColor.r);\n" +
            "float wg = abs(colorToRemove.g-textureColor.g);\n" +
            "float wb = abs(colorToRemove.b-textureColor.b);\n" +
            "\n" +
            "float minc = gap + shadowOfWight*wight;\n" +
            "float maxc = wight + shadowOfWight*wight;\n" +
            "if(wr < minc && wg < minc && wb < minc){\n" +
            "alpha = 0.0;\n" +
            "}else if(wr < maxc && wg < maxc && wb < maxc){\n" +
            "float cr = textureColor.r/colorToRemove.r;\n" +
            "float cg = textureColor.g / cr;\n" +
            "float cb = textureColor.b / cr;\n" +
            "if(textureColor.r < colorToRemove.r && abs(cg-colorToRemove.g) < gap && abs(cb-colorToRemove.b) < gap){\n" +
            "alpha = 0.0;\n" +
            "}\n" +
            "}\n" +
            "}\n" +
            "}\n" +
            "gl_FragColor = mix(textureColor2,textureColor,alpha);\n" +
            "}";

    public GPUImageBgMovieBlendFilter() {
        super(MOVIE_BG_BLEND_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Names must match the shader's uniforms; a missing name gives -1.
        shadowWeightUniform = GLES20.glGetUniformLocation(getProgram(), "shadowOfWight");
        colorRemoveUniform = GLES20.glGetUniformLocation(getProgram(), "colorToRemove");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends the weight and key that were stored before the program was linked.
        updateUniforms();
    }

    public void updateUniforms(){
        this.setFloat(shadowWeightUniform, shadowWeight);
        // Both values are sent on every call, so a single setter refreshes the full shader state.
        this.setFloatVec4(colorRemoveUniform, colorRemove);
    }

    /**
     * Not clamped: 0 gives minc 20/255 and maxc 80/255, and each unit above that adds 80/255 to
     * both.
     */
    public void setMixWeight(float mix){
        this.shadowWeight = mix;
        updateUniforms();
    }

    public void setColorRemove(float r, float g, float b){
        this.colorRemove[0] = r;
        this.colorRemove[1] = g;
        this.colorRemove[2] = b;
        // Element 3 set to 1 enables keying in the shader; the RGB values are compared with
        // texture samples in 0..1.
        this.colorRemove[3] = 1.0f;
        updateUniforms();
    }

    public void clearColorRemove(){
        this.colorRemove[0] = 0.0f;
        this.colorRemove[1] = 0.0f;
        this.colorRemove[2] = 0.0f;
        // With the flag at 0 the shader's alpha stays 1, so the video frame never shows through.
        this.colorRemove[3] = 0.0f;
        updateUniforms();
    }

    public float getMixWeight(){
        return shadowWeight;
    }
}
