/*
 * Builds ffmpeg command lines that pull still images out of a video, runs them through
 * media_process, and reports results as handler success or error messages. A single snapshot
 * clamps the requested time to the media length. It then retries at earlier times when no output
 * file appears. Multi-frame capture takes one of two routes. One is a single ffmpeg run that
 * writes numbered files, with per-frame progress handled in mediaHandleMessage from the shared
 * fields mOutputPath, mFileType and mTotalFrame. The other is a loop of single snapshots that
 * sends its own progress bundles. The asynchronous variants run the same work on a lazily created
 * MediaHandlerThread.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.common.MediaHandlerThread;
import com.zalsaza.mrlog.MRLog;

import java.util.Locale;

public class MediaSnapshot extends MediaBase {

    /**
     * Expected frame count for the single-run capture, used as the divisor for progress in
     * mediaHandleMessage; while it is zero, progress stays 0.
     */
    private int mTotalFrame = 0;
    /**
     * Set by both capture paths; after _captureMultipleSnapshot it always ends with "/" so frame
     * file names can be rebuilt from it.
     */
    private String mOutputPath = "";
    /**
     * -1 means no -s scaling option; scaling is added only when both width and height are
     * positive.
     */
    private int mImageWidth = -1;
    private int mImageHeight = -1;
    /**
     * Replaced by _captureMultipleSnapshot and read back in mediaHandleMessage to rebuild frame
     * names.
     */
    private String mFileType = "jpg";

    public MediaSnapshot(Handler h) {
        super(h);
    }

    /**
     * Affects every command built afterwards; a zero or negative value in either dimension turns
     * scaling off.
     */
    public void setSnapshotImageSize(int w, int h) {
        this.mImageWidth = w;
        this.mImageHeight = h;
    }

    /**
     * Synchronous entry point: the success message is sent here, while error messages come from
     * _captureSnapshot; an exception is printed and yields false.
     */
    public synchronized boolean captureSnapshot(final String videoPath, final String outputPath, final double snapshotTime) {
        boolean isSuccess = false;
        try {
            isSuccess = this._captureSnapshot(videoPath, outputPath, snapshotTime);
            if (isSuccess) {
                this.sendMyHandlerSuccessMessage(EventName.SNAPSHOT_SINGLE);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return isSuccess;

    }

    /**
     * Returns at once; _captureSnapshot runs on the handler thread and callbackResult posts only
     * the success message, since failures are reported inside _captureSnapshot.
     */
    public synchronized void captureSnapshotAsyn(final String videoPath, final String outputPath, final double snapshotTime) {
        if (mediaHandlerThread == null) {
            mediaHandlerThread = new MediaHandlerThread("snapshot");
        }
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {

            @Override
            public boolean run() {
                return MediaSnapshot.this._captureSnapshot(videoPath, outputPath, snapshotTime);
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess) {
                    MediaSnapshot.this.sendMyHandlerSuccessMessage(EventName.SNAPSHOT_SINGLE);
                }
            }
        });
        mediaHandlerThread.start();


    }

    /**
     * 截取视频某个时间点的图片
     * @param videoPath 视频路径
     * @param outputPath 图片输出路径
     * @param snapshotTime 截图时间位置
     * @return true 截取成功
     */
    public synchronized boolean _captureSnapshot(final String videoPath, final String outputPath, double snapshotTime) {

        // image2 is ffmpeg's image-file muxer, so the output is written as a still picture.
        String formatName = "image2";
        boolean isSuccess = false;
        String cmd = "";
        // Whatever is at outputPath is cleared before the run; success is later decided by
        // FileUtils.checkPath(outputPath).
        FileUtils.deleteDir(outputPath);
        if (!checkParams(FileUtils.checkPath(videoPath), MediaError.ERROR_FILE_NOTFOUND, EventName.SNAPSHOT_SINGLE, "videoPath:" + videoPath)) {
            isSuccess = false;
            return isSuccess;
        }
        // Paths are placed inside double quotes in the command string, so a null value or one
        // containing a quote is refused.
        if (!isQuotable(videoPath) || !isQuotable(outputPath)) {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.SNAPSHOT_SINGLE, "videoPath:" + videoPath + " outputPath:" + outputPath);
            isSuccess = false;
            return isSuccess;
        }

        // The clamp uses the shorter of video_duration and duration; out-of-range times become
        // that value, e.g. video_duration 9.8, duration 10.0, snapshotTime 12 gives 9.8, and a
        // negative time also gives 9.8.
        MediaInfo info = this.getMediaInfo(videoPath);
        if (info != null) {

            double duration = 0;
            if(info.video_duration < info.duration) {
                duration = info.video_duration;
            } else {
                duration = info.duration;
            }
            MRLog.debug(this, "captureSnapshot: info.video_duration" + info.video_duration + " info.duration:" + info.duration + " snapshotTime:" + snapshotTime);
            if (snapshotTime < 0 || snapshotTime > duration) {

                snapshotTime = duration;
            }
        }
        // Still negative only when no MediaInfo was obtained (or the duration itself is negative),
        // because then no clamping took place.
        if (snapshotTime < 0) {
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS, EventName.SNAPSHOT_SINGLE, "snapshotTime:" + snapshotTime);
            isSuccess = false;
            return isSuccess;
        }

        snapshotTime = FileUtils.roundDown(snapshotTime, 1);
        mOutputPath = outputPath;
        if (mImageWidth > 0 && mImageHeight > 0) {
            // Locale.US keeps a decimal point in %f; -ss before -i seeks the input, -vframes 1
            // writes one frame, and -y overwrites.
            cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vframes 1 -qscale 1 -s %dx%d \"%s\"", snapshotTime, videoPath, formatName, mImageWidth, mImageHeight, outputPath);
        } else {
            cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vframes 1 -qscale 1 \"%s\"", snapshotTime, videoPath, formatName, outputPath);
        }
        MRLog.debug(this, "captureSnapshot:" + cmd);
        // The status string is parsed, but the flag is then replaced by whether the output file
        // exists, so the file's presence decides the result.
        String result = this.media_process(libffmpeg_cmd_snapshot_single, cmd);
        try {

            try {
                if (Integer.parseInt(result) == 0) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }

                isSuccess = FileUtils.checkPath(outputPath);
                int snapshotNum = 0;
                // Up to ten more runs, each 0.1s earlier than the rounded time and clamped at 0:
                // 9.8 becomes 9.7, 9.6 … 8.8, while 0.2 becomes 0.1, then 0 for every remaining
                // try.
                while ((!isSuccess) && snapshotNum++ < 10) {
                    isSuccess = false;
                    double offset = snapshotNum * 0.1;//每一次从有效数据的时间点减去上一次尝试的图片时间点，每次减去0.1s,一共尝试10次
                    double fixedTime = snapshotTime - offset;
                    if (fixedTime < 0) {
                        fixedTime = 0;
                    }
                    if (mImageWidth > 0 && mImageHeight > 0) {
                        cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vframes 1 -qscale 1 -s %dx%d \"%s\"", fixedTime, videoPath, formatName, mImageWidth, mImageHeight, outputPath);
                    } else {
                        cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vframes 1 -qscale 1 \"%s\"", fixedTime, videoPath, formatName, outputPath);
                    }
                    MRLog.debug(this, "captureSnapshot:" + cmd);
                    result = this.media_process(libffmpeg_cmd_snapshot_single, cmd);
                    if (Integer.parseInt(result) == 0) {
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                    }
                    isSuccess = FileUtils.checkPath(outputPath);
                }
                return isSuccess;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        } finally {

            // Also runs for the return inside the try, so every unsuccessful path, including
            // exhausted retries, sends ERROR_NATIVE.
            if (!isSuccess) {
                sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.SNAPSHOT_SINGLE);
            }
        }

        return isSuccess;

    }

    /**
     * 调用一次ffmpeg按指定帧率抽取多张截图。
     * @param videoPath   视频路径
     * @param outputPath  截图输出路径
     * @param startTime   开始时间
     * @param frameRate   抽取的帧率
     * @param totalTime   总时间
     */
    public synchronized boolean captureMultipleSnapshot(final String videoPath, final String outputPath,
                                                        final String fileType,
                                                        final double startTime, final double frameRate, final double totalTime) {
        // Synchronous wrapper around the single-ffmpeg-run variant; errors are reported inside it
        // and exceptions are printed and yield false.
        boolean isSuccess = false;
        try {
            isSuccess = this._captureMultipleSnapshot(videoPath, outputPath, fileType,
                    startTime, frameRate, totalTime);
            if (isSuccess) {
                this.sendMyHandlerSuccessMessage(EventName.SNAPSHOT_MULTIPLE);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return isSuccess;
    }

    /**
     * 用循环遍历的方法，循环调用ffmpeg，每次在独立的时间点获取图片。
     * @param videoPath   视频路径
     * @param outputPath  截图输出路径
     * @param startTime   开始时间
     * @param frameRate   抽取的帧率
     * @param totalTime   总时间
     */
    public synchronized boolean captureMultipleSnapshot2(final String videoPath, final String outputPath,
                                                        final String fileType,
                                                        double startTime, double frameRate, double totalTime) {
        // Loop variant: probes the file with its own MediaProbe and uses only video_duration as
        // the length.
        boolean isSuccess = false;
        boolean result = isSuccess;
        // Set once an error is sent, so the finally block sends no second one.
        boolean errorSent = false;
        try {
            MediaProbe probe = new MediaProbe(null);
            MediaInfo info = probe.getMediaInfo(videoPath);
            probe.release();
            double duration = info.video_duration;
            // A start outside the video sends a parameter error and marks it sent, so the finally
            // block adds nothing.
            if (startTime < 0 || startTime > duration) {
                MRLog.error(this, "startTime: " + startTime + " duration: " + duration);
                sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS, EventName.SNAPSHOT_MULTIPLE);
                errorSent = true;
                return result;
            }
            // Capture length is min(totalTime, duration - startTime): with duration 10 and start
            // 2, totalTime 5 gives 5 and totalTime 20 gives 8.
            if (totalTime < duration - startTime) {
                duration = totalTime;
            } else {
                duration = duration - startTime;
            }


            double snapshotTime = startTime;
            // Step between capture times, e.g. frameRate 2 gives 0.5s.
            float timeStep = (float) (1.0 / frameRate);
            int fileNum = 0;
            float progress = 0f;

            // duration is the length to capture, counted from startTime.
            while (snapshotTime < startTime + duration) {
                MRLog.debug(this, "snapshotTime:" + snapshotTime);
                Bundle bundle = new Bundle();
                bundle.putLong("frame_pts", (long) (snapshotTime * 1000));
                // outputPath is used as a plain prefix, so "/sdcard/a/" yields
                // "/sdcard/a/00001.jpg" while "/sdcard/a" yields "/sdcard/a00001.jpg".
                String snapshotPath = outputPath + String.format("%05d", fileNum + 1) + '.' + fileType;

                // Each call does its own clamping and retries, and sends its own error message on
                // failure; a progress bundle is sent only for a frame that succeeded.
                isSuccess = _captureSnapshot(videoPath, snapshotPath, snapshotTime);
                snapshotTime = snapshotTime + timeStep;
                fileNum++;
                // Computed after advancing, e.g. start 2, duration 5, step 0.5 gives 0.1 for the
                // first frame; the stored value is capped at 1.
                progress = (float) ((snapshotTime - startTime) / duration);
                bundle.putInt("event_type", MediaNative.libffmpeg_event_snapshot_multiple_progress);
                bundle.putFloat("progress", progress >= 1f ? 1f : progress);
                bundle.putString("snapshot", snapshotPath);
                bundle.putInt("frame_num", fileNum);
                if (isSuccess) {
                    sendUserMessage(bundle);
                }
            }
            // Reflects only the last frame's outcome, not the earlier ones.
            result = isSuccess;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return isSuccess;

        } finally {
            // Sends one final message: success, or ERROR_NATIVE unless a parameter error already
            // went out; an exception such as missing media info ends here as a native error.
            if (isSuccess) {
                sendMyHandlerSuccessMessage(EventName.SNAPSHOT_MULTIPLE);
            } else if (!errorSent) {
                sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.SNAPSHOT_MULTIPLE);
            }

        }

    }

    /**
     * Runs the single-ffmpeg-run variant on the handler thread; only success is posted from the
     * callback, failures come from inside the run.
     */
    public synchronized void captureMultipleSnapshotAsyn2(final String videoPath, final String outputPath,
                                                          final String fileType,
                                                          final double startTime, final double frameRate, final double totalTime) {
        if (mediaHandlerThread == null) {
            mediaHandlerThread = new MediaHandlerThread("snapshot");
        }
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                return MediaSnapshot.this._captureMultipleSnapshot(videoPath, outputPath, fileType,
                        startTime, frameRate, totalTime);
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess) {
                    MediaSnapshot.this.sendMyHandlerSuccessMessage(EventName.SNAPSHOT_MULTIPLE);
                }
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * A single ffmpeg run writes numbered frames at frameRate. Per-frame progress arrives through
     * mediaHandleMessage.
     */
    public synchronized boolean _captureMultipleSnapshot(final String videoPath, final String outputPath,
                                                         String fileType,
                                                         final double startTime, final double frameRate, final double totalTime) {
        String formatName = "image2";
        boolean TAG_SUCESS = false;
        mOutputPath = outputPath;
        //校验输入视频路径
        if (!FileUtils.checkPath(videoPath)) {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.SNAPSHOT_MULTIPLE, "videoPath:" + videoPath);
            return TAG_SUCESS;
        }
        // An unsupported type falls back to jpg before the quoting check, so fileType is never
        // rejected for being unsupported.
        if (!FileUtils.isSnapshotSupport(fileType)) {
            fileType = "jpg";
        }
        if (!isQuotable(videoPath) || !isQuotable(outputPath) || !isQuotable(fileType)) {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.SNAPSHOT_MULTIPLE, "videoPath:" + videoPath + " outputPath:" + outputPath);
            return TAG_SUCESS;
        }
        // Stored together with mOutputPath so that mediaHandleMessage can rebuild the frame file
        // names.
        mFileType = fileType;

        double videoDuration = this.getVideoDuration(videoPath);
        // Rejects non-positive frame rates, a zero video duration, and a start outside the video.
        if (frameRate <= 0 || startTime < 0 || startTime > videoDuration || videoDuration == 0) {
            MRLog.error(this, "startTime: " + startTime + " duration: " + videoDuration);
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS, EventName.SNAPSHOT_MULTIPLE);
            return TAG_SUCESS;
        }

        double realDuration = 0d;

        if (totalTime < videoDuration - startTime) {
            realDuration = totalTime;
        } else {
            realDuration = videoDuration - startTime;
        }
        MRLog.debug(this, "snapshot duration:" + realDuration + " totalTime:" + totalTime + " startTime:" + startTime + " frameRate:" + frameRate);

        // Frame count rounded up, e.g. realDuration 8 at frameRate 2.5 gives 20, and 3.3 at 1
        // gives 4.
        mTotalFrame = (int) Math.ceil(realDuration * frameRate);

        String cmd;
        String tmpPath = outputPath;
        if (!outputPath.endsWith("/")) {
            tmpPath += "/";
        }
        // The reported snapshot names are built from this, so it needs the separator too.
        mOutputPath = tmpPath;
        if (mImageWidth > 0 && mImageHeight > 0) {
            // -r sets the output rate and -t limits the length; "%5d" is passed as an argument, so
            // String.format leaves it for ffmpeg to fill with the frame number, the same pattern
            // mediaHandleMessage rebuilds.
            cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -r %f -t %f -b:v 10000k -s %dx%d \"%s\"", startTime, videoPath, formatName,
                    frameRate, realDuration, mImageWidth, mImageHeight, tmpPath + "%5d." + fileType);
        } else {
            cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -r %f -t %f -b:v 10000k \"%s\"", startTime, videoPath, formatName,
                    frameRate, realDuration, tmpPath + "%5d." + fileType);
        }
        MRLog.debug(this, "mTotalFrame:" + mTotalFrame + " captureMultipleSnapshot:" + cmd);
        // Progress events for this command reach mediaHandleMessage, which relies on the fields
        // set above.
        String result = this.media_process(libffmpeg_cmd_snapshot_multiple, cmd);
        try {
            if (Integer.parseInt(result) == 0) {
                TAG_SUCESS = true;
            } else {
                TAG_SUCESS = false;
            }

            if (TAG_SUCESS) {
                return TAG_SUCESS;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            // Sends ERROR_NATIVE for a non-zero or non-numeric status.
            if (!TAG_SUCESS) {
                sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.SNAPSHOT_MULTIPLE);
            }

        }
        return TAG_SUCESS;
    }

    /**
     * True only for a non-null value without a double quote, since values are wrapped in quotes
     * inside the command.
     */
    private static boolean isQuotable(String value) {
        return value != null && value.indexOf('"') < 0;
    }

    @Override
    protected void mediaHandleMessage(Bundle bundle) {
        // Only the multiple-snapshot progress event is handled; any other event type is ignored.
        int event_type = bundle.getInt("event_type");
        switch (event_type) {
            case MediaNative.libffmpeg_event_snapshot_multiple_progress:
                // Defaults to -1 when the bundle carries no frame number.
                int frame_num = bundle.getInt("frame_num", -1);
                String fileName = get_frame_filename(mOutputPath + "%5d." + mFileType, frame_num);
                double frame_pts = bundle.getLong("frame_pts");
                float progress = 0;
                if (mTotalFrame != 0) {
                    // Fraction of expected frames, e.g. frame 5 of 20 gives 0.25; it is not capped
                    // here.
                    progress = (float) ((float) frame_num / mTotalFrame);
                }
                MRLog.debug(this, "snapshot num:" + frame_num + " pts:" + frame_pts + " progress:" + progress + " snapshot:" + fileName);
                bundle.putFloat("progress", progress);
                bundle.putString("snapshot", fileName);
                sendUserMessage(bundle);
                break;
        }
    }

}
