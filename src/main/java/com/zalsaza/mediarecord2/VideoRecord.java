/*
 * Shows the camera preview and records it, together with microphone audio, into a MediaRecord;
 * timestamps count from the record start minus any paused time. init opens the camera and applies
 * its parameters, and surfaceCreated later attaches the surface on the task thread. Once
 * startRecord calls prepareRecorder, camera frames flow through onPreviewFrame to NativeHandler on
 * a HandlerThread, which stamps them, writes them and returns the buffer to the camera. Audio
 * buffers come from an AudioRecordRaw thread and are written directly. The video writer, the audio
 * writer and releaseRecorder all lock on this instance, and recorder events return through
 * MyHandler to mrListener, which releases the recorder on stop or error.
 */
package com.zalsaza.mediarecord2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zalsaza.mediarecord.AudioRecordRaw;
import com.zalsaza.mediarecord.CameraHelper;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mediarecord.VideoRecordOnDraw;
import com.zalsaza.mediarecord.VideoRecordOnTouch;
import com.zalsaza.mrlog.MRLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * One instance owns the camera, the recorder, the audio capture and the task thread, and
 * releaseAll frees them together; it is its own surface callback and preview callback.
 */
public class VideoRecord extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback, IVideoRecord {

    private static final String TAG = "VideoRecord";

    /**
     * init opens the default back-facing camera for BACK_CAMERA and the default front-facing
     * camera for any other id.
     */
    @Deprecated
    public static final int BACK_CAMERA = 0;
    @Deprecated
    public static final int FRONT_CAMERA = 1;
    // touch
    @Deprecated
    public static final int FOCUS_EVENT = 0x90;
    @Deprecated
    public static final int ZOOM_EVENT = 0x91;
    @Deprecated
    public static final int ZOOM_IN = 0xa0;
    @Deprecated
    public static final int ZOOM_OUT = 0xa1;

    // image_flip directions
    private static final int FLIP_VERTICAL = 0;
    /**
     * Direction codes for image_flip; only FLIP_VER_AND_HOR is used, in NativeHandler.
     */
    private static final int FLIP_HORIZONTAL = 1;
    private static final int FLIP_VER_AND_HOR = 2;

    /**
     * Maps camera area coordinates, -1000..1000 on each axis, to view pixels; it is rebuilt from
     * scratch on every tap and then inverted into preview_to_camera_matrix.
     */
    private Matrix camera_to_preview_matrix = new Matrix();
    private Matrix preview_to_camera_matrix = new Matrix();
    /**
     * The value is applied in camera area units after mapping, so the focus rectangle is 2 * 50 =
     * 100 units square out of the 2000-unit range.
     */
    private int focus_size = 50; // 以触摸点为中心上下左右各focus_size个像素单位为焦点区域
    private SurfaceHolder mSurfaceHolder = null;

