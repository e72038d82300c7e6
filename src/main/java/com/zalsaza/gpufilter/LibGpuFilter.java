/*
 * Runs a named GPUImage filter on frames, using a GPUImageRenderer that draws into an offscreen
 * PixelBuffer. init must run first: it creates the filter tools, the filter, the renderer and the
 * buffers. filter_frame then filters one frame at a time, rebuilding the buffers when the size
 * changes. adjust tunes the current filter, and uninit frees the GL objects. The native context
 * calls sit apart from this flow. One ByteBuffer holds a frame's pixels before rendering and the
 * filtered pixels read back after it.
 */
package com.zalsaza.gpufilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zalsaza.common.CPUMemUtils;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

public class LibGpuFilter {

    /**
     * Loads the native libraries when the class loads. A CPU without NEON only adds a warning;
     * both branches load the same two libraries. A link failure is logged and swallowed, so the
     * class still loads and only a later native call will fail.
     */
    static
    {
        try
        {
            System.loadLibrary("yuv");
            if((CPUMemUtils.getCPUInfo().mCPUFeature & CPUMemUtils.CPU_FEATURE_NEON) > 0)
            {
                System.loadLibrary("ffmpeg-neon");
                System.loadLibrary("ycmedia");
            }
            else
            {
                MRLog.warn("MediaNative", "non neon cpu!");
                System.loadLibrary("ffmpeg-neon");
                System.loadLibrary("ycmedia");
            }

        }
        catch (UnsatisfiedLinkError e)
        {
            MRLog.error("MediaNative", "load so fail");
            e.printStackTrace();
        }
    }
    private static final String TAG = "LibGpuFilter";
    private Context m_context;
    private GPUImageRenderer renderer = null;
    private GPUImageFilterTools m_filterTools = null;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private PixelBuffer m_buffer = null;
    private GPUImageFilter mFilter;
    /**
     * Raised when init creates the renderer and lowered by each uninit.
     */
    private int ref = 0 ;
    private int mWidth = 0;
    private int mHeight = 0;
    private Bitmap mBitmap = null;
    private ByteBuffer m_outBuffer = null;
    private long mGpuInstance = 0;
    protected native void gpufilterctx();

    protected native void gpufilterrelease();
    public LibGpuFilter() {

        if (m_filterTools == null)
        {
            m_filterTools = new GPUImageFilterTools();
        }
        // The null context is what init passes to createFilterForName.
        m_context = null;
        mBitmap = null;
        m_outBuffer = null;
    }
    /**
     * Only creates the native context. m_filterTools stays null until init builds it.
     */
    public LibGpuFilter(Context aContext){
        gpufilterctx();
    }

    /**
     * mFilterAdjuster exists only after init, so calling this earlier throws a
     * NullPointerException.
     */
    public void adjust(int percentage) {
        mFilterAdjuster.adjust( percentage);
    }

    /**
     * The first call creates the renderer, and later calls only swap its filter. The pixel buffer,
     * bitmap and output buffer are rebuilt on every call, the old pixel buffer destroyed. Always
     * returns 1.
     */
    public int init(String filtername, int width , int height) {

        Log.d("filter_frame", "width:" + width + "height:" + height);
        if (m_filterTools == null)
        {
            m_filterTools = new GPUImageFilterTools();
        }
        mFilter = m_filterTools.createFilterForName(m_context, filtername);
        if(renderer == null) {
            synchronized(this) {
                renderer = new GPUImageRenderer(mFilter);
                ref++;
            }
        } else {
            renderer.setFilter(mFilter);
        }
        // The old pixel buffer is destroyed before a new one of the requested size replaces it.
        if (m_buffer != null) {
            m_buffer.destroy();
        }
        m_buffer = new PixelBuffer( width, height);
        m_buffer.setRenderer(renderer);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ARGB_8888 uses 4 bytes per pixel; for example, 640x480 gives 1,228,800 bytes.
        m_outBuffer = ByteBuffer.allocateDirect(width * height * 4);

        mWidth = width;
        mHeight = height;
        return 1;
    }

    /**
     * mFilter.destroy assumes init has run. Any exception is printed, and the remaining cleanup
     * inside the try is then skipped. Nulling the renderer makes the next init build a fresh one.
     */
    public void uninit() {
        synchronized(this) {
            ref--;
            try {
                mFilter.destroy();
                if (renderer != null) {
                    renderer.deleteImage();
                }
                if (m_buffer != null) {
                    m_buffer.destroy();
                }
                renderer = null;
                m_buffer = null;
                mBitmap = null;
                m_outBuffer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses the image to JPEG at quality 80 into the fixed file path shown, then asks the
     * media scanner to index it. An IOException is only printed.
     */
    private void saveImage(String folderName, String fileName, Bitmap image) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File("/sdcard/1.jpg");

        try {

            file.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 80, os);
            os.close();
            MediaScannerConnection.scanFile(m_context, new String[] {file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pixels in m_outBuffer are copied into mBitmap, which the renderer draws rotated 180
     * degrees. The rendered GL result is then read back into the same buffer, so after the call
     * m_outBuffer holds the filtered frame.
     */
    public void filter_frame(int s_width, int s_height) {
        // size changed: rebuild the pixel buffer and the bitmaps
        if(s_width != mWidth || mHeight != s_height) {
            if (renderer != null) {
                renderer.deleteImage();
            }
            if(m_buffer != null) {
                m_buffer.destroy();
            }
            m_buffer = new PixelBuffer(s_width, s_height);
            // The same renderer is attached to the new buffer, so the current filter is kept
            // across size changes.
            m_buffer.setRenderer(renderer);
            mBitmap = Bitmap.createBitmap(s_width, s_height, Bitmap.Config.ARGB_8888);
            mWidth = s_width;
            mHeight = s_height;
            m_outBuffer = ByteBuffer.allocateDirect(s_width * s_height * 4);

        }

        // Does nothing until init has created the renderer and buffers.
        if (mBitmap != null && m_buffer != null && renderer != null) {
            mBitmap.copyPixelsFromBuffer(m_outBuffer);
            renderer.setImageBitmapRotate180AndFlip(mBitmap, false);
            // copyPixelsFromBuffer advances the buffer's position; clear rewinds it so the
            // read-back fills the buffer from the start.
            m_outBuffer.clear();
            m_buffer.copyBufferFromGl(m_outBuffer);
        }
    }
    public void Release(){
        gpufilterrelease();
    }
}
