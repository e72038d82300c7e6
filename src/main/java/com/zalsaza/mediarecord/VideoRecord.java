package com.zalsaza.mediarecord;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zalsaza.mrlog.MRLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * SurfaceView that owns at most one open Camera and one MediaRecorder at a time; uninit() releases
 * both, and surfaceDestroyed calls it.
 */
public class VideoRecord extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "VideoRecord";
	
	public static final int RECORD_ERROR = -1;
	public static final int MAX_DURATION_REACHED = 0x01;
	public static final int MAX_FILESIZE_REACHED = 0x02;
	public static final int BACK_CAMERA = Camera.CameraInfo.CAMERA_FACING_BACK; // 0
	public static final int FRONT_CAMERA = Camera.CameraInfo.CAMERA_FACING_FRONT; // 1
	public static final int FOCUS_EVENT = 0x01;
	public static final int ZOOM_EVENT = 0x02;
	public static final int ZOOM_IN = 0x03;
	public static final int ZOOM_OUT = 0x04;
	public static final int QUALITY_LOW = CamcorderProfile.QUALITY_LOW;
	public static final int QUALITY_HIGH = CamcorderProfile.QUALITY_HIGH;
	
	/**
	 * These stay -1 until checkSDKVersion runs on API 14 or later. They are static, so every
	 * instance shares whatever the last call assigned.
	 */
	public static int QUALITY_QVGA = -1;
	public static int QUALITY_QCIF = -1;
	public static int QUALITY_CIF = -1;
	public static int QUALITY_480P = -1;
	public static int QUALITY_720P = -1;
	public static int QUALITY_1080P = -1;
	private static final int QUALITY_INVALID = -1;
	
	/**
	 * Static, so the most recently constructed instance decides the value.
	 */
	private static boolean mInitSuccess = false;

	private int display_orientation; // how much to rotate preview to get natural orientation, in degrees
	private Matrix camera_to_preview_matrix = new Matrix();
	private Matrix preview_to_camera_matrix = new Matrix();
	/**
	 * Half the side of the focus box in camera area units, where the axis runs from -1000 to 1000.
	 * The box is 100 x 100 units.
	 */
	private int focus_size = 50; // range [-1000,1000]
	private CamcorderProfile profile; // camcorder profile of current camera
	private int cameraId = BACK_CAMERA;
	private Camera camera = null;
	private Camera.CameraInfo camera_info = new Camera.CameraInfo();
	private MediaRecorder mMediaRecorder = null;
	private boolean isRecording = false;
	private long minimum_record_time = 500; // ms
	private long record_start_time;
	private boolean mTouchFocus = true;
	private boolean mEnableZoom = true;
	private boolean mZoomStatus = false;
	
	private int mMaxDuration = 0;
	private String mOutputFile = null;
	private int mMaxFileSize = 0;
	private boolean mEnableAudio = true;
	private int mResolution = QUALITY_INVALID;
	private int mVideoBitrate = 0;
	
	private MediaRecordOnInfoError onInfoErrorListener = null;
	private VideoRecordOnTouch onVideoRecordTouchListener = null;
	private VideoRecordOnDraw onVideoRecordDrawListener = null;

	public VideoRecord(Context context, Bundle savedInstanceState) {
		super(context);
		MRLog.debug(this, "new VideoRecord");

		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		if(savedInstanceState != null)
		{
			MRLog.debug(this, "have savedInstanceState");
			cameraId = savedInstanceState.getInt("cameraId", BACK_CAMERA);
			MRLog.debug(this, "found cameraId: " + cameraId);
			// Any stored id other than 0 or 1 falls back to the back camera.
			if(cameraId != CameraInfo.CAMERA_FACING_FRONT && cameraId != CameraInfo.CAMERA_FACING_BACK)
			{
				MRLog.warn(this, "cameraId not valid for " + Camera.getNumberOfCameras() + " cameras!");
				MRLog.warn(this, "use CameraInfo.CAMERA_FACING_BACK instead");
				cameraId = CameraInfo.CAMERA_FACING_BACK;
			}
		}
		
		checkSDKVersion();
		mInitSuccess = init();
		
		// The touch listener is only installed when the first init succeeds; a later successful
		// switchCamera does not install it.
		if(mInitSuccess)
		{
			setOnTouchListener(new OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View view, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// A down counts as the second tap of a double tap when it follows the
						// previous up by at most 200 ms and lies within 100 px of it.
						if (mPreviousUpEvent != null && mCurrentDownEvent != null
								&& isConsideredDoubleTap(mCurrentDownEvent, mPreviousUpEvent, event)) {
							touchZoom(event.getX(), event.getY());
						}

						// obtain() hands out a pooled copy, so the held copy is recycled before it
						// is replaced.
						if (mCurrentDownEvent != null) {
							mCurrentDownEvent.recycle();
						}
						mCurrentDownEvent = MotionEvent.obtain(event);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (mPreviousUpEvent != null) {
							mPreviousUpEvent.recycle();
						}
						mPreviousUpEvent = MotionEvent.obtain(event);
						// Every up focuses, including the up of a double tap that has just zoomed.
						touchFocus(event.getX(), event.getY());
					}

					return true;
				}
			});
		}
	}

	/**
	 * Query camera parameters.
	 * @return Camera parameters of opened camera, or null if no camera is open.
	 */
	public Parameters getCameraParameters() {
		Parameters parameters = null;
		if(camera != null)
			parameters = camera.getParameters();
		return parameters;
	}

	/**
	 * Set camera parameters.
	 * @param params
	 *            Camera parameters to set.
	 */
	public void setCameraParameters(Parameters params) {
		MRLog.debug(this, "setCameraParameters: " + params.toString());
		if (camera == null) {
			MRLog.debug(this, "camera not opened!");
			return;
		}

		try {
			camera.setParameters(params);
			MRLog.debug(this, "done");
		} catch (RuntimeException e) {
			MRLog.error(this, "failed to set parameters: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Is support camera.
	 * @param cameraId
	 *            CameraInfo.CAMERA_FACING_BACK or
	 *            CameraInfo.CAMERA_FACING_FRONT.
	 * @return true:supported  false:not supported
	 */
	public static boolean isCameraSupported(int cameraId) {
		return CameraHelper.isCameraSupported(cameraId);
	}

	/**
	 * Is support quality.
	 * 
	 * @param quality
	 *            QUALITY_LOW or QUALITY_HIGH
	 * @return true:supported false:not supported
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public static boolean isQualitySupported(int quality) {
		// QUALITY_LOW and QUALITY_HIGH always report true. Other qualities need API 11 or later
		// and a matching profile.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& CamcorderProfile.hasProfile(quality)) || quality == QUALITY_LOW || quality == QUALITY_HIGH)
			return true;
		else
			return false;
	}

	/**
	 * Get current camera.
	 * 
	 * @return BACK_CAMERA or FRONT_CAMERA
	 */
	public int getCurCamera() {
		return cameraId;
	}

	/**
	 * switch camera between back_camera and front_camera.
	 * 
	 * @param cur_id
	 *            CameraInfo.CAMERA_FACING_BACK or
	 *            CameraInfo.CAMERA_FACING_FRONT.
	 * @return true:success fail:failed
	 */
	public boolean switchCamera(int cur_id) {
		boolean ret = true;
		
		// Asking for the current camera returns true without reopening it.
		if(cameraId != cur_id)
		{
			if(!isCameraSupported(cur_id))
			{
				ret = false;
			}
			else
			{
				// release all resources
				uninit();
				
				// cameraId is updated even if init fails, so getCurCamera reports the requested
				// camera.
				cameraId = cur_id;
				if(init())
				{
					try {
						camera.setPreviewDisplay(this.getHolder());
						camera.startPreview();
					} catch (IOException e) {
						MRLog.debug(this, "Error switchCamera preview: "
								+ e.getMessage());	
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Turn the camera torch on or off.
	 * 
	 * @param enable
	 *            true:enable flash;false:disable flash
	 */
	public void enableTorch(boolean enable) {
		if (camera != null) {
			Parameters param = camera.getParameters();
			param.setFlashMode(enable ? Parameters.FLASH_MODE_TORCH
					: Parameters.FLASH_MODE_OFF);
			setCameraParameters(param);
		}
	}
	
	/**
	 * Enable camera touch focus.
	 * 
	 * @param enable
	 *            true:enable disable:disable
	 */
	public void enableTouchFocus(boolean enable) {
		mTouchFocus = enable;
	}
	
	/**
	 * Enable camera zoom in and zoom out.
	 * 
	 * @param enable
	 *            true:enable disable:disable
	 */
	public void enableZoom(boolean enable) {
		mEnableZoom = enable;
	}
	
	/**
	 * Gets preview width of the camera.
	 * 
	 * @return Camera preview width, or 0 if no camera is open.
	 */
	public int getPreviewWidth() {
		
		int width = 0;
		if (camera != null) {
			Parameters param = camera.getParameters();
			// At 90 or 270 degrees the preview is shown rotated, so width and height swap. A
			// 640x480 preview at 90 degrees reports width 480 and height 640.
			if(display_orientation==0 || display_orientation==180)
				width = param.getPreviewSize().width;
			else
				width = param.getPreviewSize().height;
		}
		
		return width;
	}
	
	/**
	 * Gets preview height of the camera.
	 * 
	 * @return Camera preview height, or 0 if no camera is open.
	 */
	public int getPreviewHeight() {
		
		int height = 0;
		if (camera != null) {
			Parameters param = camera.getParameters();
			if(display_orientation==90 || display_orientation==270)
				height = param.getPreviewSize().width;
			else
				height = param.getPreviewSize().height;
		}
		
		return height;
	}
	
	/**
	 * Sets the maximum recording duration.
	 * 
	 * @param max_duration_ms
	 *            The maximum recording duration in milliseconds.
	 */
	public void setRecordMaxDuration(int max_duration_ms) {
		mMaxDuration = max_duration_ms;
	}
	
	/**
	 * Sets the path of the file to be written.
	 * 
	 * @param file_name
	 *            Pass in the full path of the file to be written.
	 */
	public void setRecordOutputFile(String file_name) {
		mOutputFile = file_name;
	}
	
	/**
	 * Get video file path.
	 * 
	 * @return video file path name
	 */
	public String getRecordOutputFile() {
		return mOutputFile;
	}
	
	/**
	 * Sets the maximum file recording file size.
	 * 
	 * @param file_size
	 *            Maximum file size in bytes.
	 */
	public void setRecordMaxFileSize(int file_size) {
		mMaxFileSize = file_size;
	}
	
	/**
	 * Set an instance of MediaRecordOnInfoError class to receive information and error messages.
	 * 
	 * @param info_error
	 *            MediaRecordOnInfoError class instance.
	 */
	public void setOnInfoErrorListener(MediaRecordOnInfoError info_error) {
		onInfoErrorListener = info_error;
	}
	
	public void setOnVideoRecordTouchListener(VideoRecordOnTouch touch) {
		onVideoRecordTouchListener = touch;
	}
	
	private MotionEvent mPreviousUpEvent;
	private MotionEvent mCurrentDownEvent;
	/**
	 * Double-tap window in ms. The distance limit of 10000 is 100 px squared.
	 */
	private final int DOUBLE_TAP_TIMEOUT = 200;
	private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp,
			MotionEvent secondDown) {
		if (secondDown.getEventTime() - firstUp.getEventTime() > DOUBLE_TAP_TIMEOUT) {
			return false;
		}

		int deltaX = (int) firstUp.getX() - (int) secondDown.getX();
		int deltaY = (int) firstUp.getY() - (int) secondDown.getY();
		return deltaX * deltaX + deltaY * deltaY < 10000;
	}
	
	/**
	 * Set the recording video parameters.
	 * 
	 * @param resolution
	 *            QUALITY_HIGH, QUALITY_LOW, QUALITY_QVGA, QUALITY_QCIF, QUALITY_CIF,
	 *            QUALITY_480P, QUALITY_720P, QUALITY_1080P
	 * @param video_bitrate
	 *            Video bitrate; values of 0 or less keep the profile's bitrate.
	 */
	public void setRecordVideo(int resolution, int video_bitrate) {
		// A new resolution reopens the camera so that the preview size matches the profile, and
		// restarts its preview. The same value keeps the open camera.
		if(mResolution != resolution)
		{
			mResolution = resolution;
			
			uninit();
			init();
			surfaceCreated(getHolder());
		}
		
		mVideoBitrate = video_bitrate;
	}
	
	/**
	 * Set the recording audio parameters.
	 * 
	 * @param enable
	 *            true = open sound recording; false = not recording.
	 */
	public void setRecordAudio(boolean enable) {
		mEnableAudio = enable;
	}
	
	/**
	 * Restore the default recording parameters and reopen the camera.
	 */
	public void resetRecord() {
		
		// This also resets mResolution to 480P on API 14 or later, and to QUALITY_LOW otherwise.
		checkSDKVersion();
		
		mEnableAudio = true;
		mVideoBitrate = 0;
		mOutputFile = null;
		mMaxDuration = 0;
		mMaxFileSize = 0;
		
		uninit();
		init();
		surfaceCreated(getHolder());
	}
	
	/**
	 * Start recording 
	 * 
	 * @return true:success false:failed
	 */
	public boolean startRecord() {
		
		boolean ret = true;
		// Calling start while already recording still returns true.
		if (isRecording) {
			MRLog.debug(this, "record has been started!");
		} else {
			if(camera != null) {
				try {
					if(prepareRecorder() == true)
					{
						try {
							mMediaRecorder.start();
						} catch (IllegalStateException e) {
							Log.e(TAG, e.getMessage());
							// Releasing the recorder also relocks the camera that prepareRecorder
							// unlocked.
							releaseMediaRecorder();
							return false;
						}
						isRecording = true;
						// stopRecord compares against this to refuse stops within
						// minimum_record_time.
						record_start_time = System.currentTimeMillis();
					}
					else
					{
						Log.e(TAG, "prepareRecorder fail\n");
						ret = false;
					}
				} catch (RuntimeException e) {
					MRLog.debug(this, e.getMessage());
					// Also relocks the camera if prepareRecorder had unlocked it.
					releaseMediaRecorder();
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Stop recording.
	 * 
	 * @return true:success false:failed
	 */
	public boolean stopRecord() {
		
		boolean ret = true;
		if (!isRecording) {
			MRLog.debug(this, "record has been stopped!");
		} else {
			ret = false;
			if (camera != null && mMediaRecorder != null && isRecording) {
				// A stop within 500 ms returns false and recording continues, so the caller has to
				// call stop again later.
				if (System.currentTimeMillis() - record_start_time < minimum_record_time) {
					MRLog.warn(this, "presses to stop too quickly, ignore!");
				} else {
					try {
						mMediaRecorder.stop();
						releaseMediaRecorder();
						ret = true;
					} catch (RuntimeException e) {
						// RuntimeException means it is too short to be stopped, just ignore it
						Log.e(TAG, e.getMessage());
						// The recorder is released and isRecording cleared even though stop failed,
						// so a new start is not blocked.
						releaseMediaRecorder();
						isRecording = false;
						MRLog.flush();
						return false;
					}
					isRecording = false;
					MRLog.flush();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Get the recording status.
	 * 
	 * @return true:recording false:stopped
	 */
	public boolean getRecordState() {
		return isRecording;
	}
	
	private boolean prepareRecorder() {
		boolean ret = false;
		
		if(camera != null)
		{
			mMediaRecorder = new MediaRecorder();
			// The camera must be unlocked before MediaRecorder.setCamera can use it.
			camera.unlock();

			mMediaRecorder.setCamera(camera);
			mMediaRecorder.setPreviewDisplay(this.getHolder().getSurface());
			// The file is tagged with the same rotation as the preview, so playback matches what
			// the user saw. The front camera's preview angle is mirror-compensated; the file's is not.
			mMediaRecorder.setOrientationHint(camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					? (360 - display_orientation) % 360 : display_orientation);
			
			if(mEnableAudio)
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			
			// setProfile must come after the audio and video sources are set, because it also sets
			// the output format and encoders. Its audio encoder needs an audio source, so without
			// sound the video settings are taken from the profile one by one.
			profile = CamcorderProfile.get(cameraId, mResolution);
			if (mEnableAudio) {
				mMediaRecorder.setProfile(profile);
			} else {
				mMediaRecorder.setOutputFormat(profile.fileFormat);
				mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
				mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
				mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
				mMediaRecorder.setVideoEncoder(profile.videoCodec);
			}

			// After the profile, which sets its own bitrate.
			if(mVideoBitrate > 0) {
				mMediaRecorder.setVideoEncodingBitRate(mVideoBitrate);
			}
			
			// The generated path is kept in mOutputFile, so later recordings reuse it until
			// setRecordOutputFile or resetRecord changes it.
			if(mOutputFile == null) {
				// 2: video media type
				mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO).toString();
			}
			mMediaRecorder.setOutputFile(mOutputFile);

			// Zero means no duration limit; the same holds for file size below.
			if(mMaxDuration > 0)
				mMediaRecorder.setMaxDuration(mMaxDuration);
			
			if(mMaxFileSize > 0)
				mMediaRecorder.setMaxFileSize(mMaxFileSize);
			
			mMediaRecorder.setOnInfoListener(new OnInfoListener() {
				public void onInfo(MediaRecorder mr, int what, int extra) {
					MRLog.debug(this, "onInfo: what:" + what + ". extra:"
							+ extra);
					int new_what = 0;
					// Only the duration and file size limits stop recording and notify the
					// listener; other info codes are ignored.
					switch (what) {
						case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
							new_what = MAX_DURATION_REACHED;
							break;
						case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
							new_what = MAX_FILESIZE_REACHED;
							break;
						default:
							return;
					}
					// stopRecord may refuse if the limit fires within 500 ms of the start.
					stopRecord();
					if (onInfoErrorListener != null)
						onInfoErrorListener.onInfoError(new_what, null);
				}
			});
			mMediaRecorder.setOnErrorListener(new OnErrorListener() {

				public void onError(MediaRecorder mr, int what, int extra) {
					MRLog.error(this, "onError: what:" + what + ". extra:"
							+ extra);
					stopRecord();
					// Every recorder error is reported as RECORD_ERROR, and what and extra are
					// dropped.
					int new_what = RECORD_ERROR;
					if (onInfoErrorListener != null)
						onInfoErrorListener.onInfoError(new_what, null);
				}
			});
			
			try {
				mMediaRecorder.prepare();
				ret = true;
			} catch (IllegalStateException e) {
				Log.e(TAG, "IllegalStateException preparing MediaRecorder: "
						+ e.getMessage());
				releaseMediaRecorder();
			} catch (IOException e) {
				Log.e(TAG, "IOException preparing MediaRecorder: "
						+ e.getMessage());
				releaseMediaRecorder();
			}
		}
		return ret;
	}
	
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			// reset before release returns the recorder to idle whatever state it was in.
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			// The camera is relocked only when a recorder existed, matching the unlock done in
			// prepareRecorder.
			if (camera != null)
				camera.lock();
		}
	}
	
	private void setCameraDisplayOrientation() {
		if (camera != null) {
			// The view's Context must be an Activity, or this cast throws.
			int rotation = ((Activity)this.getContext()).getWindowManager().getDefaultDisplay().getRotation();
			int degrees = 0;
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
			// Front camera with sensor orientation 270 and display rotation 90: (270+90)%360 = 0,
			// then (360-0)%360 = 0. Back camera with orientation 90 and rotation 0 gives 90.
			if (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (camera_info.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else { // back-facing
				result = (camera_info.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(result);
			display_orientation = result;
		}
	}
	
	/** Calculates the matrix for transforming from the original camera
	 *  coordinates to preview coordinates. (-1000, 1000) to screen width/height
	 */
	private void calculateCameraToPreviewMatrix() {
		camera_to_preview_matrix.reset();
		// camera_info is refreshed here so that the mirror flag follows the current camera.
		Camera.getCameraInfo(cameraId, camera_info);
		boolean mirror = (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Order is mirror, rotate, scale, then translate. On a 1080x1920 view, back camera at 90
		// degrees, camera point (1000,0) rotates to (0,1000), scales to (0,960) and moves to
		// (540,1920).
		camera_to_preview_matrix.setScale(mirror ? -1 : 1, 1);
		camera_to_preview_matrix.postRotate(display_orientation);
		camera_to_preview_matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
		camera_to_preview_matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
	}
	
	/** Calculates the matrix for transforming from preview coordinates to
	 *  original camera coordinates.
	 */
	private void calculatePreviewToCameraMatrix() {
		calculateCameraToPreviewMatrix();
		// Before layout, getWidth and getHeight are 0 and the matrix cannot be inverted. The
		// failure is only logged, and the previous inverse stays in use.
		if( !camera_to_preview_matrix.invert( preview_to_camera_matrix ) ) {
			MRLog.debug(this, "calculatePreviewToCameraMatrix failed to invert matrix!?");
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	private ArrayList<Area> getAreas(float x, float y) {
		float[] coords = {x, y};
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
		// The box is shifted, not shrunk, to stay within [-1000,1000]. focus_x 980 gives right
		// 1030, which becomes right 1000 and left 900.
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

		ArrayList<Area> areas = new ArrayList<Area>();
		// 1000 is the highest area weight.
		areas.add(new Area(rect, 1000));
		return areas;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	private void touchFocus(float x, float y) {
		if (camera != null && mTouchFocus) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				MRLog.debug(this, "touch focus is not support");
			} else {
				try {
					Camera.Parameters parameters = camera.getParameters();
					String focus_mode = parameters.getFocusMode();
					// Focus areas are only set in continuous-video or auto mode; otherwise only
					// metering follows the touch.
					if (parameters.getMaxNumFocusAreas() != 0
							&& focus_mode != null
							&& (focus_mode
									.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) || focus_mode
									.equals(Camera.Parameters.FOCUS_MODE_AUTO))) {
						MRLog.debug(this, "set focus area");
						ArrayList<Area> areas = getAreas(x, y);

						parameters.setFocusAreas(areas);
						// also set metering areas
						if (parameters.getMaxNumMeteringAreas() == 0) {
							MRLog.debug(this, "metering areas not supported");
						} else {
							MRLog.debug(this, "set metering area");
							parameters.setMeteringAreas(areas);
						}
						setCameraParameters(parameters);
					} else if (parameters.getMaxNumMeteringAreas() != 0) {
						MRLog.debug(this, "set metering area");
						ArrayList<Area> areas = getAreas(x, y);
						parameters.setMeteringAreas(areas);
						setCameraParameters(parameters);
					}
					// Starts a focus pass with no callback once the new areas are applied.
					camera.autoFocus(null);
				} catch (RuntimeException e) {
					// just in case something has gone wrong
					MRLog.debug(this, "failed to focus");
					// On failure the touch listener is not notified.
					return;
				}

				if (onVideoRecordTouchListener != null)
					onVideoRecordTouchListener.onMyTouch(FOCUS_EVENT, (int)x, (int)y, 0);
			}
		} else {
			MRLog.debug(this, "touch focus is not ready");
		}
	}
	
	private void touchZoom(float x, float y) {
		// zoom only works when the camera is open and zoom is enabled
		if (camera != null && mEnableZoom) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				if (parameters.isZoomSupported()) {
					MRLog.debug(this, "set zoom");

					// Each double tap toggles between the maximum zoom and no zoom.
					if (mZoomStatus == false)// maximum
						parameters.setZoom(parameters.getMaxZoom());
					else
						parameters.setZoom(0);

					setCameraParameters(parameters);
				}
			} catch (RuntimeException e) {
				MRLog.error(this, "failed to set zoom");
				return;
			}

			// The toggle flips even when zoom is unsupported, so the reported ZOOM_IN or ZOOM_OUT
			// follows taps, not the lens.
			mZoomStatus = !mZoomStatus;
			if (onVideoRecordTouchListener != null)
				onVideoRecordTouchListener.onMyTouch(ZOOM_EVENT, (int)x, (int)y, mZoomStatus ? ZOOM_IN : ZOOM_OUT);
		} else {
			MRLog.debug(this, "zoom is not ready");
		}
	}

	public void setVideoRecordOnDrawListener(VideoRecordOnDraw draw) {
		onVideoRecordDrawListener = draw;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, tell the camera where to draw.
		if (camera != null) {
			try {
				// A SurfaceView skips onDraw by default; this lets the draw listener paint.
				this.setWillNotDraw(false);
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				MRLog.error(this, "Error setting camera preview: " + e.getMessage());
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops a running recording and releases the camera and recorder. surfaceCreated does nothing while camera is null, so
		// reopening goes through init via switchCamera, setRecordVideo or resetRecord.
		uninit();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (this.getHolder().getSurface() == null)
			return;

		if (camera != null) {
			try {
				// The preview may not be running yet, so errors while stopping it are ignored
				// before reattaching to the changed surface.
				camera.setPreviewDisplay(null);
				camera.stopPreview();
			} catch (Exception e) {
			}

			try {
				camera.setPreviewDisplay(this.getHolder());
				camera.startPreview();
			} catch (Exception e) {
				MRLog.debug(this, "Error starting camera preview: " + e.getMessage());
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void checkSDKVersion()
	{
		// 14 is ICE_CREAM_SANDWICH, the level at which these profile constants exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{	
			// quality constants use Camcorder Profile
			QUALITY_QVGA = CamcorderProfile.QUALITY_QVGA;
			QUALITY_QCIF = CamcorderProfile.QUALITY_QCIF;
			QUALITY_CIF = CamcorderProfile.QUALITY_CIF;
			QUALITY_480P = CamcorderProfile.QUALITY_480P;
			QUALITY_720P = CamcorderProfile.QUALITY_720P;
			QUALITY_1080P = CamcorderProfile.QUALITY_1080P;
			mResolution = QUALITY_480P;
		}
		else
		{
			mResolution = QUALITY_LOW;
		}
	}
	
	@SuppressLint("NewApi")
	private boolean init()
	{
		boolean ret = true;

		// Open the back or front camera depending on cameraId
		if (cameraId == BACK_CAMERA) {
			camera = CameraHelper.getDefaultBackFacingCameraInstance();
		} else {
			camera = CameraHelper.getDefaultFrontFacingCameraInstance();
		}
		
		if (camera == null) {
			MRLog.debug(this, (cameraId == BACK_CAMERA ? "facing-back" : "facing-front") + " camera open fail");
			ret = false;
		}
		else
		{
			// Find camera_info
			Camera.getCameraInfo(cameraId, camera_info);
			setCameraDisplayOrientation();
			
			// check is support quality or not
			Parameters parameters = camera.getParameters();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// An unsupported quality falls back to QUALITY_LOW, which is always accepted.
				if (!CamcorderProfile.hasProfile(cameraId, mResolution))
					mResolution = QUALITY_LOW;
			}
			else
				mResolution = QUALITY_LOW;
		
			profile = CamcorderProfile.get(cameraId, mResolution);

			// The preview uses the recording frame size, so the recorder gets frames of the size
			// it encodes.
			parameters.setPreviewSize(profile.videoFrameWidth,
					profile.videoFrameHeight);
			// Without a running preview some cameras refuse a focus pass.
			try {
				camera.autoFocus(null);
			} catch (RuntimeException e) {
				MRLog.debug(this, "autoFocus fail: " + e.getMessage());
			}
			List<String> focus = parameters.getSupportedFocusModes();
			// Prefer continuous-video, then auto; otherwise keep the camera's default focus mode.
			if (focus
					.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				MRLog.debug(this, "continuous-video set");
			} else if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				MRLog.debug(this, "auto set");
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				parameters.setRecordingHint(true);
			setCameraParameters(parameters);
		}
		return ret;
	}
	
	private void uninit()
	{
		// The recorder goes first, because releasing it relocks the camera before the camera
		// itself is released. A running recording is stopped first, so its file is finished.
		if (isRecording) {
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, "stop on release: " + e.getMessage());
			}
			isRecording = false;
		}
		releaseMediaRecorder(); // if you are using MediaRecorder, release it first		
		if (camera != null) {
			camera.stopPreview();
			camera.release(); // release the camera immediately
			camera = null;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (onVideoRecordDrawListener != null)
			onVideoRecordDrawListener.onMyDraw(canvas);
	}

}
