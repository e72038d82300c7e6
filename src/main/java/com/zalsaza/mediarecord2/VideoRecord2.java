/*
 * Records camera video and microphone audio into a file through a native MediaRecord encoder, with
 * preview in either a SurfaceView or a GPUImage GLSurfaceView. In the SurfaceView path, NV21
 * frames from onPreviewFrame travel as messages to a HandlerThread, are encoded there and then go
 * back to the camera as reusable buffers; in the GL path GPUImage's frame listener encodes them
 * directly. Audio arrives from an AudioRecordRaw thread. All frame threads read isRecording,
 * isPaused, record_start_time and paused_time, and call the encoder under the lock releaseRecorder
 * holds. Native stop and error events come back through myHandler to mrListener, which releases
 * the recorder.
 */
package com.zalsaza.mediarecord2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.SurfaceHolder;
import android.view.View;

import com.zalsaza.common.FileUtils;
import com.zalsaza.mediarecord.AudioRecordRaw;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mediarecord.VideoRecordOnDraw;
import com.zalsaza.mediarecord.VideoRecordOnTouch;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OnPreviewFrameListener;
import jp.co.cyberagent.android.gpuimage.sample.utils.CameraHelper;

/**
 * Implements IVideoRecord on top of android.hardware.Camera; the caller builds it with its views,
 * then drives preview, recording and pausing through the interface methods, and ends with
 * releaseAll and Destroy.
 */
public class VideoRecord2 implements IVideoRecord {
    private Context mContext = null;
    private VideoGLSurfaceView mGLSView = null;
    private VideoSurfaceView mSView = null;
    private GPUImage mGPUImage = null;
    /**
     * Volatile because the task thread, camera callbacks and the UI thread all read it, and
     * releaseCamera sets it to null while frames may still be in flight.
     */
    private volatile Camera mCameraInstance;   
    /**
     * Camera id used by every open; saved state may restore it, and switchCamera replaces it
     * before opening.
     */
    private int mCurrentCameraId = 0;
	/**
	 * Applied in setUpCamera only when the open camera lists the mode as supported;
	 * changeFocusMode replaces it.
	 */
	private String mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO; 
    /**
     * Maps camera focus-area coordinates (-1000..1000) to view pixels; its inverse,
     * preview_to_camera_matrix, turns touch points into focus areas. Both are rebuilt on every
     * touch by calculatePreviewToCameraMatrix.
     */
    private Matrix camera_to_preview_matrix = new Matrix();
    private Matrix preview_to_camera_matrix = new Matrix();    
    /**
     * Half the side of the touch focus square, in camera area units, so each area is 100 units
     * wide.
     */
    private int focus_size = 50;
    private boolean mTouchFocus = true;
    private boolean mEnableZoom = true;
    /**
     * True while touchZoom has the camera at maximum zoom; each touchZoom that gets past its
     * camera call flips it.
     */
    private boolean mZoomStatus = false;
    private VideoRecordOnTouch onVideoRecordTouchListener = null;
    private VideoRecordOnDraw onVideoRecordDrawListener = null;
    private VideoRecordOnData onVideoRecordOnDataListener = null;
    // record
    private MediaRecord mMediaRecorder = null;
    //record state
    private boolean isRecording = false;
    private boolean isPaused = false;
    // minimum record start time, in ms
    private long minimum_record_time = 200;
    private String mOutputFile = null;
    // enable audio or not
    private boolean mEnableAudio = true;
    // enable video or not
    private boolean mEnableVideo = true;
    /**
     * One packet object per stream is reused for every frame; each write overwrites its data, size
     * and pts before the record call.
     */
    private AudioPacket mAudioPacket = new AudioPacket();
    private VideoPacket mVideoPacket = new VideoPacket();
    // video, output
    private int mOutputWidth = 480; 
    private int mOutputHeight = 640;
    private int mVideoBitrate = 600000;    
    private int mVideoCrf = 18;
    private int mVideoGopSize = 1;
    private int mVideoFrameRate = 30;
    //screen rotation
    private int mSurfaceRotation = 0;
    /**
     * -1 means no override; setUserCustomRotation sets 0, 90, 180 or 270, which prepareRecorder
     * then sends instead of mSurfaceRotation.
     */
    private int mUserCustomRotation = -1;
    // audio, output
    private int mAudioBitrate = 64000;
    private int mAudioChannels = 1;
    private int mAudioSampleRate = 44100;
    // audio
    private AudioRecordRaw mAudio = null;
    private AudioRecordRaw.AudioRecordRawOnData mAudioDataListener = null;
    
    /**
     * Longest gap in milliseconds between the previous ACTION_UP and the next ACTION_DOWN that
     * still counts as a double tap.
     */
    private final int DOUBLE_TAP_TIMEOUT = 200;
    /**
     * Copies made with MotionEvent.obtain, kept across events and recycled before being replaced.
     */
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;

    /**
     * Used as the preview size target only after setPreviewSize turns mAutoPreviewSize off;
     * otherwise the output size is the target.
     */
    private int mExpectedPreviewHeight = 1280;
    private int mExpectedPreviewWidth = 720;
    private boolean mAutoPreviewSize = true;// 这里默认自动设置预览大小，如果要手动设置预览大小，就需要使用setPreviewSize()

    //配置对象,用户可以自定义添加一些metadata
    private HashMap<String, String>mMetadataMap = null;
    /**
     * Tracks whether a camera is open: setUpCamera sets it, releaseCamera clears it, and onResume
     * opens a camera only while it is false.
     */
    private boolean isInitCamera = false;
    private Camera.CameraInfo camera_info = new Camera.CameraInfo();

    private VideoSurfaceViewCallback mVideoSurfaceViewCallback = null;
    /**
     * Message what values for NativeHandler: a frame to encode, or a request to attach the surface
     * and start preview.
     */
    private static final int HANDLE_RECORD_DATA = 0;
    private static final int HANDLE_PREVIEW = 1;
    /**
     * Directions understood by image_flip.
     */
    private static final int FLIP_HORIZONTAL = 1;
    private static final int FLIP_VERTICAL = 0;
    private static final int FLIP_VER_AND_HOR = 2;

    /**
     * Holder saved by surfaceCreated for the HANDLE_PREVIEW message on the task thread.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Created only in addSurfaceView, so the GL-only path has no task thread and mTaskHandler
     * stays null.
     */
    private HandlerThread mTaskThread = null;
    private Handler mTaskHandler = null;
    
    private CameraHelper mCameraHelper;
    /**
     * Degrees passed to Camera.setDisplayOrientation; decides whether preview sizes are swapped
     * and, in prepareRecorder, how the source size is sent.
     */
    private int mDisplayOrientation;

    private boolean mEnableAutoPreviewSize;

    /**
     * Time base for packets: each pts is now minus record_start_time minus paused_time, in
     * milliseconds.
     */
    private long record_start_time;
    /**
     * Sum of all finished pauses in the current recording; last_paused_time holds the start of the
     * current one.
     */
    private long paused_time = 0;
    private long last_paused_time = 0;
    private boolean mUseMaxPreviewSize = false;
    /**
     * Preview size in display orientation: for a 90 or 270 degree display the camera's width and
     * height are swapped here.
     */
    private int mPreviewHeight = 0;
    private int mPreviewWidth = 0;
    private boolean mMaxRatioPreviewSize = false; // 是否采用最接近输出宽高比的预览大小
    private boolean mIsSurfaceView = true; // 默认采用SurfaceView
    private String mTakePicturesPath = null; //拍摄的图片路径
    private OnRecordDataListener mOnRecordDataListener = null;

	/**
	 * GL-only constructor: with no SurfaceView given, preview and filters run through GPUImage on
	 * GLsView.
	 */
	public VideoRecord2(Context context, VideoGLSurfaceView GLsView, Bundle savedInstanceState)
			throws VideoRecordException {
        VideoRecord2Init(context, null, GLsView, savedInstanceState);
    }

