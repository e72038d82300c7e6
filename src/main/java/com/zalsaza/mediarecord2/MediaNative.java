/*
 * Loads the native media libraries and declares the JNI entry points that recorders and media
 * tools call. Every instance counts itself in a shared reference count, so the process-wide
 * EventHandler is attached to native code when the first instance is created and detached when the
 * last is released. An instance created with an Android Handler also registers that handler with
 * the EventHandler singleton, which lets it receive native events such as the record error,
 * stopped and statistics codes declared here. Parameters carries recorder settings across the JNI
 * boundary.
 */
package com.zalsaza.mediarecord2;

import android.os.Handler;

import com.zalsaza.common.CPUMemUtils;
import com.zalsaza.mrlog.MRLog;

public class MediaNative {
	
	public class MovieParameters {
		public int movie_width;
		public int movie_height;
	}
	
	public static final int VIDEO_CROP_TYPE_UP_LEFT = 0;
	public static final int VIDEO_CROP_TYPE_MIDDLE = 1;

	/**
	 * Command ids count up from libffmpeg_cmd_none, so snapshot_single is 1 and export is 7.
	 */
	public static final int libffmpeg_cmd_none = 0;
	public static final int libffmpeg_cmd_snapshot_single = libffmpeg_cmd_none + 1;
	public static final int libffmpeg_cmd_snapshot_multiple = libffmpeg_cmd_none + 2;
	public static final int libffmpeg_cmd_video_concat = libffmpeg_cmd_none + 3;
	public static final int libffmpeg_cmd_probe = libffmpeg_cmd_none + 4;
	public static final int libffmpeg_cmd_filter = libffmpeg_cmd_none + 5;
	public static final int libffmpeg_cmd_transcode = libffmpeg_cmd_none + 6;
	public static final int libffmpeg_cmd_export = libffmpeg_cmd_none + 7;

	/**
	 * Events are grouped in blocks of 1000 per feature, for example 3000 to 3002 for recording.
	 * AudioRecord's handler reacts to those three.
	 */
	public static final int libffmpeg_event_error = -1;
	public static final int libffmpeg_event_done = 0;
	public static final int libffmpeg_event_log = 1;
	// 截图结果
	public static final int libffmpeg_event_snapshot_single_progress = 1000;
	public static final int libffmpeg_event_snapshot_multiple_progress = 1001;
	// 视频拼接结果
	public static final int libffmpeg_event_video_concat_progress = 2000;
	// 视频录制结果
	public static final int libffmpeg_event_media_record_error = 3000;//发生异常停止
	public static final int libffmpeg_event_media_record_stopped = 3001;//已停止
	public static final int libffmpeg_event_media_record_statistics = 3002;//统计信息回调
	// 视频滤镜
	public static final int libffmpeg_event_filter_progress = 4000;
	// 视频预编码
	public static final int libffmpeg_event_transcode_progress = 5000;

	/**
	 * A non-static inner class, so it can only be created through a MediaNative instance.
	 */
	public class Parameters {
		public String filename;
		public boolean enable_video;
		public boolean enable_audio;
		public int video_width;
		public int video_height;
		public int video_frame_rate;
		public int video_gop_size;
		public int video_bitrate;
		public int video_rotate_angle;
		public int video_crop_type;
		public int surface_rotation;
		public int video_crf;
		
		public String[] metadata_keys;
		public String[] metadata_values;
		public int audio_format;
		public int audio_frame_samples;
		public int audio_bitrate;
		public int audio_sample_rate;
		public int audio_channels;

		//input info
		public int src_audio_sample_rate;
		public int src_audio_channels;
		
		public int src_video_width;
		public int src_video_height;
	}
	
	private Handler mEventHandler = null;

	/**
	 * Counts live instances across the process and is guarded by sync. Example: two instances
	 * raise it to 2, and releasing one leaves the handler attached until the second release brings
	 * it to 0.
	 */
	private static int ref_count = 0;
	private static String sync = "";

	static {
		try {
			System.loadLibrary("yuv");
			// Both branches load the same two libraries. The CPU check only decides whether a
			// warning is logged.
			if ((CPUMemUtils.getCPUInfo().mCPUFeature & CPUMemUtils.CPU_FEATURE_NEON) > 0) {
				System.loadLibrary("ffmpeg-neon");
				System.loadLibrary("ycmedia");
			} else {
				MRLog.warn("MediaNative", "non neon cpu!");
				System.loadLibrary("ffmpeg-neon");
				System.loadLibrary("ycmedia");
			}
		} catch (java.lang.UnsatisfiedLinkError e) {
			MRLog.error("MediaNative", "load so fail");
			e.printStackTrace();
		}
	}

	protected void init() {
		synchronized(sync) {
			if (ref_count == 0) {
				attach_event_handler(EventHandler.getInstance());
			}
			ref_count ++;
		}
	}

	protected void uninit() {
		synchronized(sync) {
			ref_count --;
			if (ref_count <= 0) {
				detach_event_handler();
			}
		}
	}

	/**
	 * Every constructor calls init, so each instance must be paired with exactly one release to
	 * keep ref_count balanced.
	 */
	public MediaNative() {
		init();
	}

	public MediaNative(Handler eventHandler) {
		init();
		mEventHandler = eventHandler;
		if (mEventHandler != null) {
			EventHandler.getInstance().addHandler(mEventHandler);
		}
	}

	/**
	 * Replaces a previously set handler, which stops receiving events.
	 */
	public void setHandler(Handler eventHandler) {
		if (mEventHandler != null) {
			EventHandler.getInstance().removeHandler(mEventHandler);
		}
		mEventHandler = eventHandler;
		if (mEventHandler != null) {
			EventHandler.getInstance().addHandler(mEventHandler);
		}
	}

	/**
	 * Each call decrements ref_count, so calling release twice on one instance would count it
	 * twice.
	 */
	public void release() {
		if (mEventHandler != null) {
			EventHandler.getInstance().removeHandler(mEventHandler);
		}
		uninit();
	}

	protected native void attach_event_handler(EventHandler handler);
	protected native void detach_event_handler();

	protected native String media_process(int cmd, String cmd_line);
	protected native void cancel_media_process();
	protected native String get_frame_filename(String filepath, int pos_ms);

	/**
	 * The recorder calls below take the long context value as their first argument. The decoder
	 * calls are static and take their own handle.
	 */
	protected native long media_recorder_create_ctx();
	protected native void media_recorder_destroy_ctx(long ctx);

	public static native long media_creat_decoder( String filePath, MovieParameters param);
	public static native void media_stop_decoder(long ctx);
	public static native int media_read_frame(long ctx, int[] buffer);
	public static native int media_get_video_width(long ctx);
	public static native int media_get_video_height(long ctx);
	protected native int media_recorder_set_params(long ctx, Parameters params);
	protected native int media_recorder_get_params(long ctx, Parameters params);
	protected native int media_recorder_start(long ctx);
	protected native int media_recorder_stop(long ctx, int flag);

	protected native int media_recorder_receive_video_data(long ctx, byte[] data, int size, long timestamp_ms);
	protected native int media_recorder_receive_video_data2(long ctx, byte[] data, int size, long timestamp_ms);
	protected native int media_recorder_receive_audio_data(long ctx, byte[] data, int size, long timestamp_ms);
}
