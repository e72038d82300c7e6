/*
 * Defines what callers can do with a camera video recorder. It covers output file and audio/video
 * encoding setup, starting, pausing and stopping, camera control such as preview size, torch,
 * focus, zoom and switching, and listeners for data, touch and info or error events. It also
 * declares the shared event codes, focus modes, zoom directions and camera ids that
 * implementations and callers exchange.
 */
package com.zalsaza.mediarecord2;

import android.hardware.Camera;

import com.zalsaza.mediarecord.AudioRecordRaw;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mediarecord.VideoRecordOnDraw;
import com.zalsaza.mediarecord.VideoRecordOnTouch;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public interface IVideoRecord {
	/**
	 * Event codes used for focus and zoom notifications. They sit next to ZOOM_IN, ZOOM_OUT and
	 * DOUBLE_EVENT in the 0x89 to 0xa2 range.
	 */
	public static final int FOCUS_EVENT_DONE = 0x89;
	public static final int FOCUS_EVENT = 0x90;
	public static final int ZOOM_EVENT = 0x91;
	
	public static final int FOCUS_MODE_AUTO = 0x00;
	public static final int FOCUS_MODE_CONTINUOUS_VIDEO = 0x01;
	
	public static final int VIDEO_RECORD_VER_10 = 1;
	public static final int VIDEO_RECORD_VER_20 = 2;
	
	public static final int DOUBLE_EVENT = 0xa2;// double touch event
	
	/**
	 * Frame-rate limits published to callers. The interface itself does not enforce them.
	 */
	public static final int MAX_FRAME_RATE = 30;
	public static final int MIN_FRAME_RATE = 1;
	
	public static final int ZOOM_IN = 0xa0;
	public static final int ZOOM_OUT = 0xa1;
	
	/**
	 * These equal the facing constants of android.hardware.Camera.CameraInfo, so they can be
	 * compared directly with CameraInfo.facing.
	 */
	public static final int FRONT_CAMERA = Camera.CameraInfo.CAMERA_FACING_FRONT;
	public static final int BACK_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	//获取最小录制时间
	public long getMinRecordTime();
	public void setMinRecordTime(long time);
	
	public void setRecordOutputFile(String outputFile);

	public String getRecordOutputFile();
	
	/**
	 * Declared to throw the checked VideoRecordException, so callers must handle a rejected
	 * configuration.
	 */
	public void setRecordVideo(int video_width, int video_height, int video_frame_rate, int video_bitrate) throws VideoRecordException;
	public void setRecordAudio(boolean enable_audio, int audio_sample_rate, int audio_channels, int audio_bitrate);
	public void enableAudioWhileRecording(boolean enable);
	public void enableVideoWhileRecording(boolean enable)throws VideoRecordException;
	public void startRecord()throws VideoRecordException;
	public boolean stopRecord()throws VideoRecordException;
	/**
	 * Overload of stopRecord that adds two flags for quitting and for graceful exit.
	 */
	public boolean stopRecord(boolean bQuit, boolean graceful_exit)throws VideoRecordException;
	public void onResume()throws VideoRecordException;
	
	@Deprecated
	public void setVideoRecordOnDrawListener(VideoRecordOnDraw listener);
	
	public void setVideoRecordOnDataListener(VideoRecordOnData listener);
	
	public void setFilter(GPUImageFilter filter);

	public void setRecordingPaused(boolean paused);
	
	public boolean getRecordState();
	public boolean getPausedStatus();
	public int getCurCamera();
	public void setOnVideoRecordTouchListener(VideoRecordOnTouch listener);
	public void changeFocusMode(String mode);
	public Camera.Parameters getCameraParameters();
	public void setCameraParameters(Camera.Parameters cfg);
	
	public void setOnInfoErrorListener(MediaRecordOnInfoError listener);
	
	/**
	 * Ratio of the recorded video's width to its height, returned as a double.
	 */
	public double GetOutputVideoAspectRatio();
	public int getPreviewWidth();
	public int getPreviewHeight();
	public void setAudioRawDataListener(AudioRecordRaw.AudioRecordRawOnData listener);
	
	public void setPreviewSize(int preview_width, int preview_height)throws VideoRecordException;
	public void enableTorch(boolean bEnable);
	
	public void enableTouchFocus(boolean bEnable);
	public void enableZoom(boolean bEnable);
	public void switchCamera(int camera_id)throws VideoRecordException;
	public void releaseAll();
	public int getVideoRecordVersion();
	@Deprecated
	public boolean isUseMiddlePart();
	@Deprecated
	public void useMiddlePart();
}
