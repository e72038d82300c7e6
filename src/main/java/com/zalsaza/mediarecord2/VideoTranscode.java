/*
 * Builds ffmpeg command lines for five jobs and runs each through media_process: video transcode
 * (center crop to the output aspect, scale, trim, x264 encode), audio transcode, audio extraction,
 * single-image crop and resize, and volume change. Setters store parameters in fields, and each
 * job's private worker validates the paths, probes media info, derives sizes, times and the
 * progress denominator, then maps the numeric result string to success or an error message. Each
 * job has a blocking public method that sends its own success event, and an async one that runs
 * the same worker on a reused MediaHandlerThread and reports from callbackResult. Video can go to
 * MediaCodecTranscode instead when that is enabled, the API level is 18 or higher, and the output
 * aspect ratio matches the source. State is shared between calls: mMediaInfo is cached,
 * isParamsError is set by setters and reset by the video and image workers, and mTotalFrame turns
 * native frame events into progress fractions.
 */
package com.zalsaza.mediarecord2;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.common.MediaHandlerThread;
import com.zalsaza.mediacodec.MediaCodecTranscode;
import com.zalsaza.mrlog.MRLog;

import java.util.Locale;

public class VideoTranscode extends MediaBase {
    /**
     * Set by the setters on invalid input and by the video and image workers on unusable media
     * info. Only those two workers read it; they report ERROR_FILE_ILLEGAL and reset it to false.
     */
    private boolean isParamsError = false;

    /**
     * Denominator for progress in mediaHandleMessage. Each worker except the volume one sets it
     * just before running its command.
     */
    private int mTotalFrame = 0;

    private String mMediaPath = "";
    private String mOutputPath = "";

    /**
     * Requested output size. In the video worker, zero or negative means use the source size, and
     * odd values are rounded up to the next even number.
     */
    private int mOutputWidth = 0;
    private int mOutputHeight = 0;
    /**
     * Crop rectangle computed by the video worker and written into the ffmpeg crop filter before
     * scaling.
     */
    private int mCropWidth = 0;
    private int mCropHeight = 0;
    private int mLeftTopX = 0;
    private int mLeftTopY = 0;
    /**
     * Times are in seconds and become ffmpeg -ss and -t. A total of zero means run to the end of
     * the media.
     */
    private double mStartTime = 0.f;
    private double mTotalTime = 0.0f;
    /**
     * Zero means take the frame rate from the probed media info.
     */
    private double mFrameRate = 0.f;

    /**
     * x264 constant-rate factor. setCRFandMaxrate only accepts values from 0 to 51.
     */
    private int mCRF = 18;
    /**
     * Zero leaves out -maxrate and -bufsize, so there is no rate cap.
     */
    private int mMaxrate = 0;

    /**
     * Target image size. When it is left at zero, the float ratio 0/0 is NaN, so both crop
     * comparisons are false and the whole image is kept.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    /**
     * Collects a short tag for each rejected setter call.
     */
    private StringBuilder mParametersErrorInfo = new StringBuilder();


    /**
     * Written as MP4 comment metadata when it is non-empty.
     */
    private String mComment = null;

    //audio
    private float mVolume = 0.f;
    /**
     * Opt-in switch checked first by canMediaCodecVideoTranscode.
     */
    private boolean mIsLaunchMediaCodec = false;

    /**
     * Probe result. setPath clears it. The audio and extract workers reuse a cached value, while
     * the video, image and MediaCodec checks probe again.
     */
    MediaInfo mMediaInfo = null;

    /**
     * Kept so the MediaCodec path can give its own transcoder the same handler.
     */
    private Handler mEventHandler;

    public VideoTranscode(Handler eventHandler) {
        super(eventHandler);
        mEventHandler = eventHandler;
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Clearing mMediaInfo makes the next audio or extract call probe the new input rather than
     * reuse the old one.
     */
    public void setPath(String mediaPath, String outputPath) {
        mMediaPath = mediaPath;
        mOutputPath = outputPath;
        mMediaInfo = null;
    }

    /**
     * No validation here. The video worker replaces non-positive sizes and evens out odd ones.
     */
    public void setVideoSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Both sides must be positive. Otherwise the stored size stays as it was and the error flag is
     * raised.
     */
    public void setImageSize(int imageWidth, int imageHeight) {
        if (imageWidth > 0 && imageHeight > 0) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
        } else {
            isParamsError = true;
            mParametersErrorInfo.append("setImageSize error ");
        }

    }