    /**
     * Takes both views; preview starts in the SurfaceView, and setFilter or switchPreView can move
     * it to GLsView.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public VideoRecord2(Context context, VideoSurfaceView s_view, VideoGLSurfaceView GLsView, Bundle savedInstanceState)
			throws VideoRecordException {
        VideoRecord2Init(context, s_view, GLsView, savedInstanceState);
    }

    /**
     * Chooses the preview path, restores saved settings, installs the orientation and touch
     * listeners, and opens the camera and audio. Throws VideoRecordException when the camera
     * cannot be opened; the listeners are already in place by then.
     */
    public void VideoRecord2Init(Context context, VideoSurfaceView s_view, VideoGLSurfaceView GLsView, Bundle savedInstanceState)
			throws VideoRecordException {
        mContext = context;
        mSView = s_view;
        mGLSView = GLsView;
        mGPUImage = new GPUImage(mContext);
        mCameraHelper = new CameraHelper(mContext);
        // 默认采用SurfaceView预览
        if(mSView == null && mGLSView != null) {
        	// Reached only when no SurfaceView was given and a GL view was, which makes GPUImage
        	// the preview path for all later calls that test mIsSurfaceView.
        	mGLSView.setVisibility(View.VISIBLE);
        	mIsSurfaceView = false;
        	if(mGPUImage.getGLSurfaceView() == null) {
        		mGPUImage.setGLSurfaceView(mGLSView);
        	}
        } else {
        	// Any other case uses the SurfaceView, which must then be non-null; the GL view is
        	// hidden but kept for a later switch.
        	if (mGLSView != null) {
        		mGLSView.setVisibility(View.GONE);
        	}
            mSView.setVisibility(View.VISIBLE);
            // Registers the surface callback and starts the task thread, so frame encoding and
            // preview starts run off the UI thread.
            addSurfaceView();
        }
        //get parameters
        if (savedInstanceState != null) {
            MRLog.debug(this, "have savedInstanceState");
            // Only front and back ids are accepted from saved state; any other value falls back to
            // the back camera.
            mCurrentCameraId = savedInstanceState.getInt("cameraId", 0);
            MRLog.debug(this, "found cameraId: " + mCurrentCameraId);
            if (mCurrentCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT &&
                mCurrentCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
                MRLog.warn(this, "cameraId not valid for " + Camera.getNumberOfCameras() + " cameras!");
                MRLog.warn(this, "use CameraInfo.CAMERA_FACING_BACK instead");
                mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }

            // Each key keeps the field's current default when absent from the bundle.
            mVideoBitrate = savedInstanceState.getInt("video_bitrate", mVideoBitrate);
            mVideoCrf = savedInstanceState.getInt("video_crf", mVideoCrf);
            mVideoGopSize = savedInstanceState.getInt("video_gop_size", mVideoGopSize);
            mVideoFrameRate = savedInstanceState.getInt("frame_rate", mVideoFrameRate);
            mOutputHeight = savedInstanceState.getInt("video_height", mOutputHeight);
            mOutputWidth = savedInstanceState.getInt("video_width", mOutputWidth);
            mExpectedPreviewWidth = savedInstanceState.getInt("video_preview_width", mExpectedPreviewWidth);
            mExpectedPreviewHeight = savedInstanceState.getInt("video_preview_height", mExpectedPreviewHeight);
            mUseMaxPreviewSize = savedInstanceState.getBoolean("use_max_preview_size", mUseMaxPreviewSize);
            // A saved 1, or no value, picks continuous video focus; any other number picks auto
            // focus.
            int focusMode = savedInstanceState.getInt("focus_mode", 1);
    		mFocusMode = focusMode  == 1 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_AUTO;
        	mAutoPreviewSize = savedInstanceState.getBoolean("auto_preview_size", mAutoPreviewSize);
        	// Restores the caller's metadata map, which prepareRecorder passes to the recorder;
        	// without the key it stays null and no metadata is sent.
        	mMetadataMap = (HashMap<String, String>) savedInstanceState.getSerializable("metadata_hashmap");
            mMaxRatioPreviewSize = savedInstanceState.getBoolean("use_max_ratio_preview_size", mMaxRatioPreviewSize);
        }

        // Keeps mSurfaceRotation at the nearest right angle of the device rotation, for
        // prepareRecorder to pass as surface_rotation.
        mOrientationEventListener = new OrientationEventListener(mContext) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Quarter turns centred on each angle: 330 and 20 give 0, 100 gives 90, 200 gives
                // 180, 300 gives 270. A negative value, reported when the device lies flat,
                // matches no branch and leaves the last rotation.
                if((rotation >=0 && rotation < 45) || rotation >= 315) {
                    mSurfaceRotation = 0;
                } else if(rotation >= 45 && rotation < 135) {
                    mSurfaceRotation = 90;
                } else if(rotation >= 135 && rotation < 225) {
                    mSurfaceRotation = 180;
                } else if(rotation >= 225 && rotation < 315) {
                    mSurfaceRotation = 270;
                }

            }

        };
        mOrientationEventListener.enable();

        // Shared by both views. Every event is forwarded to the touch listener with its action and
        // 0; a down that completes a double tap is reported first as DOUBLE_EVENT with 1, and each
        // up also triggers touch focus.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The check needs a previous down and up, so the first tap after construction
                    // can never be a double tap.
                    if (mPreviousUpEvent != null && mCurrentDownEvent != null && isConsideredDoubleTap(mCurrentDownEvent, mPreviousUpEvent, event)) {
                        if (onVideoRecordTouchListener != null) {
                            onVideoRecordTouchListener.onMyTouch(DOUBLE_EVENT, (int) event.getX(), (int) event.getY(), 1);
                        }
                    }
                    // Recycled before replacing, since obtain returns pooled copies that must be
                    // given back.
                    if (mCurrentDownEvent != null) {
                        mCurrentDownEvent.recycle();
                    }
                    mCurrentDownEvent = MotionEvent.obtain(event);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mPreviousUpEvent != null) {
                        mPreviousUpEvent.recycle();
                    }
                    mPreviousUpEvent = MotionEvent.obtain(event);

                    // Touch focus runs on release, not on press.
                    touchFocus(event);

                }

                if (onVideoRecordTouchListener != null) {
                    MRLog.debug(this, "event:" + event.getAction());
                    onVideoRecordTouchListener.onMyTouch(event.getAction(), (int) event.getX(), (int) event.getY(), 0);
                }
                
                // Consuming every event keeps the view sending the rest of the gesture to this
                // listener.
                return true;
            }
        };
        if (mGLSView != null) {
            mGLSView.setOnTouchListener(onTouchListener);
        }
        if (mSView != null) {
        	mSView.setOnTouchListener(onTouchListener);
        }
        
        // setUpCamera sets isInitCamera itself once the camera opens; an exception from initCamera
        // skips this block's assignment and propagates to the caller.
        if (!isInitCamera) {
            this.initCamera();
            isInitCamera = true;
        }

    }

    /**
     * Registers the surface callback and starts the HandlerThread whose NativeHandler encodes
     * frames and starts preview. Called from VideoRecord2Init in the SurfaceView path.
     */
    private void addSurfaceView() {
        SurfaceHolder holder = mSView.getHolder();
        if(mVideoSurfaceViewCallback == null) {
            mVideoSurfaceViewCallback = new VideoSurfaceViewCallback();
        }
        // Push buffers were the surface type camera preview needed on early platform releases;
        // later releases set it automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(mVideoSurfaceViewCallback);

        //open handler
        mTaskThread = new HandlerThread("VideoRecordTaskThread");
        mTaskThread.start();
        mTaskHandler = new NativeHandler(mTaskThread.getLooper());
    }

    @Override
    public void onResume() throws VideoRecordException {
        // Surface events, which surfaceDestroyed stopped, and the orientation, which releaseAll
        // turned off, come back.
        if (mSView != null && mVideoSurfaceViewCallback != null) {
            mSView.getHolder().addCallback(mVideoSurfaceViewCallback);
        }
        if (mOrientationEventListener != null) {
            mOrientationEventListener.enable();
        }
        if (!isInitCamera) {
            this.initCamera();
            isInitCamera = true;
        }
    }

    /**
     * Audio capture starts only after the camera opened, since a setUpCamera failure throws before
     * init_audio.
     */
    private void initCamera() throws VideoRecordException {
        //open camera
        try {
            setUpCamera(mCurrentCameraId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new VideoRecordException(e.getMessage());
        }
        init_audio();
    }
    
    /**
     * False when no camera is open, so callers such as changeFocusMode do nothing then.
     */
    private boolean isCameraFocusModeSupported(String mode) {
        boolean result = false;
        if (mCameraInstance != null) {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes.contains(mode)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Releases the current camera and clears GPUImage's image before opening the new one.
     * mCurrentCameraId is updated before the open, so after a failure it names the requested
     * camera while none is open.
     */
    @Override
    public void switchCamera(int camera_id) throws VideoRecordException {
        releaseCamera();
        mGPUImage.deleteImage();
        mCurrentCameraId = camera_id;
        //open camera
        try {
            setUpCamera(mCurrentCameraId);
        } catch (Exception e) {
            throw new VideoRecordException(e.getMessage());
        }
    }

    /**
     * Builds a new recorder from the current settings and starts it. A second call while recording
     * only logs. If start returns a negative value the recorder is released and the state stays
     * stopped.
     */
    @Override
    public void startRecord() throws VideoRecordException {
        if (isRecording) {
            MRLog.warn(this, "record has been started!");
        } else {
            MRLog.debug(this, "start call");
            // Cleared first so a pause left from the last recording does not hold back the new
            // one's packets.
            isPaused = false;
            prepareRecorder();
            if (mMediaRecorder.start() < 0) {
                releaseRecorder();
    			throw new VideoRecordException("Mediarecord start fail");
            }
            // Set only after start succeeds, so pts counts from when the recorder started;
            // paused_time restarts with it.
            record_start_time = System.currentTimeMillis();
            paused_time = 0;
            isRecording = true;
        }
    }

    @Override
    public boolean stopRecord() throws VideoRecordException {
        return stopRecord(false, false);
    }

    /**
     * With sync, stop2 runs and the recorder is released here; otherwise stop is only requested
     * and the recorder is released later, when the native stopped or error event reaches
     * mrListener. force is passed as 1 or 0. Returns false when not recording, stopped too soon,
     * or an asynchronous stop returned a negative value.
     */
    @Override
    public boolean stopRecord(final boolean sync, final boolean force)  throws VideoRecordException {
        boolean result = false;
        if (!isRecording) {
            MRLog.debug(this, "record has been stopped!");
        } else {
            MRLog.debug(this, "stop call, sync:" + sync + " force:" + force);
            //stop recorder
            if (mMediaRecorder != null && isRecording) {
                // A stop within minimum_record_time of the start is ignored and recording
                // continues: with the default 200 ms, a stop 150 ms after start returns false.
                if (System.currentTimeMillis() - record_start_time < minimum_record_time) {
                    MRLog.warn(this, "presses to stop too quickly, ignore!");
                } else {
                	// Frame delivery and the flag stop before the encoder is told to stop, so no
                	// new packets are written while it finishes.
                	mGPUImage.setOnPreviewFrameListener(null);
                	isRecording = false;
                	if (sync) {
                        int ret = mMediaRecorder.stop2(force ? 1 : 0);
                        releaseRecorder();
                        isRecording = false;
                        if (ret < 0) {
                        	MRLog.error(this, "MediaRecorder sync stop error");
                			// The recorder is already released when this is thrown.
                			throw new VideoRecordException("MediaRecorder sync stop error");
                        }
                        result = true;
                    } else {
                    	if (mMediaRecorder.stop(force ? 1 : 0) >= 0) {
                    		result = true;
                    	}
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean getRecordState() {
        return isRecording;
    }

    /**
     * Returns null when no camera is open; changes made to the result reach the camera only when
     * passed to setCameraParameters.
     */
    @Override
    public Camera.Parameters getCameraParameters() {
        return (mCameraInstance != null) ? mCameraInstance.getParameters() : null;
    }

    /**
     * A rejected parameter set is logged and dropped, so callers get no exception.
     */
    @Override
    public void setCameraParameters(Camera.Parameters parameters) {
        if (mCameraInstance == null) {
            MRLog.debug(this, "camera not opened!");
        } else {
            try {
                mCameraInstance.setParameters(parameters);
            } catch (RuntimeException e) {
                MRLog.error(this, "failed to set parameters: " + e.getMessage());
            }
        }
    }

    public static boolean isCameraSupported(int cameraId) {
        return CameraHelper.isCameraSupported(cameraId);
    }

    @Override
    public int getCurCamera() {
        return mCurrentCameraId;
    }

    /**
     * Switches between torch and flash off through setCameraParameters, so a camera that rejects
     * the mode only logs.
     */
    @Override
    public void enableTorch(boolean enable) {
        if (mCameraInstance != null) {
            MRLog.debug(this, "enable: " + enable);
            Camera.Parameters param = mCameraInstance.getParameters();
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

    /**
     * Size of the view currently showing preview, the same view prepareRecorder measures; 0 before
     * layout.
     */
    @Override
    public int getPreviewWidth() {
        return (mIsSurfaceView) ? mSView.getWidth() : mGLSView.getWidth();
    }

    @Override
    public int getPreviewHeight() {
        return (mIsSurfaceView) ? mSView.getHeight() : mGLSView.getHeight();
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
    public void setAudioRawDataListener(AudioRecordRaw.AudioRecordRawOnData listener) {
        mAudioDataListener = listener;
    }
    
    @Override
	public void setVideoRecordOnDrawListener(VideoRecordOnDraw draw) {
    	onVideoRecordDrawListener = draw;
    	if(mGLSView != null) {
    		mGLSView.setVideoRecordOnDraw(draw);
    	}
    	if (mSView != null) {
    		mSView.setVideoRecordOnDraw(draw);
        }
		
	}
    
    @Override
	public void setVideoRecordOnDataListener(VideoRecordOnData data) {
		onVideoRecordOnDataListener = data;
	}

    public void invalidate() {
        if (mGLSView != null) {
            mGLSView.invalidate();
        }
        if (mSView != null) {
        	mSView.invalidate();
        }
    }

    /**
     * Preview size depends on the output size, so the camera is reopened only when width or height
     * changes. The frame rate is clamped: above MAX_FRAME_RATE it becomes the maximum, zero or
     * below becomes MIN_FRAME_RATE. Takes effect at the next startRecord.
     */
    @Override
    public void setRecordVideo(int video_bitrate, int output_width, int output_height,
            int frame_rate) throws VideoRecordException {
        if (mOutputWidth != output_width || mOutputHeight != output_height) {
        	mOutputWidth = output_width;
        	mOutputHeight = output_height;
            releaseCamera();
            //open camera
            try {
                setUpCamera(mCurrentCameraId);
            } catch (Exception e) {
                throw new VideoRecordException(e.getMessage());
            }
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

    /**
     * Stored for the next prepareRecorder; enable also gates audio packets at once, as the capture
     * callback checks mEnableAudio on every buffer.
     */
    @Override
    public void setRecordAudio(boolean enable, int audio_bitrate, int channels, int sample_rate) {
    	mEnableAudio = enable;
    	mAudioBitrate = audio_bitrate;
    	mAudioSampleRate = sample_rate;
    	mAudioChannels = channels;
    }

    /**
     * A filter needs GPUImage, so in SurfaceView mode with a GL view present the preview first
     * moves there. A null filter installs a base GPUImageFilter.
     */
    @Override
    public void setFilter(GPUImageFilter filter) {
        if(mIsSurfaceView) {
        	if(mGLSView != null) {
        		switchPreView(true); //when apply filter, should switch to GLSurfaceView preview
        	}
        }
        if (filter == null) {
        	mGPUImage.setFilter(new GPUImageFilter());
        } else {
        	mGPUImage.setFilter(filter);
        }

    }

    /**
     * Turns off orientation tracking, releases recorder, camera and audio, and drops native events
     * still queued in myHandler. The task thread stays alive until Destroy; onResume reopens
     * camera and audio.
     */
    @Override
    public void releaseAll() {
        MRLog.debug(this, "releaseAll call");
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        releaseRecorder();
        releaseCamera();
        uninit_audio();
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens or releases the camera mid-recording; while it is released no video frames reach the
     * encoder, while audio packets continue.
     */
    @Override
    public void enableVideoWhileRecording(boolean enable) throws VideoRecordException {
        MRLog.debug(this, "video, enable: " + enable);
        if (enable) {
            try {
                setUpCamera(mCurrentCameraId);
            } catch (Exception e) {
                throw new VideoRecordException("enable video fail: " + e.getMessage());
            }
        } else {
            releaseCamera();
        }
    };

    /**
     * The flag is set after capture starts and cleared before it stops, so the callback never
     * writes while the thread is being replaced.
     */
    @Override
    public void enableAudioWhileRecording(boolean enable) {
        MRLog.debug(this, "audio, enable: " + enable);
        if (enable) {
            init_audio();
            mEnableAudio = true;
        } else {
            mEnableAudio = false;
            uninit_audio();
        }
    }

    /**
     * Pause time is measured so later packets close the gap. Example: start at 10000 ms, pause at
     * 12000, resume at 13000 gives paused_time 1000, so a frame at 14000 gets pts 3000. Calls
     * repeating the current state change nothing.
     */
    @Override
    public void setRecordingPaused(boolean paused) {
        MRLog.debug(this, "video record paused");
        if (paused != isPaused) {
            if (paused) {
                last_paused_time = System.currentTimeMillis();
                isPaused = true;
            } else {
                paused_time += (System.currentTimeMillis() - last_paused_time);
                isPaused = false;
            }
        }
    }

    @Override
    public boolean getPausedStatus() {
        return isPaused;
    }

    @Override
    @Deprecated
    public boolean isUseMiddlePart() {
        return false;
    }

    @Override
    @Deprecated
    public void useMiddlePart() {
    }
   
    /**
     * Opens the camera with retries, then sets focus mode, display orientation, preview size and
     * format, and exposure compensation. In GL mode it also hands the camera to GPUImage; in
     * SurfaceView mode preview starts later from the surface callbacks. The context must be an
     * Activity for the orientation lookup.
     */
    private void setUpCamera(int id) throws Exception {
        mCameraInstance = getCameraInstance(id);
        // An open camera counts as initialised, so onResume does not open it again.
        isInitCamera = true;
        // On server death camera_cb reopens the camera through this method.
        mCameraInstance.setErrorCallback(camera_cb);
        Camera.Parameters parameters = mCameraInstance.getParameters();
        String focus_mode = mFocusMode;
        if (focus_mode != null && isCameraFocusModeSupported(focus_mode)) {
            parameters.setFocusMode(focus_mode);
        }
        mDisplayOrientation = mCameraHelper.getCameraDisplayOrientation((Activity)mContext, mCurrentCameraId);
        MRLog.debug(this, "focus mode: " + focus_mode + " set mDisplayOrientation:" + mDisplayOrientation);
        mCameraInstance.setDisplayOrientation(mDisplayOrientation);

        // Camera preview sizes are listed in sensor orientation, so with a 90 or 270 degree
        // display the target's width and height are swapped. Example: a 480x640 output with
        // display orientation 90 asks for a 640x480 preview.
        List<Camera.Size> preview_sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best_preview_size;
        if (mAutoPreviewSize) {
            if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
                best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mOutputHeight,
                        mOutputWidth);
            } else {
                best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mOutputWidth,
                        mOutputHeight);
            }
        } else {
            if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
                best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes,
                        mExpectedPreviewHeight, mExpectedPreviewWidth);
            } else {
                best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes,
                        mExpectedPreviewWidth, mExpectedPreviewHeight);
            }

        }
        // Stored back in display orientation: a chosen 640x480 preview at 90 degrees gives
        // mPreviewWidth 480 and mPreviewHeight 640.
        if (mDisplayOrientation == 0 || mDisplayOrientation == 180) {
            mPreviewWidth = best_preview_size.width;
            mPreviewHeight = best_preview_size.height;
        } else {
            mPreviewWidth = best_preview_size.height;
            mPreviewHeight = best_preview_size.width;
        }
        MRLog.debug(
              		this,
					"output:" + mOutputWidth + "*" + mOutputHeight
							+ " best preview size:" + best_preview_size.width
							+ "*" + best_preview_size.height);

        parameters.setPreviewSize(best_preview_size.width, best_preview_size.height);
        // NV21 is the format onPreviewFrame receives and setPreviewCallbackBuffer sizes its
        // buffers for.
        parameters.setPreviewFormat(ImageFormat.NV21);//录像格式
        // examine minimum and maximum value of auto exposure compensation
        int minExpos = parameters.getMinExposureCompensation();
        int maxExpos = parameters.getMaxExposureCompensation();
        MRLog.debug(this, "minExpos:" + minExpos + " maxExpos:" + maxExpos);
        // Sets a quarter of the maximum compensation, at least 1, when the camera has a range.
        // Example: max 12 gives 3; max 3 gives 3/4 = 0, so 1. A maximum of 0 or 1, or a minimum of
        // 0, leaves exposure alone.
        if (minExpos != 0 && maxExpos != 0 && maxExpos != 1) {
            parameters.setExposureCompensation((maxExpos / 4 == 0) ? 1 : (maxExpos / 4));
        }
        mCameraInstance.setParameters(parameters);
        // Only the GL path needs the front-facing flag, which GPUImage receives with the
        // orientation when it takes over the camera.
        if(!mIsSurfaceView) {
	        CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
	        mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
	        boolean isFrontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	        mGPUImage.setUpCamera(mCameraInstance, mDisplayOrientation, isFrontFacing, false);
        }
    }

    /**
     * Tries to open up to three times in a row without delay; the third exception is rethrown with
     * its message. A null camera fails at once without retry.
     */
    private Camera getCameraInstance(int id) throws Exception {
        Camera c = null;
        int cnt = 0;
        while (true) {
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                MRLog.debug(this, "openCamera fail, cnt: " + cnt);

                cnt++;
                if (cnt > 2) {
                    throw new Exception("openCamera fail: " + e.getMessage());
                }

                continue;
            }

            if (c == null) {
                throw new Exception("openCamera fail: return null");
            }

            break;
        }

        return c;
    }

    /**
     * Clears the frame callback before stopping preview so no frame arrives for a released camera;
     * clearing isInitCamera lets onResume open it again.
     */
    private void releaseCamera() {
        if (mCameraInstance != null) {
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.stopPreview();
            mCameraInstance.release();
            mCameraInstance = null;
            isInitCamera = false;
        }
    }

    /**
     * Fills the native recorder's parameters from current settings and connects the frame source.
     * Throws when the preview view has no size yet, before any recorder is created. Without an
     * output file set, a generated path is used and kept for later recordings.
     */
    private void prepareRecorder() throws VideoRecordException {
        int src_width = 0;
        int src_height = 0;
        if(mIsSurfaceView) {
            src_width = mSView.getWidth();
            src_height = mSView.getHeight();
			if (src_width == 0 || src_height == 0) {
				throw new VideoRecordException("source wxh is zero");
			}
        } else {
        	src_width = mGLSView.getWidth();
            src_height = mGLSView.getHeight();
			if (src_width == 0 || src_height == 0) {
				throw new VideoRecordException("source wxh is zero");
			}
          
        }
        mMediaRecorder = new MediaRecord(myHandler);
        MediaNative.Parameters params = mMediaRecorder.getParameters();   
      
        if (mOutputFile == null) {
            mOutputFile = CameraHelper.getOutputMediaFile(2).toString();
        }
        params.filename = mOutputFile;
        // The camera id equal to CAMERA_FACING_FRONT gets -90 and any other gets 90.
        params.video_rotate_angle = getCurCamera() != Camera.CameraInfo.CAMERA_FACING_FRONT?90:-90;
        params.video_frame_rate = mVideoFrameRate;
        params.video_bitrate = mVideoBitrate;
        params.video_crf = mVideoCrf;
        params.video_gop_size = mVideoGopSize;
        // The SurfaceView path encodes raw camera frames, so the source size is the camera's, in
        // sensor orientation: mPreviewWidth 480 and mPreviewHeight 640 at 90 degrees give a
        // 640x480 source. The GL path encodes what GPUImage renders at the GL view's size.
        if(mIsSurfaceView) {
            if (mDisplayOrientation == 0 || mDisplayOrientation == 180) {
                params.src_video_height = mPreviewHeight;
                params.src_video_width = mPreviewWidth;
            } else {
                params.src_video_height = mPreviewWidth;
                params.src_video_width = mPreviewHeight;
            }
        } else {
        	params.src_video_height = src_height;
            params.src_video_width = src_width;
        }
        Log.i("prepareRecorder", "src_height:"+src_height+" src_width:"+src_width);
        Log.i("prepareRecorder", "mDisplayOrientation:"+mDisplayOrientation+" mPreviewHeight:"+mPreviewHeight+" mPreviewWidth:"+mPreviewWidth);
        params.video_height = mOutputHeight;
        params.video_width = mOutputWidth;
        params.audio_format = AudioRecord.AUDIO_FORMAT_AAC;
        params.audio_bitrate = mAudioBitrate;
        params.audio_channels = mAudioChannels;
        params.audio_sample_rate = mAudioSampleRate;
        // Source audio format comes from the capture thread when one exists; otherwise those
        // params keep their defaults.
        if(mAudio != null) {
            params.src_audio_channels = mAudio.getChannels();
            params.src_audio_sample_rate = mAudio.getSampleRate();
        }
        if(-1 != mUserCustomRotation) {
        	params.surface_rotation = mUserCustomRotation;
        } else {
        	params.surface_rotation = mSurfaceRotation;
        }
        // Keys and values go into two parallel arrays in the map's iteration order, so index i of
        // each holds one pair.
        if(mMetadataMap != null && mMetadataMap.size() > 0) {
        	int length = mMetadataMap.size();
        	String[] metadata_keys = new String[length];
        	String[] metadata_values = new String[length];
        	int index = 0;
        	for(Map.Entry<String, String> entry : mMetadataMap.entrySet()) {
        		metadata_keys[index] = entry.getKey();
        		metadata_values[index] = entry.getValue();
        		MRLog.debug(this, "metadata_keys:"+metadata_keys[index]+" metadata_values:"+metadata_values[index]);
        		++index;
        	}
        	params.metadata_keys = metadata_keys;
        	params.metadata_values = metadata_values;
        }
        mMediaRecorder.setParameters(params);

        // The SurfaceView path queues callback buffers for onPreviewFrame; the GL path listens to
        // GPUImage frames instead.
        if(mIsSurfaceView) {
        	 setPreviewCallbackBuffer();
        } else {
        	mGPUImage.setOnPreviewFrameListener(mOnPreviewFrameListener);
        }
    }

    /**
     * Queues three preview-sized buffers so the camera can fill one while others wait to be
     * encoded; each returns to the camera once handled. Size is width*height*bits/8: NV21 at
     * 640x480 uses 12 bits, giving 460800 bytes. A failed allocation is logged and thrown as
     * VideoRecordException.
     */
    private void setPreviewCallbackBuffer() throws VideoRecordException {
        if (mCameraInstance != null) {
            Camera.Parameters parameters = mCameraInstance.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            if (size != null) {
                PixelFormat pf = new PixelFormat();
                PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), pf);
                int buffSize = size.width * size.height * pf.bitsPerPixel / 8;
                try {
                    mCameraInstance.addCallbackBuffer(new byte[buffSize]);
                    mCameraInstance.addCallbackBuffer(new byte[buffSize]);
                    mCameraInstance.addCallbackBuffer(new byte[buffSize]);
                    mCameraInstance.setPreviewCallbackWithBuffer(mVideoSurfaceViewCallback);
                } catch (OutOfMemoryError e) {
                    MRLog.error(this, "addCallbackBuffer fail: " + e.getMessage());
                    throw new VideoRecordException("addCallbackBuffer fail, out of memory");
                }
                MRLog.debug(
                    this,
                    "setPreviewCallbackWithBuffer...width:" + size.width + " height:" + size.height
                            + "bits: " + pf.bitsPerPixel);
            } else {
            	// Without a preview size, frames come through the plain callback, which hands a
            	// new array for each frame.
            	mCameraInstance.setPreviewCallback(mVideoSurfaceViewCallback);
            }
        }
    }

    /**
     * The orientation listener stays on for the next recording; releaseAll turns it off and
     * onResume on again.
     */
    private synchronized void releaseRecorder() {
        // Synchronized with the packet writers in the audio callback, NativeHandler and the
        // GPUImage listener, so the recorder is not released in the middle of a write.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if(!mIsSurfaceView) {
        	if(mGPUImage != null) {
        		mGPUImage.removeRunnable();
        	}
        }
    }

    private void init_audio() {
        // A capture thread still running is stopped first, so only one holds the microphone.
        uninit_audio();
        mAudio = new AudioRecordRaw();
        // Capture errors -2, -3 and -4 are all reported to the caller's listener as code 5 with
        // the capture message; other codes are not passed on.
        mAudio.setAudioInfoErrorListener(new MediaRecordOnInfoError() {
        	@Override
            public void onInfoError(int what, String msg) {
                switch (what) {
        		case -2:
        		case -3:
        		case -4:
        			if (onInfoErrorListener != null) {
        	            onInfoErrorListener
        	                    .onInfoError(5, msg);
        	        }
        			break;

        		default:
        			break;
        		}
        	}
		});
        mAudio.setAudioDataListener(new AudioRecordRaw.AudioRecordRawOnData() {
			@Override
			public void onAudioData(byte[] data, int size) {
				// The raw-data listener gets every buffer, recording or not; packets go to the
				// encoder only while recording, unpaused and with audio enabled.
				if(mAudioDataListener != null) {
					mAudioDataListener.onAudioData(data, size);
				}
                if (mEnableAudio && isRecording && !isPaused) {
                	mAudioPacket.data = data;
                	mAudioPacket.size = size;
                	// Same time base as the video packets, so both streams share one clock.
                	mAudioPacket.pts = System.currentTimeMillis() - record_start_time - paused_time;

                    // Under the lock releaseRecorder takes, as a synchronous stop may release the
                    // recorder on the main thread meanwhile.
                    synchronized (VideoRecord2.this) {
                        if (mMediaRecorder != null && mMediaRecorder.record_audio_data(mAudioPacket) < 0) {
                            MRLog.error(this, "record_audio_data fail");
                        }
                    }
                }
			}
        });
        mAudio.setFrameSamples(1024);
        mAudio.start();
        MRLog.debug(this, "audio thread start");
    }

    /**
     * Interrupts the capture thread and drops the reference without waiting for the thread to end.
     */
    private void uninit_audio() {
        if (mAudio != null) {
            mAudio.interrupt();
            mAudio = null;
        }
    }

    /**
     * A double tap needs the second press within DOUBLE_TAP_TIMEOUT ms of the previous release and
     * less than 100 px away. Example: a gap of 150 ms and offsets of 60 and 70 px give 3600 + 4900
     * = 8500, under 10000, so it counts.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp,
            MotionEvent secondDown) {
        boolean isDoubleTap = false;
        if (secondDown.getEventTime() - firstUp.getEventTime() <= DOUBLE_TAP_TIMEOUT) {
            int deltaX = (int) firstUp.getX() - (int) secondDown.getX();
            int deltaY = (int) firstUp.getY() - (int) secondDown.getY();
            if ((deltaX * deltaX + deltaY * deltaY) < 10000) {
                isDoubleTap = true;
            }
        }
        return isDoubleTap;
    }

    /**
     * Camera area coordinates run from -1000 to 1000 on both axes. The mapping mirrors for the
     * front camera, rotates by the preview's display orientation, scales by view size / 2000 and
     * moves the origin to the view centre. For a 1080-wide view, x = 0 maps to 540 and x = 1000
     * maps to 1080.
     */
    private void calculateCameraToPreviewMatrix() {
        // Built from scratch on each call, since display orientation, camera and view size can all
        // change between touches.
        camera_to_preview_matrix.reset();
        Camera.CameraInfo camera_info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, camera_info);
        // need to flip left-to-right for front camera
        boolean mirror = (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Steps apply in order: mirror, then rotation, then scale, then translate, each post call
        // acting after the earlier ones.
        camera_to_preview_matrix.setScale(mirror ? -1 : 1, 1);

        camera_to_preview_matrix.postRotate(mDisplayOrientation);

        if (mIsSurfaceView) {
			camera_to_preview_matrix.postScale(mSView.getWidth() / 2000.f,
					mSView.getHeight() / 2000.f);
			// translate to centre of phone
			camera_to_preview_matrix.postTranslate(mSView.getWidth() / 2f,
					mSView.getHeight() / 2f);
		} else {
			camera_to_preview_matrix.postScale(mGLSView.getWidth() / 2000.f,
					mGLSView.getHeight() / 2000.f);
			// translate to centre of phone
			camera_to_preview_matrix.postTranslate(mGLSView.getWidth() / 2f,
					mGLSView.getHeight() / 2f);
		}
    }

    // 计算从预览变换到相机的矩阵
    private void calculatePreviewToCameraMatrix() {
        // The inverse maps view pixels back into camera area coordinates; a singular matrix, such
        // as one from a zero-sized view, cannot be inverted and is only logged.
        calculateCameraToPreviewMatrix();
        if (!camera_to_preview_matrix.invert(preview_to_camera_matrix)) {
            MRLog.error(this, "calculatePreviewToCameraMatrix failed to invert matrix!?");
        }
    }

    /**
     * Returns one focus square around the touched point, mapped into camera coordinates. The
     * square is shifted, not shrunk, to stay within -1000..1000: a centre at x 980 gives
     * 930..1030, which becomes 900..1000. Its weight of 1000 is the highest Camera.Area accepts.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private ArrayList<Camera.Area> getAreas(float x, float y) {
        float[] coords = new float[] {x, y};
        calculatePreviewToCameraMatrix();
        this.preview_to_camera_matrix.mapPoints(coords);
        float focus_x = coords[0];
        float focus_y = coords[1];

        MRLog.debug(this, "screen x, y: " + x + ", " + y);
        MRLog.debug(this, "focus x, y: " + focus_x + ", " + focus_y);

        Rect rect = new Rect();
        rect.left = ((int) focus_x) - this.focus_size;
        rect.right = ((int) focus_x) + this.focus_size;
        rect.top = ((int) focus_y) - this.focus_size;
        rect.bottom = ((int) focus_y) + this.focus_size;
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

    /**
     * Cancels any running autofocus, then sets focus and metering areas at the touch point when
     * the mode allows focus areas, or metering only otherwise. For continuous video on some device
     * models it switches to macro for the touch, runs tryAutoFocus, and restores the mode. A
     * runtime error ends the call without events.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void touchFocus(MotionEvent event) {
        // 如果enableTouchFocus()中disable了touchFocus,则不触发focus和zoom
        float x = event.getX();
        float y = event.getY();
        // Disabled touch focus or no camera skips both focus and the FOCUS_EVENT report.
        if (this.mCameraInstance == null || !mTouchFocus) {
            MRLog.debug(this, "touch focus is not ready");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MRLog.debug(this, "touch focus is not support");
        } else {
            // Set only on the device-model branch; it makes the restore after tryAutoFocus run.
            Boolean need_setback_focus_mode = false;
            Camera.Parameters parameters;
            String focus_mode;
            try {
                this.mCameraInstance.cancelAutoFocus();
                parameters = this.mCameraInstance.getParameters();
                focus_mode = parameters.getFocusMode();
                if (parameters.getMaxNumFocusAreas() != 0 && focus_mode != null
                        && (focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                                || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                                || focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO) || focus_mode
                                    .equals(Camera.Parameters.FOCUS_MODE_AUTO))) {
                    MRLog.debug(this, "set focus area");
                    ArrayList<Camera.Area> areas = getAreas(x, y);
                    parameters.setFocusAreas(areas);

                    // also set metering areas
                    if (parameters.getMaxNumMeteringAreas() == 0) {
                        MRLog.warn(this, "metering areas not supported");
                    } else {
                        MRLog.debug(this, "set metering area");
                        parameters.setMeteringAreas(areas);
                    }

                    // on these models, switch to macro for the touch focus and restore the mode afterwards
                    if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                            && (Build.MODEL.contains("MI 4W") || Build.MODEL.contains("SCH-I959")
                                    || Build.MODEL.contains("SM-G9006V") || Build.MODEL
                                        .contains("GT-I9300") || Build.MODEL.contains("Nexus 5"))) {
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
                // just in case something has gone wrong
                MRLog.error(this, "failed to focus");
                return;
            }

            // FOCUS_EVENT goes out before autofocus starts; FOCUS_EVENT_DONE follows from
            // tryAutoFocus's callback.
            if (onVideoRecordTouchListener != null) {
                onVideoRecordTouchListener.onMyTouch(FOCUS_EVENT,
                        (int) x, (int) y, 0);
            }

            // Only auto or macro mode starts a scan here, so in continuous modes the call ends
            // after the areas are set.
            tryAutoFocus();
            if (need_setback_focus_mode) {
                this.mCameraInstance.cancelAutoFocus();
                parameters.setFocusMode(focus_mode);
                this.setCameraParameters(parameters);
            }
        }

    }
    
    /**
     * Toggles between maximum zoom and none; ZOOM_IN is reported when the new state is zoomed. A
     * runtime error leaves the state unchanged and reports nothing.
     */
    private void touchZoom(float x, float y) {
    	
        if (this.mCameraInstance == null || !mEnableZoom) {
            MRLog.debug(this, "zoom is not ready");
            return;
        }
        try {
			Camera.Parameters parameters = mCameraInstance.getParameters();
			if (parameters.isZoomSupported()) {
				MRLog.debug(this, "set zoom");
				if(!mZoomStatus) {
					parameters.setZoom(parameters.getMaxZoom());
				} else {
					parameters.setZoom(0);
				}
				this.setCameraParameters(parameters);
			}
		} catch (RuntimeException e) {
            // just in case something has gone wrong
            MRLog.error(this, "failed to set zoom");
            return;
        }

        mZoomStatus = !mZoomStatus;
        if (onVideoRecordTouchListener != null) {
            onVideoRecordTouchListener.onMyTouch(
                    ZOOM_EVENT,
                    (int) x, (int) y, 
                    (mZoomStatus) ? ZOOM_IN : ZOOM_OUT);
        }
    }

    /**
     * Starts a scan only in auto or macro mode. If autoFocus throws, the callback is run by hand
     * with false, so the listener still gets FOCUS_EVENT_DONE.
     */
    private void tryAutoFocus() {
        final String focusMode = mCameraInstance.getParameters().getFocusMode();

        MRLog.debug(this, "focus mode: " + focusMode);
        if (focusMode == null
                || !(focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode
                    .equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
            return;
        }

        Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                MRLog.debug(this, "autofocus complete: " + success);
                if (onVideoRecordTouchListener != null) {
                    onVideoRecordTouchListener.onMyTouch(
                        FOCUS_EVENT_DONE, 0, 0,
                        success ? 1 : 0);
                }
            }
        };

        boolean hasTryAutoFocus = false;
		try {
			mCameraInstance.autoFocus(autoFocusCallback);
			MRLog.debug(this, "autofocus started");
			hasTryAutoFocus = true;
		} catch (RuntimeException e) {
		}

        if (!hasTryAutoFocus && autoFocusCallback != null) {
            // If auto focus fails, ensure that auto focus callback still get called.
            autoFocusCallback.onAutoFocus(false, mCameraInstance);
            MRLog.error(this, "runtime exception from autoFocus");
        }
    }

    /**
     * Caller's listener; codes come from mrListener, the audio error handler, camera_cb,
     * NativeHandler and the surface callbacks.
     */
    private MediaRecordOnInfoError onInfoErrorListener = null;
    /**
     * Receives native recorder events from MyHandler. Codes 3 and 2 release the recorder before
     * forwarding, which ends an asynchronous stopRecord; every code, including 6, is then passed
     * to the caller's listener.
     */
    private MediaRecordOnInfoError mrListener = new MediaRecordOnInfoError() {
        @Override
        public void onInfoError(int what, String msg) {

            switch (what) {
            case 3: {
                releaseRecorder();
                MRLog.debug(this, "MR_MSG_STOP_ERROR send");
                break;
            }
            //stopped
            case 2: {
                releaseRecorder();
                MRLog.debug(this, "MR_MSG_STOPPED send");
                break;
            }
            default:
                break;
            }

            if (onInfoErrorListener != null) {
                onInfoErrorListener.onInfoError(what, msg);
            }
        }
    };
    /**
     * On a dead camera service the camera is released and reopened. Every camera error, restarted
     * or not, reaches the caller as code 100 with no message.
     */
    private Camera.ErrorCallback camera_cb = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera c) {
            MRLog.error(this, "error: " + error);
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                releaseCamera();
                try {
                    setUpCamera(mCurrentCameraId);
                } catch (Exception e) {
                    MRLog.error(this, "camera restart fail");
                }
                MRLog.debug(this, "camera restart");
            }

            if (onInfoErrorListener != null) {
                onInfoErrorListener.onInfoError(100, null);
            }
        }
    };

    @Override
    public int getVideoRecordVersion() {
        return VIDEO_RECORD_VER_20;
    }
    
    @Override
    public void setMinRecordTime(long time) {
    	minimum_record_time = time;
    }
    
    @Override
    public long getMinRecordTime() {
    	return minimum_record_time;
    }
    
    @Override
    public double GetOutputVideoAspectRatio() {
		// Width over height: the default 480x640 gives 0.75.
		return mOutputWidth / (double)mOutputHeight;
	}
    
  //scale of preview
    @Override
  	public void setPreviewSize(int width, int height) throws VideoRecordException {
  		// From here on the expected size, not the output size, drives preview selection; the
  		// camera is reopened to apply it and GPUImage's image is cleared first.
  		mAutoPreviewSize = false;
  		mExpectedPreviewWidth = width;
  		mExpectedPreviewHeight = height;
          releaseCamera();
          mGPUImage.deleteImage();
          //open camera
          try {
              setUpCamera(mCurrentCameraId);
          } catch (Exception e) {
              throw new VideoRecordException(e.getMessage());
          }
  	}
  	
  	//change focus mode
    @Override
  	public void changeFocusMode(String mode) {
  		 // Unsupported modes, and calls with no camera open, are ignored. A running autofocus is
  		 // cancelled before the new mode is set.
  		 if (isCameraFocusModeSupported(mode)) {
  			 mFocusMode = mode;
             Camera.Parameters parameters = mCameraInstance.getParameters();
             mCameraInstance.cancelAutoFocus();
             parameters.setFocusMode(mFocusMode);
             setCameraParameters(parameters);
         }
  	}
  	
  	/**
  	 * Any value other than 0, 90, 180 or 270 is ignored and keeps the previous override. Once set,
  	 * it replaces sensor rotation at every later prepareRecorder.
  	 */
  	public void setUserCustomRotation(int rotation) {
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
        	mUserCustomRotation = rotation;
        }
    }
    
    public void setColorToRemove(float x, float y) {
    	mGPUImage.setColorRemove(x, y);
    }
    public void clearColorToRemove() {
    	mGPUImage.clearColorRemove();
    }
    
    /**
     * In SurfaceView mode the still is taken through the camera and written by mPicture, which
     * tells the listener true or false; in GL mode GPUImage takes it.
     */
    public void takePictures(String path, OnRecordDataListener listener) {
    	if(mIsSurfaceView) {
    		_takePictures(path, listener);
    	} else {
    		if(mGPUImage != null) {
    			mGPUImage.takePictures(path, listener);
    		}
    	}
    }
    /**
     * Creates the file first and proceeds only if checkFile accepts the path; then focuses and
     * takes the picture whatever the focus result. Path and listener are kept in fields for
     * mPicture. When the check fails nothing is reported.
     */
    private void _takePictures(String path, OnRecordDataListener listener) {
    	FileUtils.createFile(path);
		if (FileUtils.checkFile(path)) {
			mTakePicturesPath = path;
			mOnRecordDataListener = listener;
			mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {

					mCameraInstance.takePicture(null, null, mPicture);
				}
			});
		}
    }
    
    /**
     * Stops preview and swaps which view is visible. To GL: GPUImage gets the camera with current
     * orientation and mirror flag. To SurfaceView: preview restarts on the camera. mIsSurfaceView
     * changes only when a GL view exists, and nothing happens without an open camera.
     */
    public void switchPreView(boolean switchToGLSView) {
    	if(mCameraInstance != null) {
    		mCameraInstance.stopPreview();
	    	if(switchToGLSView) {
	    		if(mSView != null && mGLSView != null) {
		    		mSView.setVisibility(View.GONE);
		    		mGLSView.setVisibility(View.VISIBLE);
	    		}
	    		if(mGPUImage.getGLSurfaceView() == null) {
	        		mGPUImage.setGLSurfaceView(mGLSView);
	        	}
		        if(mGLSView != null) {
		        	int orientation = mCameraHelper.getCameraDisplayOrientation((Activity)mContext, mCurrentCameraId);
		        	CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
		        	mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
			        boolean mirror = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			        mGPUImage.setUpCamera(mCameraInstance, orientation, mirror, false);
			        Log.i("switchPreView", "switchPreView GL");
			        mIsSurfaceView = false;
		        }
	    	} else {
	    		if(mSView != null && mGLSView != null) {
	    			mSView.setVisibility(View.VISIBLE);
		    		mGLSView.setVisibility(View.GONE);
	    		}
		        if(mGLSView != null) {
		        	mCameraInstance.startPreview();
		        	Log.i("switchPreView", "switchPreView S");
		        	mIsSurfaceView = true;
		        }
	    	}
    	}
    }
    /**
     * Attaches the SurfaceView's holder and starts preview, retrying up to three times; the third
     * failure throws, with a different message for I/O and runtime errors. Does nothing when video
     * is disabled or no camera is open.
     */
    public void startPreview() throws VideoRecordException {
        if (mEnableVideo) {
            if(mCameraInstance != null) {
            	for(int i=0;i<3;i++) {
                	try {
                		mCameraInstance.setPreviewDisplay(mSView.getHolder());
                		mCameraInstance.startPreview();
                		break;
                	} catch (IOException e) {
                		MRLog.error(this, "start preview io exception: " + e.getMessage());
                		if(i>=2) {
                			throw new VideoRecordException("start preview fail0");
                		}
                	} catch (RuntimeException ee) {
                		MRLog.error(this, "start preview runtime exception: " + ee.getMessage());
                		if(i>=2) {
                			throw new VideoRecordException("start preview fail1");
                		}
                	}
                }
            }
        }
    }
    /**
     * Clears both frame callbacks before stopping, so no further frames are delivered.
     */
    public void stopPreview() throws Exception {
        if (mEnableVideo) {
            if(mCameraInstance != null) {
            	mCameraInstance.setPreviewCallback(null);
            	mCameraInstance.setPreviewCallbackWithBuffer(null);
            	mCameraInstance.stopPreview();
            }
        }
    }
    /**
     * Flips an NV21 frame of w by h in place: a Y plane of w*h bytes followed by h/2 rows of
     * interleaved chroma pairs, each row w bytes. Both planes are flipped the same way, moving
     * chroma two bytes at a time so each pair stays together.
     */
    private void image_flip(byte[] data, int w, int h, int direction) {
        if (direction == FLIP_VERTICAL) {
            for (int j = 0; j < (h / 2); j++) {
                for (int i = 0; i < w; i++) {
                    byte tmp = data[j * w + i];
                    data[j * w + i] = data[(h - j - 1) * w + i];
                    data[(h - j - 1) * w + i] = tmp;
                }
            }
            // Chroma rows start after the w*h luma bytes; h/4 iterations swap the first half of
            // the h/2 chroma rows with the second.
            int uvOffset = w * h;
            // uv-plane
            for (int j = 0; j < (h / 4); j++) {
                for (int i = 0; i < w / 2; i++) {
                    byte tmp = data[j * w + uvOffset + i * 2];
                    data[j * w + uvOffset + i * 2] =
                            data[(h / 2 - j - 1) * w + uvOffset + i * 2];
                    data[(h / 2 - j - 1) * w + uvOffset + i * 2] = tmp;

                    tmp = data[j * w + uvOffset + i * 2 + 1];
                    data[j * w + uvOffset + i * 2 + 1] =
                            data[(h / 2 - j - 1) * w + uvOffset + i * 2 + 1];
                    data[(h / 2 - j - 1) * w + uvOffset + i * 2 + 1] = tmp;
                }
            }
        } else if (FLIP_HORIZONTAL == direction) {
            // Y-plane
            for (int j = 0; j < (h); j++) {
                // Reverses each row: with w = 8, byte 0 swaps with 7, 1 with 6, and so on for w/2
                // swaps.
                for (int i = 0; i < w / 2; i++) {
                    byte tmp = data[j * w + i];
                    data[j * w + i] = data[j * w + (w - i - 1)];
                    data[j * w + (w - i - 1)] = tmp;
                }
            }

            int uvOffset = w * h;
            // uv-plane
            for (int j = 0; j < (h / 2); j++) {
                // Chroma rows hold w/2 pairs, so w/4 swaps reverse them; pair i swaps with pair
                // w/2-1-i.
                for (int i = 0; i < w / 4; i++) {
                    byte tmp = data[j * w + uvOffset + i * 2];
                    data[j * w + uvOffset + i * 2] =
                            data[j * w + uvOffset + (w / 2 - i - 1) * 2];
                    data[j * w + uvOffset + (w / 2 - i - 1) * 2] = tmp;

                    tmp = data[j * w + uvOffset + i * 2 + 1];
                    data[j * w + uvOffset + i * 2 + 1] =
                            data[j * w + uvOffset + (w / 2 - i - 1) * 2 + 1];
                    data[j * w + uvOffset + (w / 2 - i - 1) * 2 + 1] = tmp;
                }
            }
        }
        else if(FLIP_VER_AND_HOR == direction) {
        	 // Y-plane
            for (int j = 0; j < (h); j++) {
                // A 180 degree turn: byte (j, i) swaps with (h-1-j, w-1-i). Running j over every
                // row with i over the left half touches each pair once, since row h-1-j later
                // swaps its own left half with row j's right half.
                for (int i = 0; i < w / 2; i++) {
                    byte tmp = data[j * w + i];
                    data[j * w + i] = data[(h - j - 1) * w + (w - i - 1)];
                    data[(h - j - 1) * w + (w - i - 1)] = tmp;
                }
            }

            int uvOffset = w * h;
            // uv-plane
            for (int j = 0; j < (h / 2); j++) {
                // Same for chroma: pair i of row j swaps with pair w/2-1-i of row h/2-1-j.
                for (int i = 0; i < w / 4; i++) {
                    byte tmp = data[j * w + uvOffset + i * 2];
                    data[j * w + uvOffset + i * 2] =
                            data[(h / 2 - j - 1) * w + uvOffset + (w / 2 - i - 1) * 2];
                    data[(h / 2 - j - 1) * w + uvOffset + (w / 2 - i - 1) * 2] = tmp;

                    tmp = data[j * w + uvOffset + i * 2 + 1];
                    data[j * w + uvOffset + i * 2 + 1] =
                            data[(h / 2 - j - 1) * w + uvOffset + (w / 2 - i - 1) * 2 + 1];
                    data[(h / 2 - j - 1) * w + uvOffset + (w / 2 - i - 1) * 2 + 1] = tmp;
                }
            }
        }
    }

    /**
     * Stops the task thread and drops queued frames and preview requests. After this mTaskHandler
     * is null, so onPreviewFrame hands buffers straight back to the camera.
     */
    public void Destroy() {
        if (mTaskThread != null) {
            mTaskHandler.removeCallbacksAndMessages(null);
            mTaskThread.quit();
            mTaskThread = null;
            mTaskHandler = null;
        }
    }

    /**
     * Runs on the task thread: encodes frames posted by onPreviewFrame, and attaches the surface
     * and starts preview when the surface is created.
     */
    private  class NativeHandler extends Handler {
    	
        public NativeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_RECORD_DATA: {
                    byte[] data = (byte[]) msg.obj;
                    // dont have to sync with startRecord()
                    if (mEnableVideo && isRecording && !isPaused && (mMediaRecorder != null) && data != null) {
                    	  // Reached only while recording, unpaused, with video enabled and a
                    	  // recorder present; in every case the array still goes back to the
                    	  // camera below. The data listener here sees only frames that were
                    	  // recorded.
                    	  mVideoPacket.data = data;
                          mVideoPacket.size = data.length;
                          mVideoPacket.pts = System.currentTimeMillis() - record_start_time - paused_time;
                        MRLog.debug(this, "record video, size: " + mVideoPacket.size + " pts: "
                                    + mVideoPacket.pts);                          
                        
                        synchronized (VideoRecord2.this) {
                            if (mMediaRecorder != null && mMediaRecorder.record_video_data(mVideoPacket) < 0) {
                                MRLog.error(this, "record_video_data fail");
                            }
                        }
                        
                        if(onVideoRecordOnDataListener != null) {
                        	onVideoRecordOnDataListener.onVideoData(data);
                        }
                    }
                    // Only now may the camera write into the array again; a camera released
                    // meanwhile takes it no more.
                    Camera open = mCameraInstance;
                    if (open != null && data != null) {
                        try {
                            open.addCallbackBuffer(data);
                        } catch (RuntimeException e) {
                            MRLog.debug(this, "addCallbackBuffer after release");
                        }
                    }
                    break;
                }
                // Failures of either step are reported as code 4; a setPreviewDisplay failure
                // still lets startPreview be tried.
                case HANDLE_PREVIEW: {
                    if (mCameraInstance != null) {
                        try {
                            mCameraInstance.setPreviewDisplay(mSurfaceHolder);
                        } catch (IOException e) {
                            MRLog.error(this, "setPreviewDisplay fail");
                            if (onInfoErrorListener != null) {
                                onInfoErrorListener.onInfoError(4, null);
                            }
                        }

                        try {
                            mCameraInstance.startPreview();
                        } catch (Exception ee) {
                            // sometimes preview may be failed. DO NOT leave
                            // exception unhandled
                            MRLog.error(this, "startPreview error");
                            if (onInfoErrorListener != null) {
                                onInfoErrorListener.onInfoError(4, null);
                            }
                        }
                    }
                }
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }
       
    /**
     * Surface events and preview frames for the SurfaceView path.
     */
    class VideoSurfaceViewCallback 
            implements SurfaceHolder.Callback, Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // hand the frame to the task thread and give the buffer back to the camera
            boolean posted = false;
            if (mTaskHandler != null && data != null) {
                // The frame array travels as the message object, with its length in arg1, so
                // encoding runs on the task thread and not on the camera callback. The task thread
                // gives the array back to the camera once it is encoded.
                posted = mTaskHandler.sendMessage(mTaskHandler.obtainMessage(HANDLE_RECORD_DATA, data.length, 0, data));
            }

            // A frame that could not be posted returns its buffer here, so the camera keeps all
            // three buffers in circulation.
            if (camera != null && !posted) {
                camera.addCallbackBuffer(data);
            }
        }
        

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Preview starts only if a camera is already open; otherwise nothing is saved or
            // posted.
            if (mCameraInstance != null) {
                mSView.setWillNotDraw(false);
                // restart camera preview on the task thread
                mSurfaceHolder = holder;
                mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                if (mTaskHandler != null) {
                    mTaskHandler.sendEmptyMessage(HANDLE_PREVIEW);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Preview is stopped and started again on every surface change; failures reach the
            // caller as code 4.
            if (mSView.getHolder().getSurface() == null){
              // preview surface does not exist
              return;
            }
            
            // restart preview
            if(mCameraInstance != null) {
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
        }

        /**
         * A running recording is stopped synchronously with force before the surface goes. The
         * callback is then removed, so this holder's later events reach it only after onResume.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // stop a running record before the surface goes away
            if (isRecording) {
                // With sync and force set, the recorder is released before this returns.
                try {
                    stopRecord(true, true);
                } catch (VideoRecordException e) {
                    e.printStackTrace();
                }
            }
            holder.removeCallback(this);
        }
    }
    
  
    /**
     * Decodes the taken picture, rotates it by the display orientation and scales it by preview
     * size over picture size, then writes it as JPEG when the path ends in jpg or jpeg, else as
     * PNG, at quality 100. Preview is restarted since taking a picture stops it, and the listener
     * hears true or false.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			File pictureFile = new File(mTakePicturesPath);
			Bitmap img = null;
			try {
				img = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				int w = img.getWidth();
				int h = img.getHeight();
				// 计算缩放比例（预览长宽/图片保存长宽）
				float scaleWidth = 1;
				float scaleHeight = 1;
				// For a 90 or 270 degree display the preview width and height are swapped against
				// the picture's.
				if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
					scaleWidth = (float) mPreviewHeight / (float) w;
					scaleHeight = (float) mPreviewWidth / (float) h;
				} else {
					scaleWidth = (float) mPreviewWidth / (float) w;
					scaleHeight = (float) mPreviewHeight / (float) h;
				}
				Matrix m = new Matrix();
				m.preRotate(mDisplayOrientation);// 旋转
				m.postScale(scaleWidth, scaleHeight);// 缩放
				Log.i("mTakePictures", "width:" + w + " height:" + h
						+ " scaleWidth:" + scaleWidth + " scaleHeight:"
						+ scaleHeight);
				img = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
						img.getHeight(), m, true);
				if (FileUtils.getPathExtension(mTakePicturesPath).equalsIgnoreCase("jpeg")
						|| FileUtils.getPathExtension(mTakePicturesPath).equalsIgnoreCase("jpg")) {
					FileUtils.compressBitmap(img, Bitmap.CompressFormat.JPEG,
							mTakePicturesPath, 100);
				} else {
					FileUtils.compressBitmap(img, Bitmap.CompressFormat.PNG,
							mTakePicturesPath, 100);
				}
				
				//begin preview
				startPreview();
				
				if (mOnRecordDataListener != null) {
					mOnRecordDataListener.onTakePicturesData(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mOnRecordDataListener != null) {
					mOnRecordDataListener.onTakePicturesData(false);
				}
			} finally {
                // The bitmap is recycled in every outcome, including after a decode or write
                // failure.
                if (img != null && !img.isRecycled()) {
                    img.recycle();
                }
                // 回收缓存
                System.gc();
            }
		}
	};
	
	//GPUImage -- begin
	private OnPreviewFrameListener mOnPreviewFrameListener = new OnPreviewFrameListener() {
		@Override
		public void onPreviewFrame(byte[] data, int width, int height) {
			// GPUImage frames are encoded on its callback with record_video_data2, skipping the
			// task thread. Unlike the SurfaceView path, the data listener gets every frame,
			// recording or not.
			if(mMediaRecorder != null && isRecording && !isPaused) {
				mVideoPacket.data = data;
              mVideoPacket.size = data.length;
              mVideoPacket.pts = System.currentTimeMillis() - record_start_time - paused_time;
              synchronized (VideoRecord2.this) {
                  if (mMediaRecorder != null) {
                      mMediaRecorder.record_video_data2(mVideoPacket);
                  }
              }
			}
			if(onVideoRecordOnDataListener != null) {
            	onVideoRecordOnDataListener.onVideoData(data);
            }
		}
	};
	//GPUImage -- end

	private OrientationEventListener mOrientationEventListener = null;
	/**
	 * Delivers native recorder events on the thread that built this object; releaseAll removes
	 * pending ones.
	 */
	private final Handler myHandler = new MyHandler(this);
    
	/**
	 * Static with a weak reference so a queued message does not keep the recorder alive; messages
	 * arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
        private final WeakReference<VideoRecord2> mr;

        public MyHandler(VideoRecord2 mediarecorder) {
            mr = new WeakReference<VideoRecord2>(mediarecorder);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Event type is read from the bundle, not msg.what; error events carry ret_code and
            // statistics events carry statistics_content.
            int event_type = data.getInt("event_type");
            
            VideoRecord2 recorder = mr.get();
            if (recorder != null) {
            	switch (event_type) {
                case MediaNative.libffmpeg_event_media_record_error: {
                    int ret = data.getInt("ret_code");
                    recorder.mrListener.onInfoError(3, "ret: " + ret);
                    break;
                }
                case MediaNative.libffmpeg_event_media_record_stopped: {
                	recorder.mrListener.onInfoError(2, "");
                    break;
                }
                case MediaNative.libffmpeg_event_media_record_statistics: {
                    recorder.mrListener.onInfoError(6,
                            data.getString("statistics_content"));
                    break;
                }
                default:
                    break;
            	}
                super.handleMessage(msg);
            }
        }
    }
    
}