    private int cameraId = BACK_CAMERA;
    /**
     * Read on the task thread and written by init and uninit, hence volatile; it is null whenever
     * no camera is open.
     */
    private volatile Camera camera = null;
    /**
     * Filled by Camera.getCameraInfo in init and again in calculateCameraToPreviewMatrix; it
     * supplies the facing and sensor orientation.
     */
    private Camera.CameraInfo camera_info = new Camera.CameraInfo();
    /**
     * When the media server dies, the camera is reopened and the preview restarted. Every error,
     * restarted or not, is then passed to the user listener with id 100.
     */
    private Camera.ErrorCallback camera_cb = new Camera.ErrorCallback() {

        @Override
        public void onError(int error, Camera failedCamera) {
            MRLog.error(this, "error: " + error);
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                try {
                    uninit();
                    init();
                    // init opens the camera and sets its parameters but does not attach a surface,
                    // so the holder is set and the preview started here.
                    camera.setPreviewDisplay(getHolder());
                    camera.startPreview();
                    // A freshly opened camera has no callback buffers, so without this an ongoing
                    // recording would get no more video frames.
                    if (isRecording) {
                        setPreviewCallbackBuffer();
                    }
                    MRLog.debug(this, "camera restart OK");
                } catch (IOException e) {
                    MRLog.error(this, "restart camera io exception: " + e.getMessage());
                } catch (VideoRecordException e) {
                    MRLog.error(this, "restart camera exception: " + e.getMessage());
                }
            }
            if (onInfoErrorListener != null) {
                onInfoErrorListener.onInfoError(100, null);
            }
        }
    };

    /**
     * Created in prepareRecorder and cleared only in releaseRecorder. A non-null value while
     * isRecording is false means an asynchronous stop has not yet delivered its end event.
     */
    private MediaRecord mMediaRecorder = null;
    /**
     * Read by the audio thread and the task thread for each buffer; clearing it stops both from
     * writing.
     */
    private volatile boolean isRecording = false;
    /**
     * isPaused, paused_time and last_paused_time work together. Every pts subtracts paused_time,
     * so a pause leaves no gap: a start at 0, a pause at 3000 ms and a resume at 5000 ms give
     * paused_time 2000, so a frame at 6000 ms gets pts 4000.
     */
    private boolean isPaused = false;
    //record的拼接时间
    private long paused_time = 0;
    //record的暂停时间
    private long last_paused_time = 0;
    //record的开始录制时间
    private long record_start_time;
    //record的最小录制时间限制
    private long minimum_record_time = 500;

    /**
     * Message codes for mTaskHandler: one preview frame to write, or the surface to attach and the
     * preview to start.
     */
    private static final int HANDLE_RECORD_DATA = 0;
    private static final int HANDLE_PREVIEW = 1;

    private boolean mTouchFocus = true; // 触碰聚焦开关
    private boolean mEnableZoom = true;// 变焦开关
    private boolean mZoomStatus = false; // 变焦状态
    private String mOutputFile = null;
    private boolean mEnableAudio = true;
    private boolean mEnableVideo = true;
    /**
     * Rules in init for choosing the preview size, in priority order: mIsFullScreenPreview, then
     * mUseMaxPreviewSize, then mEnableAutoPreviewSize (aims at the output size), then
     * mMaxRatioPreviewSize, and otherwise the expected width and height.
     */
    private boolean mEnableAutoPreviewSize = true;// default is auto preview size
    private boolean mMaxRatioPreviewSize = false;
    //set preview size manually,this is not effective if mUseMaxPreviewSize is true
    private int mExpectedPreviewWidth = 1080;
    /**
     * Also ignored while mEnableAutoPreviewSize is on; setPreviewSize turns off both that flag and
     * mUseMaxPreviewSize before using these.
     */
    private int mExpectedPreviewHeight = 1440;
    private boolean mIsFullScreenPreview = false;//default is false
    private boolean mUseMaxPreviewSize = false;// default is false
    /**
     * init applies this mode only if the camera lists it as supported; changeFocusMode replaces
     * it.
     */
    private String mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
    /**
     * Comes from the "metadata_hashmap" extra and may be null; prepareRecorder writes it into the
     * recorder as parallel key and value arrays.
     */
    private HashMap<String, String> mMetadataMap = null;
    // 最终output的高宽，用来计算ratio
    private int mPreviewHeight = 0;
    /**
     * Preview size as shown on screen. init swaps the camera's width and height when the display
     * orientation is 90 or 270, so a 1280x720 camera preview in portrait gives mPreviewWidth 720
     * and mPreviewHeight 1280. onMeasure uses their ratio.
     */
    private int mPreviewWidth = 0;
    /**
     * Size of the encoded video, taken from extras or setRecordVideo. It is passed to the recorder
     * and is also the target for the automatic preview size.
     */
    private int mOutputWidth = 480;
    private int mOutputHeight = 640;
    // video
    private int mVideoBitrate = 600000; // default 600k
    /**
     * Passed unchanged to the recorder in prepareRecorder; they can be set only through the
     * extras.
     */
    private int mVideoCrf = 18;
    private int mVideoGopSize = 1;//default gop_size is 1
    private int mVideoFrameRate = 30; // default 30fps
    /**
     * Overwritten by every init: middle crop for the back camera above API 10, otherwise up-left.
     * useMiddlePart forces the middle crop only until the next init.
     */
    private int mVideoCropType = MediaNative.VIDEO_CROP_TYPE_UP_LEFT;
    // audio
    private int mAudioBitrate = 64000;// default 64k
    private int mAudioChannels = 1;// default mono channel
    private int mAudioSampleRate = 44100; // default 44.1khz
    /**
     * Bounds used to clamp the frame rate in setRecordVideo.
     */
    @Deprecated
    public static final int MAX_FRAME_RATE = 30;
    @Deprecated
    public static final int MIN_FRAME_RATE = 1;

    /**
     * Longest gap in ms between the first up and the second down that still counts as a double
     * tap.
     */
    private final int DOUBLE_TAP_TIMEOUT = 200;
    /**
     * Both hold copies made with MotionEvent.obtain and are recycled when replaced, because the
     * framework reuses the event it passes in.
     */
    private MotionEvent mCurrentDownEvent; // first down
    private MotionEvent mPreviousUpEvent; // first up
    private int mUserCustomRotation = -1; //用户自定义 -1=使用默认（mSurfaceRotation） 0= 不旋转 90 = 旋转90度 180 = 旋转180度 270 = 旋转270度

    private MediaRecordOnInfoError onInfoErrorListener = null;
    /**
     * Receives recorder events from MyHandler. Ids 2 and 3 release the recorder, which lets
     * startRecord run again after an asynchronous stop. Every id, including the statistics id 6,
     * is then passed to the user listener.
     */
    private MediaRecordOnInfoError mrListener = new MediaRecordOnInfoError() {
        @Override
        public void onInfoError(int id, String in_msg) {
            switch (id) {
                case 2:
                    releaseRecorder();
                    MRLog.debug(this, "MR_MSG_STOPPED send");
                    break;
                case 3:
                    releaseRecorder();
                    MRLog.debug(this, "MR_MSG_STOP_ERROR send");
                    break;
            }
            if (onInfoErrorListener != null) {
                onInfoErrorListener.onInfoError(id, in_msg);
            }
        }
    };
    private VideoRecordOnTouch onVideoRecordTouchListener = null;
    private VideoRecordOnDraw onVideoRecordDrawListener = null;
    private VideoRecordOnData onVideoRecordOnDataListener = null;

    /**
     * Created by init_audio and set to null by uninit_audio; while it is null, prepareRecorder
     * leaves the source audio fields unset.
     */
    private AudioRecordRaw mAudio = null;
    /**
     * Gets every captured buffer, whether or not a recording is running.
     */
    private AudioRecordRaw.AudioRecordRawOnData mAudioDataListener = null;

    //要重用packet，不要每次 new
    private AudioPacket mAudioPacket = new AudioPacket();
    /**
     * The single packet is overwritten for each buffer, so it is valid only during one write.
     * Audio and video keep separate packets because they are filled on different threads.
     */
    private AudioPacket get_audio_packet() {
        return mAudioPacket;
    }
    private VideoPacket mVideoPacket = new VideoPacket();
    private VideoPacket get_video_packet() {
        return mVideoPacket;
    }

    //Task线程用于执行一些可阻塞doing，比如传输数据到C++层，提高UI线程的执行效率
    private HandlerThread mTaskThread = null;
    /**
     * Created in the constructor after the camera and audio are started, and set to null by
     * releaseAll; onPreviewFrame and surfaceCreated check it before posting.
     */
    private Handler mTaskHandler = null;

    /**
     * Set by the orientation listener and used as surface_rotation unless mUserCustomRotation has
     * been set.
     */
    private int mSurfaceRotation = 0;//0 = 不旋转 90 = 旋转90度 180 = 旋转180度 270 = 旋转270度 正竖屏排列
    private OrientationEventListener mOrientationEventListener = null;

    /**
     * Reads the optional extras, opens the camera, starts audio capture and then the task thread.
     * If init throws, the constructor fails before audio or the task thread exist. No surface is
     * attached here; surfaceCreated posts HANDLE_PREVIEW for that.
     */
    public VideoRecord(Context context, Bundle extras)
            throws VideoRecordException {
        super(context);
        MRLog.debug(this, "new VideoRecord");
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Needed for camera preview on old Android versions; newer versions ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Snaps the device angle into 90-degree sectors centred on each rotation: 50 gives 90 and
        // 320 gives 0. ORIENTATION_UNKNOWN (-1) matches no branch, so the last value is kept.
        mOrientationEventListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation >= 0 && rotation < 45 || rotation >= 315) {
                    mSurfaceRotation = 0;
                } else if (rotation >= 45 && rotation < 135) {
                    mSurfaceRotation = 90;
                } else if (rotation >= 135 && rotation < 225) {
                    mSurfaceRotation = 180;
                } else if (rotation >= 225 && rotation < 315) {
                    mSurfaceRotation = 270;
                }
                Log.i("mSurfaceRotation","mSurfaceRotation:"+mSurfaceRotation);
            }
        };

        // Each key falls back to the current default, and an unknown camera id becomes
        // BACK_CAMERA. A focus_mode of 1 selects continuous video focus and any other number
        // selects auto focus.
        if (extras != null) {
            MRLog.debug(this, "have savedInstanceState");
            cameraId = extras.getInt("cameraId", BACK_CAMERA);
            MRLog.debug(this, "found cameraId: " + cameraId);
            if (cameraId != FRONT_CAMERA && cameraId != BACK_CAMERA) {
                MRLog.warn(this, "cameraId not valid for "
                        + Camera.getNumberOfCameras() + " cameras!");
                MRLog.warn(this, "use CameraInfo.CAMERA_FACING_BACK instead");
                cameraId = BACK_CAMERA;
            }
            mVideoBitrate = extras.getInt("video_bitrate", mVideoBitrate);
            mVideoCrf = extras.getInt("video_crf", mVideoCrf);
            mVideoGopSize = extras.getInt("video_gop_size", mVideoGopSize);
            mVideoFrameRate = extras.getInt("frame_rate", mVideoFrameRate);
            mOutputHeight = extras.getInt("video_height", mOutputHeight);
            mOutputWidth = extras.getInt("video_width", mOutputWidth);
            int focusMode = extras.getInt("focus_mode", 1);
            mFocusMode = (focusMode == 1 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_AUTO);
            mExpectedPreviewWidth = extras.getInt("video_preview_width", mExpectedPreviewWidth);
            mExpectedPreviewHeight = extras.getInt("video_preview_height", mExpectedPreviewHeight);
            mIsFullScreenPreview = extras.getBoolean("is_full_screen_preview", mIsFullScreenPreview);
            mEnableAutoPreviewSize = extras.getBoolean("auto_preview_size", mEnableAutoPreviewSize);
            mUseMaxPreviewSize = extras.getBoolean("use_max_preview_size", mUseMaxPreviewSize);
            mMaxRatioPreviewSize = extras.getBoolean("use_max_ratio_preview_size", mMaxRatioPreviewSize);
            mMetadataMap = (HashMap<String, String>) extras.getSerializable("metadata_hashmap");
        }

        // A down counts as a double tap when it comes close to the previous up in both time and
        // place, and it toggles the zoom. Every up requests a tap focus, so a double tap also
        // focuses twice.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if ((mPreviousUpEvent != null) && (mCurrentDownEvent != null) && isConsideredDoubleTap(mCurrentDownEvent, mPreviousUpEvent, event)) {

                        touchZoom(event.getX(), event.getY());
                    }

                    // The previous copy goes back to the event pool before it is replaced.
                    if (mCurrentDownEvent != null) {
                        mCurrentDownEvent.recycle();
                    }

                    mCurrentDownEvent = MotionEvent.obtain(event);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mPreviousUpEvent != null) {
                        mPreviousUpEvent.recycle();
                    }

                    mPreviousUpEvent = MotionEvent.obtain(event);

                    touchFocus(event);
                }

                // Returning true consumes the gesture, so its later up events reach this listener.
                return true;
            }
        });
        init();
        // Enabled once the camera is open, so a failed open leaves it off.
        mOrientationEventListener.enable();
        init_audio();
        mTaskThread = new HandlerThread("VideoRecordTaskThread");
        mTaskThread.start();
        mTaskHandler = new NativeHandler(mTaskThread.getLooper());
    }

    @Override
    public Camera.Parameters getCameraParameters() {
        // Camera.getParameters returns a separate object; changes to it take effect only after
        // setCameraParameters.
        return (camera != null) ? camera.getParameters() : null;
    }

    @Override
    public void setCameraParameters(Camera.Parameters in_param) {
        // Failures from setParameters are logged and swallowed, so callers cannot tell whether the
        // change was applied.
        if (camera == null) {
            MRLog.debug(this, "camera not opened!");
        } else {
            try {
                camera.setParameters(in_param);
                Camera.Size s = camera.getParameters().getPreviewSize();
                MRLog.debug(this, "output:setCameraParameters:width:" + s.width + "*"
                        + "height:" + s.height);
            } catch (Exception e) {
                MRLog.error(this, "failed to set parameters: " + e.getMessage());
            }
        }
    }

    public static boolean isCameraSupported(int cameraId) {
        return CameraHelper.isCameraSupported(cameraId);
    }

    @Override
    public int getCurCamera() {
        return cameraId;
    }

    @Override
    public void switchCamera(int newCameraId) throws VideoRecordException {
        // The current camera must be released before the other one can be opened. If init or the
        // preview fails after uninit, the view is left with no camera, and cameraId already holds
        // the new id.
        MRLog.debug(this, "curCameraId: " + cameraId + "newCameraId: " + newCameraId);
        if (cameraId == newCameraId) {
            return;
        }
        if (!isCameraSupported(newCameraId)) {
            throw new VideoRecordException("unsupport camera id: " + newCameraId);
        }
        try {
            uninit();
            cameraId = newCameraId;
            init();
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (VideoRecordException e) {
            throw e;
        } catch (IOException e) {
            throw new VideoRecordException("camera preview fail");
        }
    }

    @Override
    public void enableTorch(boolean enable) {
        if (camera != null) {
            MRLog.debug(this, "enable: " + enable);
            // The change goes through setCameraParameters, so a device without a torch only logs
            // the failure.
            Camera.Parameters param = camera.getParameters();
            param.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            setCameraParameters(param);
        }
    }

    @Override
    public void enableTouchFocus(boolean enable) {
        mTouchFocus = enable;
    }

    @Override
    public void enableZoom(boolean enable) {
        mEnableZoom = enable;
    }

    @Override
    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    @Override
    public void setRecordOutputFile(String file_name) {
        mOutputFile = file_name;
    }

    @Override
    public String getRecordOutputFile() {
        return mOutputFile;
    }

    @Override
    public void setOnInfoErrorListener(MediaRecordOnInfoError info_error) {
        onInfoErrorListener = info_error;
    }

    @Override
    public void setOnVideoRecordTouchListener(VideoRecordOnTouch touch) {
        onVideoRecordTouchListener = touch;
    }

    @Override
    public void setVideoRecordOnDrawListener(VideoRecordOnDraw draw) {
        onVideoRecordDrawListener = draw;
    }

    @Override
    public void setVideoRecordOnDataListener(VideoRecordOnData on_data) {
        onVideoRecordOnDataListener = on_data;
    }

    @Override
    public void setRecordVideo(int video_bitrate, int output_width, int output_height, int frame_rate) throws VideoRecordException {
        //视频参数发生变化，才需要重新初始化
        if (mOutputWidth != output_width || mOutputHeight != output_height) {
            mOutputWidth = output_width;
            mOutputHeight = output_height;
            uninit();
            init();
        }
        mVideoBitrate = video_bitrate;
        if (frame_rate > MAX_FRAME_RATE) {
            mVideoFrameRate = MAX_FRAME_RATE;
        } else if (frame_rate <= 0) {
            mVideoFrameRate = MIN_FRAME_RATE;
        } else {
            mVideoFrameRate = frame_rate;
        }
    }

    @Override
    public void setRecordAudio(boolean enable, int audio_bitrate, int channels, int sample_rate) {
        // prepareRecorder reads the bitrate, channels and sample rate, so they apply to the next
        // recording; the enable flag is checked for each buffer.
        mEnableAudio = enable;
        mAudioBitrate = audio_bitrate;
        mAudioSampleRate = sample_rate;
        mAudioChannels = channels;
    }

    @Override
    public void startRecord() throws VideoRecordException {
        // Starting twice is ignored. Starting while the recorder from an asynchronous stop still
        // exists throws, as the existing comment explains.
        if (isRecording) {
            MRLog.warn(this, "record has been started!");
            return;
        }
        MRLog.debug(this, "start call");
        // An asynchronous stop still finishing keeps its recorder until its end event, which
        // would release a new recorder as well.
        if (mMediaRecorder != null) {
            throw new VideoRecordException("previous record is still stopping");
        }
        isPaused = false;
        prepareRecorder();
        // On failure the recorder is released so a later startRecord is not refused; only -3 is
        // kept as the exception code, and every other negative result becomes 0.
        int ret = mMediaRecorder.start();
        if (ret < 0) {
            releaseRecorder();
            int errorCode = (ret == -3) ? -3 : 0;
            throw new VideoRecordException(errorCode, "mediarecorder start fail, ret: "
                    + ret);
        }
        // The start time is taken after the recorder has started, and both audio and video pts are
        // measured from it. Both are set before the flag lets data through.
        record_start_time = System.currentTimeMillis();
        paused_time = 0;
        isRecording = true;
    }

    @Override
    public boolean stopRecord() throws VideoRecordException {
        return stopRecord(false, false);
    }

    @Override
    public boolean stopRecord(boolean sync, boolean force)
            throws VideoRecordException {
        if (!isRecording) {
            MRLog.debug(this, "record has been stopped!");
            return false;
        }
        boolean result = false;
        MRLog.debug(this, "stop call, sync:" + sync + " force:" + force);
        if (mMediaRecorder == null || !isRecording) {
            return result;
        }
        if (System.currentTimeMillis()-record_start_time<minimum_record_time){
            MRLog.warn(this,"presses to stop too quickly, ignore!");
            return false;
        }
        // Cleared before stopping, so the audio and task threads stop writing while the recorder
        // finishes.
        isRecording = false;
        if (sync) {
            int ret = mMediaRecorder.stop2(force ? 1 : 0);
            releaseRecorder();
            if (ret < 0) {
                MRLog.error(this, "MediaRecorder sync stop error, ret: " + ret);
                throw new VideoRecordException("MediaRecorder sync stop error, ret: "
                        + ret);
            }
            result = true;
        } else {
            int ret = mMediaRecorder.stop(force ? 1 : 0);
            if (ret >= 0) {
                result = true;
            } else {
                // No end event comes for a refused stop.
                releaseRecorder();
            }
        }
        return result;
    }

    @Override
    public boolean getRecordState() {
        return isRecording;
    }

    @Override
    public void enableVideoWhileRecording(boolean enable) throws VideoRecordException {
        MRLog.debug(this, "video, enable: " + enable);
        if (enable) {
            try {
                uninit();
                init();
                camera.setPreviewDisplay(getHolder());
                camera.startPreview();
                mEnableVideo = true;
                if (isRecording) {
                    setPreviewCallbackBuffer();
                }
            } catch (VideoRecordException e) {
                throw e;
            } catch (IOException e) {
                throw new VideoRecordException("fail to start preview: " + e.getMessage());
            }
        } else {
            mEnableVideo = false;
            uninit();
        }
    }

    @Override
    public void enableAudioWhileRecording(boolean enable) {
        MRLog.debug(this, "audio, enable: " + enable);
        if (enable) {
            uninit_audio();
            init_audio();
            mEnableAudio = true;
        } else {
            mEnableAudio = false;
            uninit_audio();
        }
    }

    @Override
    public void setRecordingPaused(boolean paused) {
        MRLog.debug(this, "call, paused: " + paused);
        if (paused == isPaused) {
            return;
        }
        if (paused) {
            last_paused_time = System.currentTimeMillis();
            isPaused = true;
        } else {
            paused_time += (System.currentTimeMillis() - last_paused_time);
            isPaused = false;
        }
    }

    @Override
    public boolean getPausedStatus() {
        return isPaused;
    }

    // start camera preview, retried up to 3 times
    public void startPreview() throws VideoRecordException {
        // Does nothing while video is disabled, because no camera is kept then.
        if (!mEnableVideo) {
            return;
        }
        // Three attempts. Only the last failure is thrown: "fail0" for an IOException and "fail1"
        // for a RuntimeException.
        if (camera != null) {
            for (int i = 0; i < 3; i++) {
                try {
                    camera.setPreviewDisplay(getHolder());
                    camera.startPreview();
                    return;
                } catch (IOException e) {
                    MRLog.error(this, "start preview io exception: " + e.getMessage());
                    if (i >= 2) {
                        throw new VideoRecordException("start preview fail0");
                    }
                } catch (RuntimeException e) {
                    MRLog.error(this, "start preview runtime exception: " + e.getMessage());
                    if (i >= 2) {
                        throw new VideoRecordException("start preview fail1");
                    }
                }
            }
        }
    }

    // stop camera preview
    public void stopPreview() throws Exception {
        if (!mEnableVideo) {
            return;
        }

        if (camera != null) {
            // The buffered callback is cleared first so no frame arrives while the preview stops.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        }
    }

    // one time call, release all!
    @Override
    public void releaseAll() {
        // Releases the orientation listener, the recorder, the camera, the audio, queued recorder
        // events and the task thread, in that order. Each step checks for null, so a repeated call
        // finds nothing more to release.
        MRLog.debug(this, "releaseAll call");
        if (mOrientationEventListener != null){
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
        releaseRecorder();
        uninit();
        uninit_audio();
        // Dropping queued recorder events keeps mrListener from reporting to the user after
        // release.
        myHandler.removeCallbacksAndMessages(null);
        if (mTaskThread != null) {
            // Queued frames are discarded without being processed; quit ends the looper without
            // running them.
            mTaskHandler.removeCallbacksAndMessages(null);
            mTaskThread.quit();
            mTaskThread = null;
            mTaskHandler = null;
        }
    }

    @Override
    public void setAudioRawDataListener(AudioRecordRaw.AudioRecordRawOnData listener) {
        mAudioDataListener = listener;
    }

    @Override
    public double GetOutputVideoAspectRatio() {
        // Width over height as a double, so the default 480x640 gives 0.75.
        return 1.0 * mOutputWidth / mOutputHeight;
    }

    @Override
    public boolean isUseMiddlePart() {
        return mVideoCropType == MediaNative.VIDEO_CROP_TYPE_MIDDLE;
    }

    @Override
    public void useMiddlePart() {
        mVideoCropType = MediaNative.VIDEO_CROP_TYPE_MIDDLE;
    }

    // private functions
    private void prepareRecorder() throws VideoRecordException {
        // The recorder sends its events through myHandler. A generated output path is stored in
        // mOutputFile, so later recordings reuse it until setRecordOutputFile changes it.
        mMediaRecorder = new MediaRecord(myHandler);
        MediaNative.Parameters params = mMediaRecorder.getParameters();
        if (mOutputFile == null) {
            mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO)
                    .toString();
        }
        params.filename = mOutputFile;
        // The front camera gets -90 and the back camera 90.
        params.video_rotate_angle = (getCurCamera() == FRONT_CAMERA) ? -90 : 90;
        params.video_frame_rate = mVideoFrameRate;
        params.video_bitrate = mVideoBitrate;
        params.video_crf = mVideoCrf;
        params.video_gop_size = mVideoGopSize;
        // The recorder needs the camera's own frame size, so the swap init made for 90 or 270 is
        // undone here: a 1280x720 camera preview in portrait gives src_video_width 1280 and
        // src_video_height 720.
        if ((display_orientation != 0) && (display_orientation != 180)) {
            params.src_video_height = mPreviewWidth;
            params.src_video_width = mPreviewHeight;
        } else {
            params.src_video_height = mPreviewHeight;
            params.src_video_width = mPreviewWidth;
        }
        params.video_height = mOutputHeight;
        params.video_width = mOutputWidth;
        params.video_crop_type = mVideoCropType;
        params.audio_format = AudioRecord.AUDIO_FORMAT_AAC;
        params.audio_bitrate = mAudioBitrate;
        params.audio_channels = mAudioChannels;
        params.audio_sample_rate = mAudioSampleRate;
        // Source audio comes from the running capture; with audio capture stopped these fields
        // keep their defaults.
        if (mAudio != null) {
            params.src_audio_channels = mAudio.getChannels();
            params.src_audio_sample_rate = mAudio.getSampleRate();
        }
        // A rotation set by the user wins; otherwise the last sensed device orientation is used.
        if (-1 != mUserCustomRotation) {
            params.surface_rotation = mUserCustomRotation;
        } else {
            params.surface_rotation = mSurfaceRotation;
        }

        // Keys and values share an index; their order follows HashMap iteration.
        if (mMetadataMap != null && mMetadataMap.size() > 0) {
            int metadataSize = mMetadataMap.size();
            String[] metadata_keys = new String[metadataSize];
            String[] metadata_values = new String[metadataSize];
            int metaIndex = 0;
            for (Map.Entry<String, String> entry : mMetadataMap.entrySet()) {
                metadata_keys[metaIndex] = entry.getKey();
                metadata_values[metaIndex] = entry.getValue();
                MRLog.debug(this, "metadata_keys:" + metadata_keys[metaIndex] + " metadata_values:" + metadata_values[metaIndex]);
                metaIndex++;
            }
            params.metadata_keys = metadata_keys;
            params.metadata_values = metadata_values;
        }
        mMediaRecorder.setParameters(params);
        // Buffers are added only here and when the camera restarts during a recording, so preview
        // frames reach onPreviewFrame only once a recording is prepared.
        setPreviewCallbackBuffer();
    }

    private void setPreviewCallbackBuffer() throws VideoRecordException {
        // Three buffers let the camera fill one while others wait in the task queue. The size is
        // width * height * bitsPerPixel / 8; NV21 has 12 bits per pixel, so 1280x720 needs 1382400
        // bytes.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            if (size != null) {
                PixelFormat pf = new PixelFormat();
                PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), pf);
                int buffSize = size.width * size.height * pf.bitsPerPixel / 8;
                try {
                    camera.addCallbackBuffer(new byte[buffSize]);
                    camera.addCallbackBuffer(new byte[buffSize]);
                    camera.addCallbackBuffer(new byte[buffSize]);
                    camera.setPreviewCallbackWithBuffer(this);
                } catch (OutOfMemoryError e) {
                    MRLog.error(this, "addCallbackBuffer fail: " + e.getMessage());
                    throw new VideoRecordException(
                            "addCallbackBuffer fail, out of memory");
                }
                MRLog.debug(this, "setPreviewCallbackWithBuffer..." + "width:"
                        + size.width + " height:" + size.height + "bits: "
                        + pf.bitsPerPixel);
            } else {
                // With no preview size the buffers cannot be sized, so the plain callback is used
                // and the camera allocates each frame.
                camera.setPreviewCallback(this);
            }
        }
    }

    /**
     * Called from mrListener, from a failed start, from a sync or refused async stop, and from
     * releaseAll.
     */
    private synchronized void releaseRecorder() {
        // Synchronized with the audio and task threads, which feed the recorder under this lock.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }
    /**
     * Set by setCameraDisplayOrientation and read by init, prepareRecorder and the focus matrix;
     * it is one of 0, 90, 180 or 270.
     */
    private int display_orientation;

    /**
     * The back camera uses (sensor - display + 360) % 360, so a sensor at 90 with display rotation
     * 0 gives 90. The front camera is mirrored: a sensor at 270 with rotation 0 gives (360 - 270)
     * % 360 = 90. The context must be an Activity because of the cast.
     */
    private void setCameraDisplayOrientation() {
        if (camera == null)
            return;
        int degrees = 0;
        int rotation = ((Activity) getContext()).getWindowManager()
                .getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camera_info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (camera_info.orientation - degrees + 360) % 360;
        }
        Log.i("setDisplayOrientation", "orientation:" + camera_info.orientation+" rotation:"+rotation+" result:"+result);
        camera.setDisplayOrientation(result);
        display_orientation = result;
    }

    private void calculateCameraToPreviewMatrix() {
        // Mirrors for the front camera, rotates by the display orientation, scales the 2000-unit
        // range to the view size and moves the origin to the centre. On a 1080x1920 view with the
        // back camera at 0 degrees, camera point (0, 0) maps to (540, 960).
        camera_to_preview_matrix.reset();

        boolean mirror = false;
        Camera.getCameraInfo(cameraId, camera_info);
        if (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mirror = true;
        }
        camera_to_preview_matrix.setScale(mirror ? -1 : 1, 1);
        // android定义transform matrix的顺序为反序，即：ABC = CBA
        camera_to_preview_matrix.postRotate(display_orientation);
        camera_to_preview_matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        camera_to_preview_matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
    }

    private void calculatePreviewToCameraMatrix() {
        // invert fails only for a degenerate matrix, such as a view width or height of 0 before
        // layout.
        calculateCameraToPreviewMatrix();
        if (!camera_to_preview_matrix.invert(preview_to_camera_matrix)) {
            MRLog.error(this, "calculatePreviewToCameraMatrix failed to invert matrix!?");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private ArrayList<Camera.Area> getAreas(float x, float y) {
        // The tap is mapped into camera space, and a square of 2 * focus_size is built around it.
        // A square that crosses -1000..1000 is moved back inside at its full size: focus_x 980
        // gives right 1030, which becomes right 1000 and left 900. The weight 1000 is the highest
        // the API allows.
        float[] coords = new float[]{x, y};
        calculatePreviewToCameraMatrix();
        preview_to_camera_matrix.mapPoints(coords);
        float focus_x = coords[0];
        float focus_y = coords[1];
        MRLog.debug(this, "screen x, y: " + x + ", " + y);
        MRLog.debug(this, "focus x, y: " + focus_x + ", " + focus_y);
        Rect rect = new Rect();
        rect.left = (int) focus_x - focus_size;
        rect.right = (int) focus_x + focus_size;
        rect.top = (int) focus_y - focus_size;
        rect.bottom = (int) focus_y + focus_size;
        if (rect.left < -1000) {
            rect.left = -1000;
            rect.right = rect.left + 2 * focus_size;
        } else if (rect.right > 1000) {
            rect.right = 1000;
            rect.left = rect.right - 2 * focus_size;
        }
        if (rect.top < -1000) {
            rect.top = -1000;
            rect.bottom = rect.top + 2 * focus_size;
        } else if (rect.bottom > 1000) {
            rect.bottom = 1000;
            rect.top = rect.bottom - 2 * focus_size;
        }
        ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
        areas.add(new Camera.Area(rect, 1000));
        return areas;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void touchFocus(MotionEvent event) {
        // Focus areas are set only in continuous, macro or auto mode and only if the camera
        // supports them; otherwise only a metering area is set, when supported. tryAutoFocus then
        // starts a focus only in auto or macro mode.
        float x = event.getX();
        float y = event.getY();

        if (camera == null || !mTouchFocus) {
            MRLog.debug(this, "touch focus is not ready");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MRLog.debug(this, "touch focus is not support");
            return;
        }

        Boolean need_setback_focus_mode = false;
        Camera.Parameters parameters = null;
        String focus_mode;
        try {
            // Any running autofocus is cancelled before the parameters are changed.
            camera.cancelAutoFocus();
            parameters = camera.getParameters();
            focus_mode = parameters.getFocusMode();
            if (parameters.getMaxNumFocusAreas() != 0 && focus_mode != null
                    && (focus_mode
                    .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    || focus_mode
                    .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                    || focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO) || focus_mode
                    .equals(Camera.Parameters.FOCUS_MODE_AUTO))) {
                MRLog.debug(this, "set focus area");
                ArrayList<Camera.Area> areas = getAreas(x, y);
                parameters.setFocusAreas(areas);
                if (parameters.getMaxNumMeteringAreas() == 0) {
                    MRLog.warn(this, "metering areas not supported");
                } else {
                    MRLog.debug(this, "set metering area");
                    parameters.setMeteringAreas(areas);
                }
                // On some device models matched by Build.MODEL, continuous video focus is switched
                // to macro for this tap and set back afterwards.
                if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                        .equals(focus_mode)
                        && (Build.MODEL.contains("MI 4W")
                        || Build.MODEL.contains("SCH-I959")
                        || Build.MODEL.contains("SM-G9006V")
                        || Build.MODEL.contains("GT-I9300") || Build.MODEL
                        .contains("Nexus 5"))) {
                    // 这些机型临时切换到FOCUS_MODE_MACRO对焦，之后再恢复原对焦模式
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    need_setback_focus_mode = true;
                }
                setCameraParameters(parameters);
            } else if (parameters.getMaxNumMeteringAreas() != 0) {
                MRLog.debug(this, "set metering area");
                ArrayList<Camera.Area> areas = getAreas(x, y);
                parameters.setMeteringAreas(areas);
                setCameraParameters(parameters);
            }
        } catch (RuntimeException e) {
            MRLog.error(this, "failed to focus");
            return;
        }
        // Reached only if the parameters were applied without an exception; the listener then gets
        // FOCUS_EVENT with the tap position.
        tryAutoFocus();
        if (onVideoRecordTouchListener != null) {
            onVideoRecordTouchListener.onMyTouch(FOCUS_EVENT,
                    (int) x, (int) y, 0);
        }
        // focus_mode still holds the mode read before the switch to macro, so this puts it back
        // after cancelling the focus just started.
        if (need_setback_focus_mode) {
            camera.cancelAutoFocus();
            parameters.setFocusMode(focus_mode);
            setCameraParameters(parameters);
        }
    }

    private void touchZoom(float x, float y) {
        // Switches between maximum zoom and none: the first double tap zooms to getMaxZoom and
        // reports ZOOM_IN. The flag changes whenever no exception was thrown, including when zoom
        // is unsupported, and the reported direction follows the flag.
        if (camera == null || !mEnableZoom) {
            MRLog.debug(this, "zoom is not ready");
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.isZoomSupported()) {
                MRLog.debug(this, "set zoom");
                if (!mZoomStatus) {
                    parameters.setZoom(parameters.getMaxZoom());
                } else {
                    parameters.setZoom(0);
                }
                setCameraParameters(parameters);
            }
        } catch (RuntimeException e) {
            MRLog.error(this, "failed to set zoom");
            return;
        }
        mZoomStatus = !mZoomStatus;
        if (onVideoRecordTouchListener != null) {
            onVideoRecordTouchListener.onMyTouch(ZOOM_EVENT,
                    (int) x, (int) y, mZoomStatus ? ZOOM_IN
                            : ZOOM_OUT);
        }
    }

    private void tryAutoFocus() {
        // Continuous modes focus by themselves, so autoFocus is called only in auto or macro mode.
        // If autoFocus throws, the callback is called with failure so the listener still gets
        // FOCUS_EVENT_DONE.
        Camera.Parameters parameters = camera.getParameters();
        String focus_mode = parameters.getFocusMode();
        MRLog.debug(this, "focus mode: " + focus_mode);
        if (focus_mode == null
                || (!focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) && !focus_mode
                .equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
            return;
        }
        Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                MRLog.debug(this, "autofocus complete: " + success);
                if (onVideoRecordTouchListener != null) {
                    onVideoRecordTouchListener.onMyTouch(FOCUS_EVENT_DONE, 0, 0,
                            success ? 1 : 0);
                }
            }
        };
        try {
            camera.autoFocus(autoFocusCallback);
            MRLog.debug(this, "autofocus started");
        } catch (RuntimeException e) {
            autoFocusCallback.onAutoFocus(false, camera);
            MRLog.error(this, "runtime exception from autoFocus");
        }
    }

    // SurfaceView callbacks
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Ignored when no camera is open. The surface is stored, and attaching it and starting the
        // preview are posted to the task thread instead of being done here.
        if (camera == null)
            return;
        setWillNotDraw(false);
        mSurfaceHolder = holder;
        // The Surface has been created, now tell the camera where to draw the
        // preview.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (mTaskHandler != null) {
            mTaskHandler.sendEmptyMessage(HANDLE_PREVIEW);
        }
    }

    // Surface大小发生变化
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The preview is stopped and started again so the camera picks up the new surface; either
        // failure is reported with id 4.
        if ((getHolder().getSurface() == null) || (camera == null)) {
            // preview surface does not exist
            return;
        }
        // start preview with new settings
        try {
            stopPreview();
        } catch (Exception e) {
            MRLog.error(this, "stop preview fail");
            if (onInfoErrorListener != null) {
                onInfoErrorListener.onInfoError(4, null);
            }
        }

        try {
            startPreview();
        } catch (VideoRecordException e) {
            MRLog.error(this, "start preview fail");
            if (onInfoErrorListener != null) {
                onInfoErrorListener.onInfoError(4, null);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A forced synchronous stop finishes the recording before releaseAll frees the camera,
        // audio and task thread.
        if (isRecording) {
            try {
                stopRecord(true, true);
            } catch (VideoRecordException e) {
                e.printStackTrace();
            }
        }
        releaseAll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless the view is full screen, the width is kept and the height is taken from the
        // preview ratio: width 1080 with a 720x1280 preview gives 1080 / 0.5625 = 1920. Ratios
        // within 0.001 are left unchanged.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mIsFullScreenPreview) {
            setMeasuredDimension(width, height);
        } else {
            if (Math.abs(width / (height + 0.0) - (double) getPreviewWidth()
                    / getPreviewHeight()) > 0.001) {
                height = (int) ((double) width / ((double) getPreviewWidth() / getPreviewHeight()));
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Opens and locks the camera, sets the display orientation, then chooses the preview size,
     * NV21 format, fps range, frame rate and focus mode, and reads back the size actually applied.
     * Throws VideoRecordException if the camera cannot be opened, lists no preview sizes or
     * reports a zero size; in the last two cases the camera is released first.
     */
    private void init() throws VideoRecordException {
        try {
            if (cameraId == BACK_CAMERA) {
                camera = CameraHelper.getDefaultBackFacingCameraInstance();
            } else {
                camera = CameraHelper.getDefaultFrontFacingCameraInstance();
            }
            MRLog.debug(this, "open camera done");
            if (camera != null) {
                camera.lock();
            }
        } catch (Exception e) {
            throw new VideoRecordException(-1, "open camera fail: " + e.getMessage());
        }
        if (camera == null) {
            throw new VideoRecordException("open camera return null");
        }
        // camera_info must be filled before setCameraDisplayOrientation reads its facing and
        // orientation.
        Camera.getCameraInfo(cameraId, camera_info);

        setCameraDisplayOrientation();

        Camera.Parameters parameters = camera.getParameters();
        camera.setErrorCallback(camera_cb);
        List<Camera.Size> preview_sizes = parameters.getSupportedPreviewSizes();
        if (preview_sizes == null || preview_sizes.size() < 1) {
            camera.release();
            camera = null;
            throw new VideoRecordException("getSupportedPreviewSizes return null");
        }
        Camera.Size best_preview_size = null;
        if (!mIsFullScreenPreview) {
            //order by preview width desc
            if (mUseMaxPreviewSize) {
                Collections.sort(preview_sizes, new CameraPreviewSizeComparator());
                best_preview_size = preview_sizes.get(0);
            } else {
                if (mEnableAutoPreviewSize) {
                    // In portrait the output dimensions are passed as height then width, so the
                    // default 480x640 output asks for 640 by 480. Some models matched by
                    // Build.MODEL use fixed targets instead.
                    if (display_orientation == 90 || display_orientation == 270) {
                        if (Build.MODEL.contains("MI 3") || Build.MODEL.contains("R7007")) {
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, 640, 720);
                            MRLog.warn(this, "use 640*720 to get best preview size");
                        }else if(Build.MODEL.contains("V9180")){
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, 480, 720);
                            MRLog.warn(this, "use 480*720 to get best preview size");
                        }
                        else {
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mOutputHeight, mOutputWidth);
                        }

                    } else {
                        if (Build.MODEL.contains("MI 3")) {
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, 720, 640);
                            MRLog.warn(this, "use 720*640 to get best preview size");
                        }else if(Build.MODEL.contains("V9180")){
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, 720, 480);
                            MRLog.warn(this, "use 720*480 to get best preview size");
                        }
                        else {
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mOutputWidth, mOutputHeight);
                        }
                    }
                } else {
                    if (mMaxRatioPreviewSize) {
                        // Falls back to the nearest size when no size matches the ratio.
                        best_preview_size = CameraHelper.getMaxRatioPreviewSize(preview_sizes, mExpectedPreviewHeight, mExpectedPreviewWidth);
                        if (best_preview_size == null) {
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mExpectedPreviewHeight, mExpectedPreviewWidth);
                        }
                    } else {
                        if (display_orientation == 90 || display_orientation == 270) {
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mExpectedPreviewHeight, mExpectedPreviewWidth);
                        } else {
                            best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mExpectedPreviewWidth, mExpectedPreviewHeight);
                        }
                    }
                }
            }
        } else {
            // Full screen picks a size by ratio from the expected size, again swapped in portrait.
            if (display_orientation == 90 || display_orientation == 270) {
                best_preview_size = CameraHelper.getOptimalRatioPreviewSize(preview_sizes, mExpectedPreviewHeight, mExpectedPreviewWidth);
            } else {
                best_preview_size = CameraHelper.getOptimalRatioPreviewSize(preview_sizes, mExpectedPreviewWidth, mExpectedPreviewHeight);
            }
        }

        MRLog.debug(this, "output:" + mOutputWidth + "*" + mOutputHeight
                + " best preview size:" + best_preview_size.width + "*"
                + best_preview_size.height);
        if ((display_orientation == 0) || (display_orientation == 180)) {
            mPreviewWidth = best_preview_size.width;
            mPreviewHeight = best_preview_size.height;
        } else {
            mPreviewWidth = best_preview_size.height;
            mPreviewHeight = best_preview_size.width;
        }
        parameters.setPreviewSize(best_preview_size.width,
                best_preview_size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // The first listed range is applied; the loop only logs them all.
        List<int[]> range = parameters.getSupportedPreviewFpsRange();
        if (range != null) {
            for (int i = range.size() - 1; i >= 0; i--) {
                MRLog.debug(this, "range:" + range.get(i)[0] + "-"
                        + range.get(i)[1]);
            }
            if (range.size() > 0) {
                parameters.setPreviewFpsRange(range.get(0)[0], range.get(0)[1]);
            }
        }

        // Picks 30 if it is offered, otherwise the highest rate not above 30: [15, 24, 60] gives
        // 24. If none fits, fps_value stays 0.
        List<Integer> fps = parameters.getSupportedPreviewFrameRates();
        int fps_value = 0;
        if (fps != null) {
            if (fps.contains(30))
            {
                fps_value = 30;
            } else {
                Collections.sort(fps);
                for (int i = fps.size() - 1; i >= 0; i--) {
                    if (fps.get(i) <= 30) {
                        fps_value = fps.get(i);
                        break;
                    }
                }
            }
        }
        MRLog.debug(this, "beset frame rate: " + fps_value);
        parameters.setPreviewFrameRate(fps_value);

        // 设置焦距等
        parameters.getSupportedFocusModes();
        String focus_mode = mFocusMode;

        // Support is checked against the camera's own list, so an unsupported mode leaves the
        // camera's current mode.
        if (focus_mode != null && (isCameraFocusModeSupported(focus_mode))) {
            parameters.setFocusMode(focus_mode);
        }
        setCameraParameters(parameters);

        focus_mode = camera.getParameters().getFocusMode();
        MRLog.debug(this, "get focus mode: " + focus_mode);

        MRLog.debug(this, "set camera parameter done");

        // The camera may adjust the requested size, so the preview fields are recomputed from what
        // it reports, with the same swap for 90 and 270.
        Camera.Parameters cam_param = camera.getParameters();
        mPreviewHeight = 0;
        mPreviewWidth = 0;
        if (cam_param != null) {
            if ((display_orientation == 0) || (display_orientation == 180)) {
                mPreviewWidth = cam_param.getPreviewSize().width;
                mPreviewHeight = cam_param.getPreviewSize().height;
            } else {
                mPreviewWidth = cam_param.getPreviewSize().height;
                mPreviewHeight = cam_param.getPreviewSize().width;
            }
        }
        if (mPreviewWidth == 0 || mPreviewHeight == 0) {
            camera.release();
            camera = null;
            throw new VideoRecordException("preview size is zero");
        }
        // 后置摄像头且API > 10 时使用中间裁剪
        if (cameraId == BACK_CAMERA && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            mVideoCropType = MediaNative.VIDEO_CROP_TYPE_MIDDLE;
        } else {
            mVideoCropType = MediaNative.VIDEO_CROP_TYPE_UP_LEFT;
        }
    }

    /**
     * Stops the preview and releases the camera; the null written afterwards is what the task
     * thread checks before returning buffers.
     */
    private void uninit() {
        if (camera != null) {
            try {
                stopPreview();
            } catch (Exception e) {
                MRLog.error(this, "stop Preview fail");
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Capture starts at construction and keeps running when no recording is active, so the raw
     * listener always gets buffers. Buffers go to the recorder only while recording, enabled and
     * not paused. Audio errors -2, -3 and -4 reach the user listener as id 5.
     */
    private void init_audio() {
        mAudio = new AudioRecordRaw();
        mAudio.setAudioInfoErrorListener(new MediaRecordOnInfoError() {
            @Override
            public void onInfoError(int id, String msg) {
                switch (id) {
                    case -4:
                    case -3:
                    case -2:
                        if (onInfoErrorListener != null) {
                            onInfoErrorListener.onInfoError(
                                    5,
                                    msg);
                        }
                        break;
                }
            }
        });
        mAudio.setAudioDataListener(new AudioRecordRaw.AudioRecordRawOnData() {
            @Override
            public void onAudioData(byte[] data, int size) {
                if (mAudioDataListener != null) {
                    mAudioDataListener.onAudioData(data, size);
                }
                if (mEnableAudio && isRecording && !isPaused) {
                    AudioPacket packet = get_audio_packet();
                    packet.data = data;
                    packet.size = size;
                    // Uses the same clock and offsets as the video pts, so both streams share one
                    // timeline.
                    packet.pts = System.currentTimeMillis() - record_start_time - paused_time;
                    synchronized (VideoRecord.this) {
                        if (mMediaRecorder != null && mMediaRecorder.record_audio_data(packet) < 0) {
                            MRLog.error(this, "record_audio_data fail");
                        }
                    }
                }
            }
        });
        // 1024 samples per buffer matches one AAC frame.
        mAudio.setFrameSamples(1024);
        mAudio.start();
        MRLog.debug(this, "audio thread start");
    }

    private void uninit_audio() {
        if (mAudio != null) {
            // Interrupting ends the capture thread; the null stops prepareRecorder from reading
            // source audio settings.
            mAudio.interrupt();
            mAudio = null;
        }
    }

    /**
     * Determines whether the motions given by the two events given are "close enough"
     * to be considered a double tap based on their temporal and spatial
     * positions.
     *
     * @return Whether the two down MotionEvents should be considered a double-tap.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown,
                                          MotionEvent firstUp, MotionEvent secondDown) {
        // Compares the first up with the second down: they must be at most 200 ms apart and closer
        // than 100 px, with a squared distance under 10000. An offset of (60, 80) gives exactly
        // 10000, which is not a double tap.
        boolean result = false;
        final long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();

        if (deltaTime <= DOUBLE_TAP_TIMEOUT) {
            int deltaX = (int) firstUp.getX() - (int) secondDown.getX();
            int deltaY = (int) firstUp.getY() - (int) secondDown.getY();
            int slopSquare = deltaX * deltaX + deltaY * deltaY;
            if (slopSquare < 10000) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        // surfaceCreated calls setWillNotDraw(false), without which a SurfaceView skips onDraw.
        if (onVideoRecordDrawListener != null) {
            onVideoRecordDrawListener.onMyDraw(canvas);
        }
    }

    long onPreviewFrameTime = 0;

    @Override
    public void onPreviewFrame(byte[] data, Camera in_camera) {
        startTime = System.currentTimeMillis();
        onPreviewFrameTime = System.currentTimeMillis();
        boolean posted = false;
        // A posted buffer now belongs to the task thread. When the post fails, because there is no
        // handler or the looper has quit, the buffer is returned right here so the camera does not
        // run out of buffers.
        if (mTaskHandler != null && data != null) {
            // Only the array reference is posted; the task thread hands the array back to the
            // camera once it is done with it. arg1 carries the length.
            posted = mTaskHandler.sendMessage(mTaskHandler.obtainMessage(HANDLE_RECORD_DATA, data.length, 0, data));
        }

        // 归还buffer，供下一帧使用
        if (camera != null && !posted) {
            camera.addCallbackBuffer(data);
        }
        endTime = System.currentTimeMillis();
    }

    long startTime = 0;
    long endTime = 0;

    /**
     * 图像左右镜像，上下镜像翻转
     *
     * @param data
     * @param w
     * @param h
     * @param direction 0 = 上下翻转  1= 左右翻转 2= 上下左右翻转
     */
    private void image_flip(byte[] data, int w, int h, int direction) {
        // Flips an NV21 frame in place: a Y plane of w * h bytes followed by interleaved chroma
        // rows of w bytes. Chroma bytes are swapped as pairs so each pair stays together.
        int m, n;
        byte tmp;
        // Y
        if (direction == FLIP_VERTICAL) {
            for (m = 0; m < h / 2; m++) {
                for (n = 0; n < w; n++) {
                    tmp = data[m * w + n];
                    data[m * w + n] = data[(h - m - 1) * w + n];
                    data[(h - m - 1) * w + n] = tmp;
                }
            }
            // UV
            int off = w * h;
            for (m = 0; m < h / 4; m++) {
                for (n = 0; n < w / 2; n++) {
                    tmp = data[m * w + off + (n * 2)];
                    data[m * w + off + (n * 2)] = data[(h / 2 - m - 1) * w
                            + off + (n * 2)];
                    data[(h / 2 - m - 1) * w + off + (n * 2)] = tmp;
                    tmp = data[m * w + off + (n * 2) + 1];
                    data[m * w + off + (n * 2) + 1] = data[(h / 2 - m - 1) * w
                            + off + (n * 2) + 1];
                    data[(h / 2 - m - 1) * w + off + (n * 2) + 1] = tmp;
                }
            }
        } else if (FLIP_HORIZONTAL == direction) {
            for (m = 0; m < h; m++) {
                for (n = 0; n < w / 2; n++) {
                    tmp = data[m * w + n];
                    data[m * w + n] = data[m * w + (w - n - 1)];
                    data[m * w + (w - n - 1)] = tmp;
                }
            }

            // UV
            int off = w * h;
            for (m = 0; m < h / 2; m++) {
                for (n = 0; n < w / 4; n++) {
                    tmp = data[m * w + off + (n * 2)];
                    data[m * w + off + (n * 2)] = data[m * w + off
                            + (w / 2 - n - 1) * 2];
                    data[m * w + off + (w / 2 - n - 1) * 2] = tmp;
                    tmp = data[m * w + off + (n * 2) + 1];
                    data[m * w + off + (n * 2) + 1] = data[m * w + off
                            + (w / 2 - n - 1) * 2 + 1];
                    data[m * w + off + (w / 2 - n - 1) * 2 + 1] = tmp;
                }
            }
        } else if (FLIP_VER_AND_HOR == direction) {
            // The 180-degree case swaps each Y byte with its point mirrored through the centre;
            // walking half of each row over all rows visits each pair once. For w = 4, h = 2, byte
            // (0, 0) is swapped with (1, 3).
            for (m = 0; m < h; m++) {
                for (n = 0; n < w / 2; n++) {
                    tmp = data[m * w + n];
                    data[m * w + n] = data[(h - m - 1) * w + (w - n - 1)];
                    data[(h - m - 1) * w + (w - n - 1)] = tmp;
                }
            }

            // UV
            int off = w * h;
            for (m = 0; m < h / 2; m++) {
                for (n = 0; n < w / 4; n++) {
                    tmp = data[m * w + off + (n * 2)];
                    data[m * w + off + (n * 2)] = data[(h / 2 - m - 1) * w
                            + off + (w / 2 - n - 1) * 2];
                    data[(h / 2 - m - 1) * w + off + (w / 2 - n - 1) * 2] = tmp;
                    tmp = data[m * w + off + (n * 2) + 1];
                    data[m * w + off + (n * 2) + 1] = data[(h / 2 - m - 1) * w
                            + off + (w / 2 - n - 1) * 2 + 1];
                    data[(h / 2 - m - 1) * w + off + (w / 2 - n - 1) * 2 + 1] = tmp;
                }
            }
        }
    }

    /**
     * Runs on mTaskThread, so writing to the recorder and flipping frames stay off the camera
     * callback thread.
     */
    private class NativeHandler extends Handler {

        public NativeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case HANDLE_RECORD_DATA:
                    byte[] data = (byte[]) msg.obj;
                    // The checks run when the frame is processed, so frames queued before a stop,
                    // a pause or a video disable are dropped, but their buffers are still
                    // returned. The pts is read at processing time on this thread.
                    if (mEnableVideo && isRecording && !isPaused && mMediaRecorder != null) {
                        if (data != null) {
                            VideoPacket packet = get_video_packet();
                            packet.data = data;
                            packet.size = data.length;
                            packet.pts = System.currentTimeMillis()- record_start_time- paused_time;
                            // Only the front camera on one device model matched by Build.MODEL is
                            // flipped. mPreviewHeight is passed as the width because init swapped
                            // the sizes for portrait.
                            if (cameraId == FRONT_CAMERA && Build.MODEL.contains("Moto X Pro")) {
                                // 上下左右翻转
                                image_flip(data, mPreviewHeight, mPreviewWidth,
                                        FLIP_VER_AND_HOR);
                            }
                            synchronized (VideoRecord.this) {
                                if (mMediaRecorder != null && mMediaRecorder.record_video_data(packet) < 0) {
                                    MRLog.error(this, "record_video_data fail");
                                }
                            }
                            // The listener sees the buffer before it goes back to the camera, and
                            // must not keep it afterwards.
                            if (onVideoRecordOnDataListener != null) {
                                onVideoRecordOnDataListener.onVideoData(data);
                            }
                        }

                    }
                    // 归还buffer: only now may the camera write into it again. A camera released
                    // meanwhile takes it no more.
                    Camera open = camera;
                    // camera is read once into a local so a concurrent uninit cannot null it
                    // between the check and the call; a camera released in the meantime throws,
                    // and that is caught.
                    if (open != null && data != null) {
                        try {
                            open.addCallbackBuffer(data);
                        } catch (RuntimeException e) {
                            MRLog.debug(this, "addCallbackBuffer after release");
                        }
                    }

                    break;

                // Attaches the surface stored by surfaceCreated and starts the preview on this
                // thread; each failure is reported to the user listener with id 4.
                case HANDLE_PREVIEW:
                    try {
                        camera.setPreviewDisplay(mSurfaceHolder);
                    } catch (IOException exception) {
                        MRLog.error(this, "setPreviewDisplay fail");
                        if (onInfoErrorListener != null) {
                            onInfoErrorListener.onInfoError(4, null);
                        }
                    }
                    try {
                        camera.startPreview();
                    } catch (Exception exception) {
                        MRLog.error(this, "startPreview error");
                        if (onInfoErrorListener != null) {
                            onInfoErrorListener.onInfoError(4, null);
                        }
                    }
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }

    }

    /**
     * A static class holding only a weak reference, so queued recorder events do not keep the view
     * alive; events for a collected view are dropped. It uses the no-argument Handler constructor
     * during field initialisation, so it runs on the looper of the thread that builds VideoRecord.
     */
    private static class MyHandler extends Handler {
        /**
         * WeakReference to the outer class's instance.
         */
        private final WeakReference<VideoRecord> mr;

        public MyHandler(VideoRecord mediarecorder) {
            mr = new WeakReference<VideoRecord>(mediarecorder);
        }

        @Override
        public void handleMessage(Message msg) {
            // Native recorder events arrive in the bundle: an error becomes id 3, a stop id 2, and
            // the statistics id 6 carrying the statistics string.
            Bundle b = msg.getData();
            int event_type = b.getInt("event_type");
            VideoRecord mrn = mr.get();
            if (mrn != null) {
                switch (event_type) {
                    case MediaNative.libffmpeg_event_media_record_error:
                        mrn.mrListener.onInfoError(3, "");
                        break;
                    case MediaNative.libffmpeg_event_media_record_stopped:
                        mrn.mrListener.onInfoError(2, "");
                        break;
                    case MediaNative.libffmpeg_event_media_record_statistics:
                        String statistics_content = b.getString("statistics_content");
                        mrn.mrListener.onInfoError(6, statistics_content);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Handed to every MediaRecord built in prepareRecorder; releaseAll clears its queue.
     */
    private final Handler myHandler = new MyHandler(this);

    @Override
    public void setMinRecordTime(long time) {
        minimum_record_time = time;
    }

    @Override
    public long getMinRecordTime() {
        return minimum_record_time;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void setFilter(GPUImageFilter filter) {

    }

    @Override
    public int getVideoRecordVersion() {
        return VIDEO_RECORD_VER_10;
    }

    @Override
    public void setPreviewSize(int width, int height) throws VideoRecordException {
        if (mExpectedPreviewWidth != width || mExpectedPreviewHeight != height) {
            mUseMaxPreviewSize = false;
            mEnableAutoPreviewSize = false;
            mExpectedPreviewWidth = width;
            mExpectedPreviewHeight = height;
            uninit();
            init();
            try {
                camera.setPreviewDisplay(getHolder());
                camera.startPreview();
            } catch (Exception e) {
                throw new VideoRecordException("setPreivewSize fail: " + e.getMessage());
            }
        }
    }

    /**
     * Returns false when no camera is open; the mode string is matched against the camera's
     * supported list.
     */
    private boolean isCameraFocusModeSupported(String focus_mode) {
        boolean isSupported = false;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            String mFocusMode = focus_mode;
            List<String> focus_modes = parameters.getSupportedFocusModes();
            if (focus_modes.contains(mFocusMode)) {
                isSupported = true;
            }
        }
        return isSupported;
    }

    @Override
    public void changeFocusMode(String focus_mode) {
        if (isCameraFocusModeSupported(focus_mode)) {
            mFocusMode = focus_mode;
            Camera.Parameters parameters = camera.getParameters();
            camera.cancelAutoFocus();
            parameters.setFocusMode(mFocusMode);
            setCameraParameters(parameters);
        }
    }

    /**
     * Sorts by descending width, so get(0) is the widest: widths 640, 1920, 1280 become 1920,
     * 1280, 640. Collections.sort is stable, so sizes of equal width keep their order.
     */
    public class CameraPreviewSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size s, Camera.Size t) {
            return t.width - s.width;
        }
    }

    /**
     * Values other than 0, 90, 180 and 270 are ignored, so -1 (use the sensed orientation) cannot
     * be set again through this method.
     */
    public void setUserCustomRotation(int user_custom_rotation){
        if (user_custom_rotation == 0 || user_custom_rotation == 90 || user_custom_rotation == 180 || user_custom_rotation == 270){
            mUserCustomRotation = user_custom_rotation;
        }
    }


}