    /**
     * Zero is accepted for both values. A start of 0 means the beginning and a total of 0 means up
     * to the end.
     */
    public void setMediaTime(double startTime, double totalTime) {
        if (startTime < 0 || totalTime < 0) {
            isParamsError = true;
            mParametersErrorInfo.append("setMediaTime error ");
        } else {
            mStartTime = startTime;
            mTotalTime = totalTime;
        }

    }

    /**
     * Rejects zero and negative rates. Leaving the rate unset makes the video worker use the
     * probed rate.
     */
    public void setVideoFrameRate(double frameRate) {
        if (frameRate <= 0) {
            isParamsError = true;
            mParametersErrorInfo.append("setVideoFrameRate error ");
        } else {
            mFrameRate = frameRate;
        }

    }

    /**
     * A maxrate of 0 is rejected here even though the worker treats a stored 0 as no cap. That 0
     * can only come from the field's initial value.
     */
    public void setCRFandMaxrate(int crf, int maxrate) {
        if (crf < 0 || crf > 51 || maxrate <= 0) {
            MRLog.error(this, "invalid parameters");
            isParamsError = true;
            mParametersErrorInfo.append("setCRFandMaxrate error ");
        } else {
            mCRF = crf;
            mMaxrate = maxrate;
        }

    }


    /**
     * No range check. The value goes straight into ffmpeg -vol.
     */
    public void setVolume(float volume) {
        mVolume = volume;
    }


