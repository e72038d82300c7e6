/*
 * Runs microphone capture on its own thread. run() sizes and starts an AudioRecord, then keeps
 * filling whole frames and hands each one to the data listener until the thread is interrupted.
 * The frame size is read once when run() begins, so set it before start(). On each path after the
 * AudioRecord has been built, it is released.
 */
package com.zalsaza.mediarecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Captures 16-bit mono PCM from the microphone on its own thread and hands it on one frame of
 * frameSamples samples at a time. Failures go to the error listener: -2 the capture could not
 * be set up, -3 it did not start, -4 a read failed.
 */
public class AudioRecordRaw extends Thread {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;

    public interface AudioRecordRawOnData {
        void onAudioData(byte[] buffer, int size);
    }

    private volatile MediaRecordOnInfoError mErrorListener;
    private volatile AudioRecordRawOnData mDataListener;
    /**
     * The default is 1024 samples, which at 16-bit mono is 2048 bytes a frame.
     */
    private int mFrameSamples = 1024;

    public AudioRecordRaw() {
        super("AudioRecordRaw");
    }

    public void setAudioInfoErrorListener(MediaRecordOnInfoError listener) {
        mErrorListener = listener;
    }

    public void setAudioDataListener(AudioRecordRawOnData listener) {
        mDataListener = listener;
    }

    public void setFrameSamples(int samplesPerChannel) {
        mFrameSamples = samplesPerChannel;
    }

    public int getChannels() {
        return CHANNELS;
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    private void error(int code, String msg) {
        // The listener is read once into a local, so the null check and the call use the same
        // listener even if another thread swaps it.
        MediaRecordOnInfoError listener = mErrorListener;
        if (listener != null) {
            listener.onInfoError(code, msg);
        }
    }

    @Override
    public void run() {
        // Each 16-bit sample takes 2 bytes, so 1024 samples give 2048 bytes.
        int frameBytes = mFrameSamples * CHANNELS * 2;
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive size means the device rejects this rate and format.
        if (minBuffer <= 0) {
            error(-2, "getMinBufferSize: " + minBuffer);
            return;
        }
        AudioRecord record;
        try {
            // The buffer holds at least two frames: for 2048-byte frames that is 4096 bytes,
            // unless the device minimum is larger.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, frameBytes * 2));
        } catch (RuntimeException e) {
            error(-2, e.getMessage());
            return;
        }
        // A constructed AudioRecord can still be uninitialized, so its state is checked before
        // use.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            error(-2, "not initialized");
            return;
        }
        try {
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                error(-3, "not recording");
                // This return still runs the finally block, which stops and releases the record.
                return;
            }
            // The same array is passed on for every frame and overwritten by the next read, so a
            // listener must copy any bytes it keeps.
            byte[] frame = new byte[frameBytes];
            while (!isInterrupted()) {
                int filled = 0;
                // A read can return fewer bytes than asked for, so this loop keeps reading until
                // the frame is full.
                while (filled < frameBytes && !isInterrupted()) {
                    int n = record.read(frame, filled, frameBytes - filled);
                    if (n < 0) {
                        error(-4, "read: " + n);
                        return;
                    }
                    filled += n;
                }
                AudioRecordRawOnData listener = mDataListener;
                // A frame cut short by an interrupt is dropped, not handed on.
                if (filled == frameBytes && listener != null) {
                    listener.onAudioData(frame, frameBytes);
                }
            }
        } catch (RuntimeException e) {
            error(-3, e.getMessage());
        } finally {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                // Never started.
            }
            record.release();
        }
    }
}
