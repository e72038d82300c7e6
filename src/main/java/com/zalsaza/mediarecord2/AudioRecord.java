/*
 * Records microphone audio to an MP3 or AAC file through a MediaRecord recorder, with optional
 * pause and an event callback. setAudioFormat and setOutputFile store settings, and startRecord
 * hands them to prepareRecorder, which starts an AudioRecordRaw source and configures the
 * recorder. Each captured buffer arrives on the raw source's callback, gets a millisecond pts, and
 * is passed to the recorder under this object's lock. Stop and error events come back through
 * myHandler, which clears isRecording and releases both objects. A new source and recorder are
 * built on every start.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalsaza.common.FileUtils;
import com.zalsaza.mediarecord.AudioRecordRaw;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.lang.ref.WeakReference;

public class AudioRecord {

	private static final String TAG = "AudioRecord";

	/**
	 * setAudioFormat accepts a format only when it lies strictly between START and END, so only
	 * MP3 (0x00010000) and AAC (0x00010001) pass.
	 */
	public static final int AUDIO_FORMAT_START = 0x0000ffff;
	public static final int AUDIO_FORMAT_MP3 = 0x00010000;
	public static final int AUDIO_FORMAT_AAC = 0x00010001;

	public static final int AUDIO_FORMAT_END = 0x00010002;

	public static final int AUDIO_SAMPLE_RATE_8000 = 8000;
	public static final int AUDIO_SAMPLE_RATE_16000 = 16000;
	public static final int AUDIO_SAMPLE_RATE_22050 = 22050;
	public static final int AUDIO_SAMPLE_RATE_44100 = 44100;

	private boolean mIsPaused = false;
	/**
	 * One packet object is reused for every buffer, so it is filled and consumed only inside the
	 * synchronized block of the data callback.
	 */
	private AudioPacket mAudioPacket = new AudioPacket();
	private long record_start_time;
	private String mOutputFile = null;
	private int mAudioFormat = AUDIO_FORMAT_MP3;
	private int mChannels = 1;
	private int mSampleRate = AUDIO_SAMPLE_RATE_44100;
	private int mAudioBitrate = 64000;
	private AudioRecordRaw mAudio;
	private MediaRecord mMediaRecorder;
	/**
	 * Volatile because the audio data callback reads it on the capture thread while the handler
	 * and start/stop calls write it.
	 */
	private volatile boolean isRecording;
	private AudioRecordRaw.AudioRecordRawOnData mAudioDataListener = null;
	private MediaRecordOnInfoError mInfoErrorListener = null;

	public void setOutputFile(String filename) {
		mOutputFile = filename;
	}

	public String getOutputFile() {
		return mOutputFile;
	}

	public int getAudioFormatType() {
		return mAudioFormat;
	}

	/**
	 * On success stores all four values and returns 0. On failure returns -1 and leaves the
	 * previous settings unchanged. Only the format is checked, and the values take effect at the
	 * next startRecord.
	 */
	public int setAudioFormat(int format, int sample_rate, int channels, int audio_bitrate) {
		int ret = 0;
		if (format > AUDIO_FORMAT_START && format < AUDIO_FORMAT_END) {
			mAudioFormat = format;
			mChannels = channels;
			mSampleRate = sample_rate;
			mAudioBitrate = audio_bitrate;
		} else {
			MRLog.error(this, "invalid audio format");
			ret = -1;
		}
		return ret;
	}

	/**
	 * 设置录制时的音频数据回调
	 * 
	 */
	public void setAudioRawDataListener(AudioRecordRaw.AudioRecordRawOnData listener) {
		mAudioDataListener = listener;
	}

	public void setInfoErrorListener(MediaRecordOnInfoError listener) {
		mInfoErrorListener = listener;
	}

	public boolean startRecord() {
		boolean ret = true;
		if (isRecording) {
			MRLog.debug(this, "AudioRecord has been started");
			return ret;
		} else {
			MRLog.debug(this, "call");
		}

		// A false result here means the format was neither MP3 nor AAC, and no recorder has been
		// created.
		if (prepareRecorder()) {
			mMediaRecorder.start();
			// The pts of every packet is measured from this time, set before buffers are taken.
			record_start_time = System.currentTimeMillis();
			// Set last, so the data callback drops every buffer until record_start_time holds its
			// final value.
			isRecording = true;
		} else {
			MRLog.error(this, "startRecord fail");
			ret = false;
		}

		return ret;
	}

	/**
	 * Does not clear isRecording. The flag is cleared only when the stopped or error event arrives
	 * through myHandler. Returns false only when stop returns a negative value.
	 */
	public boolean stopRecord() {
		boolean ret = true;
		if (!isRecording) {
			MRLog.debug(this, "AudioRecord has been stopped");
			return ret;
		} else {
			MRLog.debug(this, "stopRecord call");
		}

		int stop_ret = mMediaRecorder.stop(0);
		if (stop_ret < 0) {
			MRLog.error(this, "MediaRecorder stop error");
			ret = false;
		}
		return ret;
	}

	public void pauseRecord(boolean pause) {
		MRLog.debug(this, "pauseRecord: " + pause);
		// Pausing drops buffers rather than holding them. pts still comes from wall-clock time, so
		// a 2000 ms pause makes the next packet's pts about 2000 larger than the last one.
		mIsPaused = pause;
	}

	public boolean getRecordState() {
		return isRecording;
	}

	/**
	 * Builds the raw capture source and the recorder for one session. It returns false only for an
	 * unknown format, and in that case the source is never started.
	 */
	private boolean prepareRecorder() {
		boolean ret = false;
		mIsPaused = false;

		// ======================= init audio record =====================
		mAudio = new AudioRecordRaw();
		mAudio.setAudioInfoErrorListener(new MediaRecordOnInfoError() {
			@Override
			public void onInfoError(int msg_code, String content) {
				MRLog.debug(this, msg_code + (content == null ? "" : content));

			}
		});
		mAudio.setAudioDataListener(new AudioRecordRaw.AudioRecordRawOnData() {
			@Override
			public void onAudioData(byte[] buffer, int size) {
				// Checked outside the lock as a cheap early exit, then mMediaRecorder is checked
				// again under the lock because a release may have happened in between.
				if (!isRecording || mIsPaused) {
					return;
				} else {
					// Under the lock releaseRecorder takes, so the recorder is not released mid-call.
					synchronized (AudioRecord.this) {
						if (mMediaRecorder == null) {
							return;
						}
						mAudioPacket.data = buffer;
						mAudioPacket.size = size;
						// Example: if recording started at time T and this buffer arrives at T+40
						// ms, pts is 40.
						mAudioPacket.pts = System.currentTimeMillis() - record_start_time;

						// The outside data listener is called only after the recorder accepts the
						// buffer. A failed write is just logged.
						if (mMediaRecorder.record_audio_data(mAudioPacket) < 0) {
							MRLog.error(this, "record_audio_data fail");
						} else {
							if (mAudioDataListener != null) {
								mAudioDataListener.onAudioData(buffer, size);
							}
						}
					}
				}
			}
		});

		// The capture frame size must match the encoder frame size set further down: 1152 samples
		// for MP3, 1024 for AAC.
		if (mAudioFormat == AudioRecord.AUDIO_FORMAT_MP3) {
			mAudio.setFrameSamples(1152);
		} else if (mAudioFormat == AudioRecord.AUDIO_FORMAT_AAC) {
			mAudio.setFrameSamples(1024);
		} else {
			MRLog.error(this, "invalid audio format");
			return ret;
		}
		mAudio.start();
		// ============================end init audio record =============================
		// ======================= init media recorder =====================
		mMediaRecorder = new MediaRecord(myHandler);
		MediaNative.Parameters params = mMediaRecorder.getParameters();
		// With no file set, a default name in FileUtils.getFileDir() is written back to
		// mOutputFile, so later sessions reuse it and getOutputFile reports it.
		if (mOutputFile == null) {
			if (mAudioFormat == AudioRecord.AUDIO_FORMAT_AAC) {
				mOutputFile = FileUtils.getFileDir() + File.separator + "test.aac";
			} else {
				mOutputFile = FileUtils.getFileDir() + File.separator + "test.mp3";
			}
		}
		params.filename = mOutputFile;
		params.enable_video = false;
		params.audio_bitrate = mAudioBitrate;
		params.audio_format = mAudioFormat;
		// MP3: 1152 samples per frame, AAC: 1024
		if (params.audio_format == AUDIO_FORMAT_MP3) {
			params.audio_frame_samples = 1152;
		} else if (params.audio_format == AUDIO_FORMAT_AAC) {
			params.audio_frame_samples = 1024;
		}
		params.audio_sample_rate = mSampleRate;
		params.audio_channels = mChannels;
		// Source channels and sample rate come from the capture object. The target values come
		// from setAudioFormat.
		params.src_audio_channels = mAudio.getChannels();
		params.src_audio_sample_rate = mAudio.getSampleRate();
		mMediaRecorder.setParameters(params);
		// ============================end init media recorder =============================
		return true;
	}

	/**
	 * Synchronized with the data callback's block so the recorder is never released while a buffer
	 * is being written. Fields are nulled, so repeated calls do nothing.
	 */
	private synchronized void releaseRecorder() {
		if (mAudio != null) {
			mAudio.interrupt();
			mAudio = null;
		}
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	private MediaRecordOnInfoError mrListener = new MediaRecordOnInfoError() {
		@Override
		public void onInfoError(int msg_code, String content) {
			switch (msg_code) {
			// The handler has already released everything before sending code 2, so this second
			// release finds both fields null.
			case 2:// recording stopped
				releaseRecorder();
				isRecording = false;
				break;
			default:
				break;
			}
			if (mInfoErrorListener != null) {
				mInfoErrorListener.onInfoError(msg_code, content);
			}
		}
	};

	// receives recorder events passed to MediaRecord
	private final Handler myHandler = new MyHandler(this);

	/**
	 * Holds only a weak reference, so queued messages do not keep the AudioRecord alive. Events
	 * are dropped once it has been collected.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<AudioRecord> mr;

		public MyHandler(AudioRecord mediarecorder) {
			mr = new WeakReference<AudioRecord>(mediarecorder);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int event_type = b.getInt("event_type");
			AudioRecord mrn = mr.get();
			if (null == mrn)
				return;

			switch (event_type) {
			// Error and stop events both clear the flag and release everything, then report code 3
			// (with the native return code) or code 2. Statistics events are forwarded as code 6.
			case MediaNative.libffmpeg_event_media_record_error: {// 录制异常，异常退出
				mrn.isRecording = false;
				mrn.releaseRecorder();
				int ret_code = b.getInt("ret_code");
				mrn.mrListener.onInfoError(3, "ret: " + ret_code);
				break;
			}
			case MediaNative.libffmpeg_event_media_record_stopped: {// 录制结束,正常退出
				mrn.isRecording = false;
				mrn.releaseRecorder();
				mrn.mrListener.onInfoError(2, "");
				break;
			}
			case MediaNative.libffmpeg_event_media_record_statistics: {// 录制结果信息
				String ret_string = b.getString("statistics_content");
				mrn.mrListener.onInfoError(6, ret_string);
				break;
			}
			}

			super.handleMessage(msg);
		}
	}
}