    /**
     * Reuses the existing handler thread if there is one. run picks the MediaCodec or ffmpeg path
     * and its boolean is handed to callbackResult.
     */
    public void videoTranscodeAsyn() {
        if (mediaHandlerThread == null) {
            mediaHandlerThread = new MediaHandlerThread("videoTranscode");
        }
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                boolean isSuccess;
                // The MediaCodec branch counts as success as soon as MediaCodecVideoTranscode
                // returns. Its outcome is reported by MediaCodecTranscode through mEventHandler.
                if (canMediaCodecVideoTranscode()) {
                    MediaCodecVideoTranscode();
                    isSuccess = true;
                } else
                    isSuccess = _videoTranscode();

                return isSuccess;
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                //when use ffmpeg by shell we would send msg , but mediacodec using its own send msg.
                if (isSuccess && !canMediaCodecVideoTranscode())
                    sendMyHandlerSuccessMessage(EventName.TRANSCODE_VIDEO);
            }
        });
        mediaHandlerThread.start();
    }


    /**
     * Blocking form of videoTranscodeAsyn. Any exception is printed and leaves the result false.
     */
    public boolean videoTranscode() {
        boolean isSuccess = false;
        try {
            if (canMediaCodecVideoTranscode()) {
                MediaCodecVideoTranscode();
                isSuccess = true;
            } else {
                isSuccess = _videoTranscode();
                //when use ffmpeg by shell we would send msg , but mediacodec using its own send msg.
                if (isSuccess) {
                    sendMyHandlerSuccessMessage(EventName.TRANSCODE_VIDEO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;

    }

    public void setLaunchMediaCodecTranscode(boolean isLaunch) {
        mIsLaunchMediaCodec = isLaunch;
    }

    /**
     * Probes the input on every call and overwrites mMediaInfo. The aspect test cross-multiplies
     * so no division is needed. For a 1920x1080 source and 1280x720 output, 1280*1080 = 720*1920 =
     * 1382400, so it passes. With the output left at 0x0, both products are 0 and the test also
     * passes.
     */
    public boolean canMediaCodecVideoTranscode() {
        boolean result = false;

        if (mIsLaunchMediaCodec && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = false;
            mMediaInfo = getMediaInfo(mMediaPath);
            //without media info, just return false
            if (mMediaInfo != null) {
                // when media p_w/p_h is equal with output p_w/p_h use media codec
                if (mOutputWidth * mMediaInfo.height == mOutputHeight * mMediaInfo.width) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Only the paths and output size are passed on. Crop, times, CRF, frame rate and comment are
     * not used on this path.
     */
    private void MediaCodecVideoTranscode() {
        MediaCodecTranscode mediaCodecTranscode = new MediaCodecTranscode(mEventHandler);
        mediaCodecTranscode.setPath(mMediaPath, mOutputPath);
        mediaCodecTranscode.setVideoSize(mOutputWidth, mOutputHeight);
        mediaCodecTranscode.videoTranscode();
    }

    /**
     * The steps must run in order: path checks, probe, rotation and size defaults, even rounding,
     * crop geometry, time clamping, then the command. Each early return leaves isSuccess false.
     */
    private boolean _videoTranscode() {
        boolean isSuccess = false;
        boolean bRotate = false;
        int real_width;
        int real_height;

        // The output file is created first so that checkFile can validate the output path.
        FileUtils.createFile(mOutputPath);

        if (!checkParams(FileUtils.checkPath(mMediaPath) && isQuotablePath(mMediaPath), MediaError.ERROR_FILE_NOTFOUND, EventName.TRANSCODE_VIDEO, "mMediaPath:" + mMediaPath)) {
            return false;
        }

        if (!checkParams(FileUtils.checkFile(mOutputPath) && isQuotablePath(mOutputPath), MediaError.ERROR_FILE_ILLEGAL, EventName.TRANSCODE_VIDEO, "outputPath:" + mOutputPath)) {
            return false;
        }

        {
            // Probes again rather than trusting the cache, since the crop math depends on the
            // current input.
            mMediaInfo = getMediaInfo(mMediaPath);
            if (mMediaInfo != null) {
                // A format that is not supported removes the output file created above before
                // returning.
                if (!checkParams(FileUtils.isVideoTypeSupport(mMediaInfo.format_name), MediaError.ERROR_FORMATS_NO_SUPPORT, EventName.TRANSCODE_VIDEO, "videoPath:" + mMediaPath)) {
                    FileUtils.deleteDir(mOutputPath);
                    return false;
                }
            }

            // Missing info or zero dimensions cannot drive the crop math, so the job is treated as
            // a parameter error.
            if (mMediaInfo == null || mMediaInfo.width == 0 || mMediaInfo.height == 0) {  //can not get media info
                isParamsError = true;
            } else {
                // Only multiples of 90 from 0 to 360 are accepted. For 90 and 270, the displayed
                // frame has width and height swapped.
                if (mMediaInfo.v_rotate == 0 || mMediaInfo.v_rotate == 90 || mMediaInfo.v_rotate == 180 || mMediaInfo.v_rotate == 270 || mMediaInfo.v_rotate == 360) {
                    if (mMediaInfo.v_rotate == 90 || mMediaInfo.v_rotate == 270) {

                        bRotate = true;
                    }
                } else {
                    isParamsError = true;
                }
            }

            if (isParamsError) {
                sendMyHandlerErrorMessage(MediaError.ERROR_FILE_ILLEGAL, EventName.TRANSCODE_VIDEO, "mMediaPath:" + mMediaPath);
                // Reset so that a later call is not rejected for this input's problem.
                isParamsError = false;
                return false;
            } else {//use mediainfo output width/height , or use user setting.
                // Defaults follow the displayed orientation. A 1920x1080 source with rotation 90
                // gives a 1080x1920 output.
                if (mOutputWidth <= 0 || mOutputHeight <= 0) {
                    if (bRotate) {
                        mOutputWidth = mMediaInfo.height;
                        mOutputHeight = mMediaInfo.width;
                    } else {
                        mOutputWidth = mMediaInfo.width;
                        mOutputHeight = mMediaInfo.height;
                    }
                }
            }

            // yuv420p with libx264 needs even dimensions. For example, 721 becomes 722.
            if (mOutputWidth % 2 == 1) {
                mOutputWidth += 1;
            }
            if (mOutputHeight % 2 == 1) {
                mOutputHeight += 1;
            }

            // Center-crops the source to the output aspect before scaling. For 1920x1080 into
            // 720x720, ir is 1.78 and or is 1.0, so the else branch gives a crop of 1080x1080 at x
            // = (1920-1080)/2 = 420, y = 0.
            if (!bRotate) {
                double ir = mMediaInfo.width / (mMediaInfo.height + 0.0);
                double or = mOutputWidth / (mOutputHeight + 0.0);

                // Source narrower than or as wide as the output: keep the full width and trim
                // height. For 1080x1920 into 1280x720, the crop height is (int)(1080/1.778) = 607
                // and y = (1920-607)/2 = 656.
                if (ir <= or) {
                    mCropWidth = mMediaInfo.width;
                    mCropHeight = (int) (mCropWidth / or);
                    mLeftTopX = 0;
                    mLeftTopY = (mMediaInfo.height - mCropHeight) / 2;
                } else {
                    mCropHeight = mMediaInfo.height;
                    mCropWidth = (int) (mCropHeight * or);
                    mLeftTopY = 0;
                    mLeftTopX = (mMediaInfo.width - mCropWidth) / 2;
                }
            } else {
                // Rotated input: the same math runs on the displayed dimensions so the crop
                // matches the upright frame.
                real_width = mMediaInfo.height;
                real_height = mMediaInfo.width;

                double ir = real_width / (real_height + 0.0);
                double or = mOutputWidth / (mOutputHeight + 0.0);

                if (ir <= or) {
                    mCropWidth = real_width;
                    mCropHeight = (int) (mCropWidth / or);
                    mLeftTopX = 0;
                    mLeftTopY = (real_height - mCropHeight) / 2;
                } else {
                    mCropHeight = real_height;
                    mCropWidth = (int) (mCropHeight * or);
                    mLeftTopY = 0;
                    mLeftTopX = (real_width - mCropWidth) / 2;
                }
            }

            String info = String.format(Locale.getDefault(), "input size: %dx%d, rotation:%f, crop size: %dx%d, output size:%d,%d", mMediaInfo.width, mMediaInfo.height, mMediaInfo.v_rotate, mCropWidth, mCropHeight, mOutputWidth, mOutputHeight);
            MRLog.debug(this, info);

            // Example with a 10 s video: start 8 and total 5 gives 8+5 > 10, so -t becomes 2. A
            // start of 12 is reset to 0, and with total 0 the full 10 s is used.
            double totalVideoTime;
            if (mTotalTime <= 0)
                totalVideoTime = mMediaInfo.video_duration;
            else
                totalVideoTime = mTotalTime;
            if (mStartTime > mMediaInfo.video_duration) {
                mStartTime = 0f;
            }

            if (mStartTime + mTotalTime > mMediaInfo.video_duration) {
                totalVideoTime = mMediaInfo.video_duration - mStartTime;
            }
            // Falls back to the probed rate, which also feeds the frame count below.
            if (mFrameRate <= 0) {
                mFrameRate = mMediaInfo.frame_rate;
            }
            // The frame count is the denominator for progress in mediaHandleMessage. For example,
            // 30 fps * 5.5 s = 165.
            mTotalFrame = (int) Math.ceil(mFrameRate * (totalVideoTime));

            // -g 1 makes every frame a keyframe. When maxrate is set, the same value is used as
            // the buffer size.
            String x264_params;
            if (mMaxrate > 0) {
                x264_params = String.format(Locale.US, " -preset ultrafast -crf %d -g 1 -maxrate %d -bufsize %d ",
                        mCRF, mMaxrate, mMaxrate);
            } else {
                x264_params = String.format(Locale.US, " -preset ultrafast -crf %d -g 1 ", mCRF);
            }

            String comment = "";
            if (!TextUtils.isEmpty(mComment)) {
                // quoted as one argument, embedded quotes removed
                comment = "-metadata comment=\"" + mComment.replace("\"", "") + "\" ";
            }

            // The crop filter feeds the scale filter. -ss and -t come after -i, so they trim the
            // output. Paths are wrapped in quotes, which isQuotablePath made possible by rejecting
            // quote characters.
            String cmd = String.format(Locale.US,
                    "ffmpeg -y -i \"%s\" -movflags faststart -pix_fmt yuv420p " +
                            "-vf \"[in]crop=w=%d:h=%d:x=%d:y=%d[out1];[out1]scale=%d:%d[out2]\" " +
                            "-c:a aac -strict -2 -r %f -ss %f -t %f -vcodec libx264 %s %s\"%s\"",
                    mMediaPath, mCropWidth, mCropHeight, mLeftTopX, mLeftTopY, mOutputWidth, mOutputHeight,
                    mFrameRate, mStartTime, totalVideoTime, x264_params, comment, mOutputPath);

            MRLog.debug(this, "videoTranscode:" + cmd);
            // media_process returns a string that is parsed as an exit code, and only "0" means
            // success.
            String result = media_process(libffmpeg_cmd_transcode, cmd);
            try {
                int code = Integer.parseInt(result);
                if (code == 0) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (!isSuccess) {
                    sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.TRANSCODE_VIDEO);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Blocking audio transcode. It sends TRANSCODE_AUDIO only on success, and exceptions are
     * printed and give false.
     */
    public boolean audioTranscode() {
        boolean isSuccess = false;
        try {

            isSuccess = _audioTranscode();

            if (isSuccess)
                sendMyHandlerSuccessMessage(EventName.TRANSCODE_AUDIO);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void audioTranscodeAsyn() {
        if (mediaHandlerThread == null) {
            mediaHandlerThread = new MediaHandlerThread("videoTranscode");
        }
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                // -20 is the most favorable Linux nice value, so the worker thread gets top
                // scheduling priority.
                Process.setThreadPriority(-20);
                return _audioTranscode();
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess)
                    sendMyHandlerSuccessMessage(EventName.TRANSCODE_AUDIO);
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * Same path checks as the video worker, but the probe may come from the cache and no crop or
     * size work is done.
     */
    private boolean _audioTranscode() {
        boolean isSuccess = false;

        FileUtils.createFile(mOutputPath);

        if (!checkParams(FileUtils.checkPath(mMediaPath) && isQuotablePath(mMediaPath), MediaError.ERROR_FILE_NOTFOUND, EventName.TRANSCODE_AUDIO, "mMediaPath:" + mMediaPath)) {
            return false;
        }

        if (!checkParams(FileUtils.checkFile(mOutputPath) && isQuotablePath(mOutputPath), MediaError.ERROR_FILE_ILLEGAL, EventName.TRANSCODE_AUDIO, "outputPath:" + mOutputPath)) {
            return false;
        }
        {
            if (mMediaInfo == null)
                mMediaInfo = getMediaInfo(mMediaPath);
            // A failed probe is reported as file not found, unlike the video worker, which reports
            // an illegal file.
            if (!checkParams(mMediaInfo != null, MediaError.ERROR_FILE_NOTFOUND, EventName.TRANSCODE_AUDIO, "mMediaPath:" + mMediaPath)) {
                return false;
            }

            // The probe's frame total is rounded up to give the progress denominator.
            mTotalFrame = (int) Math.ceil(mMediaInfo.total_frame);

            // Unlike the video and extract paths, mTotalTime is passed unclamped, and -ss/-t are
            // always given. With no total time set, the audio's own length is used.
            String cmd = String.format(Locale.US,
                    "ffmpeg -y -i %s -ac 2 -ss %f -t %f %s",
                    "\"" + mMediaPath + "\"", mStartTime, mTotalTime > 0 ? mTotalTime : mMediaInfo.audio_duration, "\"" + mOutputPath + "\"");

            MRLog.debug(this, "audioTranscode:" + cmd);
            String result = media_process(libffmpeg_cmd_transcode, cmd);
            try {
                int code = Integer.parseInt(result);
                if (code == 0) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (!isSuccess)
                    sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.TRANSCODE_AUDIO);
            }
        }
        return isSuccess;
    }

    /**
     * Blocking audio extraction. It reports under the same TRANSCODE_AUDIO event as audio
     * transcode.
     */
    public boolean audioExtract() {
        boolean isSuccess = false;
        try {

            isSuccess = _audioExtract();

            if (isSuccess)
                sendMyHandlerSuccessMessage(EventName.TRANSCODE_AUDIO);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void audioExtractAsyn() {
        if (mediaHandlerThread == null) {
            mediaHandlerThread = new MediaHandlerThread("audioExtract");
        }
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                Process.setThreadPriority(-20);
                return _audioExtract();
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess)
                    sendMyHandlerSuccessMessage(EventName.TRANSCODE_AUDIO);
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * Audio extraction worker. It adds a check that the output path's type is allowed for
     * extraction before probing.
     */
    private boolean _audioExtract() {
        boolean isSuccess = false;

        FileUtils.createFile(mOutputPath);

        if (!checkParams(FileUtils.checkPath(mMediaPath) && isQuotablePath(mMediaPath), MediaError.ERROR_FILE_NOTFOUND, EventName.TRANSCODE_AUDIO, "mMediaPath:" + mMediaPath)) {
            return false;
        }

        if (!checkParams(FileUtils.checkFile(mOutputPath) && isQuotablePath(mOutputPath), MediaError.ERROR_FILE_ILLEGAL, EventName.TRANSCODE_AUDIO, "outputPath:" + mOutputPath)) {
            return false;
        }
        if (!checkParams(FileUtils.isTranscodeAudioExtractSupport(mOutputPath), MediaError.ERROR_FORMATS_NO_SUPPORT, EventName.TRANSCODE_AUDIO, "outputPath:" + mOutputPath)) {
            return false;
        }
        {
            if (mMediaInfo == null)
                mMediaInfo = getMediaInfo(mMediaPath);
            if (!checkParams(mMediaInfo != null, MediaError.ERROR_FILE_NOTFOUND, EventName.TRANSCODE_AUDIO, "mMediaPath:" + mMediaPath)) {
                return false;
            }

            mTotalFrame = (int) Math.ceil(mMediaInfo.total_frame);

            // Same clamping as the video worker, against the audio duration. With 30 s of audio,
            // start 25 and total 10 give -t 5.
            double totalAudioTime;
            if (mTotalTime <= 0)
                totalAudioTime = mMediaInfo.audio_duration;
            else
                totalAudioTime = mTotalTime;

            if (mStartTime > mMediaInfo.audio_duration) {
                mStartTime = 0f;
            }

            if (mStartTime + mTotalTime > mMediaInfo.audio_duration) {
                totalAudioTime = mMediaInfo.audio_duration - mStartTime;
            }


            // -vn drops the video stream so only audio is written.
            String cmd = String.format(Locale.US,
                    "ffmpeg -y -i %s -vn  -ss %f -t %f %s",
                    "\"" + mMediaPath + "\"", mStartTime, totalAudioTime, "\"" + mOutputPath + "\"");

            MRLog.debug(this, "audioExtract:" + cmd);
            String result = media_process(libffmpeg_cmd_transcode, cmd);
            try {
                int code = Integer.parseInt(result);
                if (code == 0) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (!isSuccess)
                    sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.TRANSCODE_AUDIO);
            }
        }
        return isSuccess;
    }

    /**
     * Blocking image crop. It sends TRANSCODE_IMG only on success.
     */
    public boolean imageTranscode() {
        boolean isSuccess = false;
        try {
            isSuccess = _imageTranscode();

            if (isSuccess)
                sendMyHandlerSuccessMessage(EventName.TRANSCODE_IMG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void imageTranscodeAsyn() {
        if (mediaHandlerThread == null) {
            mediaHandlerThread = new MediaHandlerThread("imageCut");
        }

        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {

            @Override
            public boolean run() {
                Process.setThreadPriority(-20);
                return _imageTranscode();
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess)
                    sendMyHandlerSuccessMessage(EventName.TRANSCODE_IMG);
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * Any old output is deleted before the file is recreated, so the final checkPath reflects only
     * this run.
     */
    private boolean _imageTranscode() {
        boolean isSuccess = false;

        FileUtils.deleteDir(mOutputPath);
        FileUtils.createFile(mOutputPath);

        if (!checkParams(FileUtils.checkPath(mMediaPath) && isQuotablePath(mMediaPath), MediaError.ERROR_FILE_NOTFOUND, EventName.TRANSCODE_IMG, "mMediaPath:" + mMediaPath)) {
            return isSuccess;
        }

        if (!checkParams(FileUtils.checkFile(mOutputPath) && isQuotablePath(mOutputPath), MediaError.ERROR_FILE_ILLEGAL, EventName.TRANSCODE_IMG, "outputPath:" + mOutputPath)) {
            return isSuccess;
        }
        {
            // ffmpeg reads '%' in an input name as an image-sequence pattern. The image is
            // therefore copied to a name with '@' instead and deleted again afterwards.
            String imgPath = mMediaPath;
            if (imgPath.contains("%")) {
                imgPath = imgPath.replace("%", "@");
                FileUtils.deleteDir(imgPath);
                FileUtils.copyFile(mMediaPath, imgPath);
            }

            mMediaInfo = getMediaInfo(imgPath);
            int imageSrcWidth = 0;
            int imageSrcHeight = 0;
            // When ffmpeg probing fails, the image header is read from the original path with
            // BitmapFactory.
            if (mMediaInfo == null) {
                int[] size = getImageSize(mMediaPath);
                imageSrcWidth = size[0];
                imageSrcHeight = size[1];
                MRLog.debug(this, "img imageSrcWidth" + imageSrcWidth + " img imageSrcHeight" + imageSrcHeight);
            } else {
                imageSrcWidth = mMediaInfo.width;
                imageSrcHeight = mMediaInfo.height;
            }

            if (imageSrcWidth == 0 || imageSrcHeight == 0) {  //can not get media info
                isParamsError = true;
            }
            MRLog.debug(this, "image Info imageSrcWidth:" + imageSrcWidth + " imageHeight:" + imageSrcHeight);


            int imageCutWidth = imageSrcWidth;
            int imageCutHeight = imageSrcHeight;
            float imageCutX = 0;
            float imageCutY = 0;

            // Center-crops to the target aspect. For 1000x500 into 300x300, srcRatio 2 > 1, so the
            // crop width is 500*300/300 = 500 and x = (1000-500)/2 = 250.
            float srcRatio = (float) imageSrcWidth / (float) imageSrcHeight;
            float desRatio = (float) mImageWidth / (float) mImageHeight;

            // Source narrower than target: trim height. For 500x1000 into 16x9, the crop height is
            // 500*9/16 = 281 in integer math and y = (1000-281)/2 = 359.
            if (srcRatio < desRatio) {
                imageCutHeight = imageSrcWidth * mImageHeight / mImageWidth;
                imageCutY = (imageSrcHeight - imageCutHeight) / 2;
            }

            if (srcRatio > desRatio) {
                imageCutWidth = imageSrcHeight * mImageWidth / mImageHeight;
                imageCutX = (imageSrcWidth - imageCutWidth) / 2;
            }

            MRLog.debug(this, "imageTranscode--" + "imageCutX:" + imageCutX + "imageCutY:" + imageCutY + "imageCutWidth:" + imageCutWidth + "imageCutHeight:" + imageCutHeight);

            // Keeps the crop at least 1x1 so the filter always gets positive sizes.
            imageCutWidth = (imageCutWidth < 1) ? 1 : imageCutWidth;
            imageCutHeight = (imageCutHeight < 1) ? 1 : imageCutHeight;

            // The error path also removes the temporary '@' copy before returning.
            if (isParamsError) {
                sendMyHandlerErrorMessage(MediaError.ERROR_FILE_ILLEGAL, EventName.TRANSCODE_IMG, "mMediaPath:" + mMediaPath);
                isParamsError = false;
                if (!mMediaPath.equals(imgPath)) {
                    FileUtils.deleteDir(imgPath);
                }
                return false;
            } else {
                String cmd;
                // With a target size the crop is scaled with -s. Otherwise the output keeps the
                // cropped size.
                if (mImageWidth > 0 && mImageHeight > 0) {
                    cmd = String.format(Locale.US,
                            "ffmpeg -y -i %s -vframes 1 -vf crop=w=%d:h=%d:x=%f:y=%f -s %dx%d %s",
                            "\"" + imgPath + "\"", imageCutWidth, imageCutHeight, imageCutX, imageCutY, mImageWidth, mImageHeight, "\"" + mOutputPath + "\"");
                } else {

                    cmd = String.format(Locale.US,
                            "ffmpeg -y -i %s -vframes 1 -vf crop=w=%d:h=%d:x=%f:y=%f %s",
                            "\"" + imgPath + "\"", imageCutWidth, imageCutHeight, imageCutX, imageCutY, "\"" + mOutputPath + "\"");
                }

                MRLog.debug(this, "imageTranscode:" + cmd);
                String result = media_process(libffmpeg_cmd_transcode, cmd);
                try {
                    int code = Integer.parseInt(result);
                    if (code == 0) {
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                    }
                    //检查输出文件
                    if (!FileUtils.checkPath(mOutputPath)) {
                        isSuccess = false;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    // Cleanup sits in finally, so the temporary copy is removed even when the
                    // result fails to parse.
                    if (mMediaPath.contains("%") && !mMediaPath.equals(imgPath)) {
                        FileUtils.deleteDir(imgPath);
                    }

                    if (!isSuccess)
                        sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.TRANSCODE_IMG);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Blocking volume change. It sends ADJUST_VOLUME only on success.
     */
    public boolean adjustVolume() {
        boolean isSuccess = false;
        try {
            isSuccess = _adjustVolume();

            if (isSuccess)
                sendMyHandlerSuccessMessage(EventName.ADJUST_VOLUME);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;

    }

    public void adjustVolumeAsyn() {
        if (mediaHandlerThread == null) {
            mediaHandlerThread = new MediaHandlerThread("adjustVolume");
        }
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                Process.setThreadPriority(-20);
                return _adjustVolume();
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess)
                    sendMyHandlerSuccessMessage(EventName.ADJUST_VOLUME);
            }
        });
        mediaHandlerThread.start();

    }

    /**
     * No media probe is made here. Only the path checks come before building the command.
     */
    private boolean _adjustVolume() {
        boolean isSuccess = false;

        FileUtils.createFile(mOutputPath);

        if (!checkParams(FileUtils.checkPath(mMediaPath) && isQuotablePath(mMediaPath), MediaError.ERROR_FILE_NOTFOUND, EventName.ADJUST_VOLUME, "mMediaPath:" + mMediaPath)) {
            return isSuccess;
        }

        if (!checkParams(FileUtils.checkFile(mOutputPath) && isQuotablePath(mOutputPath), MediaError.ERROR_FILE_ILLEGAL, EventName.ADJUST_VOLUME, "outputPath:" + mOutputPath)) {
            return isSuccess;
        }

        {

            String cmd;
            // Trimming is applied only when a start or a total time was set. Otherwise the whole
            // input is processed with the new volume. Without a total time the rest is kept.
            if (mStartTime > 0 || mTotalTime > 0) {
                cmd = String.format(Locale.US,
                        "ffmpeg -y -i %s -vol %f -ss %f %s%s",
                        "\"" + mMediaPath + "\"", mVolume, mStartTime,
                        mTotalTime > 0 ? String.format(Locale.US, "-t %f ", mTotalTime) : "", "\"" + mOutputPath + "\"");

            } else {
                cmd = String.format(Locale.US,
                        "ffmpeg -y -i %s -vol %f %s",
                        "\"" + mMediaPath + "\"", mVolume, "\"" + mOutputPath + "\"");
            }

            MRLog.debug(this, "adjustVolume:" + cmd);
            String result = media_process(libffmpeg_cmd_transcode, cmd);
            try {
                int code = Integer.parseInt(result);
                if (code == 0) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (!isSuccess)
                    sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.ADJUST_VOLUME);
            }
        }
        return isSuccess;
    }

    @Override
    protected void mediaHandleMessage(Bundle b) {
        // Only frame-progress events are handled. All other event types are logged and dropped.
        int event_type = b.getInt("event_type");
        MRLog.debug(this, "video transcode event_type:" + event_type);
        switch (event_type) {

            // The transcode progress event carries frame progress. For example, frame 90 of mTotalFrame 180 gives
            // 0.5. A missing frame_num gives a negative value, and an unknown total gives 0. The
            // value is added to the same Bundle before it is forwarded.
            case MediaNative.libffmpeg_event_transcode_progress:
                int frame_num = b.getInt("frame_num", -1);
                float progress = 0;
                if (mTotalFrame != 0) {
                    progress = (float) frame_num / (float) mTotalFrame;
                }
                MRLog.debug(this, "videoTranscode frame_num:" + frame_num + "/mTotalFrame:" + mTotalFrame + " progress:" + progress);
                b.putFloat("progress", progress);
                sendUserMessage(b);
                break;

            default:
                break;
        }
    }

    /**
     * inJustDecodeBounds reads only the header, so outWidth and outHeight are filled without
     * decoding any pixels.
     */
    private int[] getImageSize(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        MRLog.debug(this, "img outHeight" + options.outHeight + " img outWidth" + options.outWidth);
        int size[] = new int[2];
        size[0] = options.outWidth;
        size[1] = options.outHeight;

        return size;
    }


    /**
     * Null or empty leaves the comment metadata out of the video command.
     */
    public void setVideoComment(String comment) {
        this.mComment = comment;
    }

    // paths are passed to the command line as one quoted argument each
    private static boolean isQuotablePath(String path) {
        // Rejects null and any path containing a double quote, since the quote would close the
        // quoted command-line argument early.
        return path != null && path.indexOf('"') < 0;
    }
}
