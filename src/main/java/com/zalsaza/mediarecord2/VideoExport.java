/*
 * Exports a video by building one ffmpeg command line and running it through the native
 * media_process call, with results and progress sent as MediaBase handler messages. Callers set
 * the input and output with setPath, may attach a VideoFilter and encoding options, then call
 * filterVideoExport on the current thread or filterVideoExportAsyn on a MediaHandlerThread.
 * _filterVideoExport2 splits a long GIF watermark list into chained passes, and each pass is built
 * and run by _filterVideoExport. That method checks paths, probes the input, chooses scaling,
 * audio mapping, encoder and duration, and retries in software when a hardware run fails.
 * mTotalFrame and the pass counters are shared with mediaHandleMessage, which turns native frame
 * counts into a progress fraction.
 */
package com.zalsaza.mediarecord2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.common.MediaHandlerThread;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Settings live in mutable fields, and an export rewrites mVideoPath, mOutputPath and mGifMaxCount
 * while it runs.
 */
public class VideoExport extends MediaBase{

    /**
     * These are the only values setMode accepts.
     */
    public final static int MODE_CRF = 0;//按CRF值(0-51)编码
    public final static int MODE_BITRATE = 1;//按自设码率编码

    /**
     * Divisor for progress; set from the file in setPath and replaced by duration times frame rate
     * when a frame rate is set.
     */
    private int mTotalFrame = 0;//视频的总帧数
    private VideoFilter mVideoFilter = null;
    private String mVideoPath = "";
    private String mOutputPath = "";
    /**
     * Bits per second; software bitrate mode uses it for -b:v, -minrate and -maxrate alike.
     */
    private int mBitRate = 240000;

    public int getmBitRate() {
        return mBitRate;
    }

    public void setmBitRate(int mBitRate) {
        // Zero and negative values are ignored, so the previous rate stays.
        if (mBitRate > 0){
            this.mBitRate = mBitRate;
        }
    }

    /**
     * -1 means no -r option is added; setFrameRate takes only positive values, so once set it
     * cannot return to -1.
     */
    private int mFrameRate = -1;//视频输出的帧率

    public int getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(int frameRate) {
        if (frameRate > 0)
            mFrameRate = frameRate;
    }

    /**
     * Read only when mMode is MODE_CRF.
     */
    private int mCRF = 27;// CRF值(0-51)

    private int mMode = MODE_BITRATE;//编码模式，若无指定，默认按码率编码
    /**
     * Scratch directory for joined background music, cleared before each join and after each
     * export.
     */
    private String BACKGROUND_MUSIC_PATH = null;
    /**
     * Scratch directory for the intermediate files of multi-pass GIF watermark exports.
     */
    private String FILTER_COMMON_PATH = null;
    private String mComment = null;

    public void setmVideoFilter(VideoFilter videoFilter) {
        this.mVideoFilter = videoFilter;
    }

    /**
     * Pass count and zero-based current pass of the running export; mediaHandleMessage uses both
     * to spread progress across passes.
     */
    private int mGifWaterMarkLoopIndex = 1;
    private int mGifWaterMarkLoopCurrentIndex = 0;
    /**
     * Most GIF entries handled in one pass; _filterVideoExport2 may lower it, and the lowered
     * value stays for later exports.
     */
    private int mGifMaxCount = 70;
    private Context mContext;

    public VideoExport(Handler myhandler,Context context) {
        super(myhandler);
        mContext = context;
        // Both directories end with a separator so file names can be appended directly.
        BACKGROUND_MUSIC_PATH = FileUtils.getDiskCacheDir(context) + File.separator + "backgroundMusic" + File.separator;
        FILTER_COMMON_PATH = FileUtils.getDiskCacheDir(context) + File.separator + "filterCommon" + File.separator;
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Paths are stored as given; when the input does not exist, mTotalFrame keeps its previous
     * value.
     */
    public void setPath(String videoPath, String output) {
        mVideoPath = videoPath;
        mOutputPath = output;
        if (FileUtils.checkPath(videoPath)) {

            mTotalFrame = getVideoFrames(videoPath);
        }
        MRLog.debug(this, "VideoFilter mTotalFrame:" + mTotalFrame);
    }

    public void setVideoComment(String comment){
        mComment = comment;
    }

    public void filterVideoExportAsyn() {
        filterVideoExportAsyn(false);
    }

    /**
     * The thread is created on first use and reused after. Only success is posted from the
     * callback; failures are reported inside _filterVideoExport.
     */
    public void filterVideoExportAsyn(final boolean enableHW) {
        if (mediaHandlerThread == null) {
            mediaHandlerThread = new MediaHandlerThread("videoFilter");
        }

        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                //设置优先级为-20
                android.os.Process.setThreadPriority(-20);
                return _filterVideoExport2(enableHW);
            }

            @Override
            public void callbackResult(boolean result) {
                if (result) {
                    sendMyHandlerSuccessMessage(EventName.VIDEO_EXPORT);
                }
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * Runs on the calling thread and sets that thread's priority to -20 for good. Any exception is
     * caught and gives false.
     */
    public boolean filterVideoExport(){
        boolean result = false;
        //设置优先级为-20
        android.os.Process.setThreadPriority(-20);
        try {
            result = _filterVideoExport2(false);
            if(result){
                sendMyHandlerSuccessMessage(EventName.VIDEO_EXPORT);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each pass sets the filter's start and end indexes to choose which GIF entries the command
     * includes; without a filter one plain pass runs. The returned value is the last pass's
     * result.
     */
    private boolean _filterVideoExport2(boolean enableHW){
        boolean result = false;
        if(null != mVideoFilter){
            mGifWaterMarkLoopCurrentIndex = 0;
            mGifWaterMarkLoopIndex = 1;
            // Splitting starts only above the cap; exactly mGifMaxCount entries still run in one
            // pass.
            if(mVideoFilter.getGifEntryListSize() > mGifMaxCount){
                int gifEntryListSize = mVideoFilter.getGifEntryListSize();
                // Splits the GIF watermark entries into passes of equal size. With 150 entries and
                // a cap of 70: 150/70 = 2, plus 1 for the remainder gives 3 passes, so the cap
                // becomes 150/3 = 50 and the passes cover 0-50, 50-100 and 100-150. With 71
                // entries the cap becomes 35, and a last pass takes the one entry left over.
                int remainder = gifEntryListSize%mGifMaxCount ==0 ?0:1;//被整除余数,有余数则补1个循环
                mGifMaxCount = gifEntryListSize/(gifEntryListSize/mGifMaxCount + remainder);
                String filterExportTempPath = mOutputPath;
                String filterExportSrcPath = mVideoPath;
                // Clears intermediates left by earlier runs.
                FileUtils.deleteDir(FILTER_COMMON_PATH);
                FileUtils.createDir(FILTER_COMMON_PATH);
                // With 150 entries and a cap of 50 this gives 3 + 0 = 3 passes; with 71 and 35 it
                // gives 2 + 1 = 3.
                mGifWaterMarkLoopIndex = gifEntryListSize/mGifMaxCount + (gifEntryListSize%mGifMaxCount == 0 ? 0 : 1);
                // Each pass re-encodes the previous pass's output. The first pass reads the
                // original input, middle passes chain filterExportN.mp4 files, and the last pass
                // writes the requested output. mVideoPath is set back to the original input
                // afterwards, so a later export reads it again.
                for(int i=0;i<mGifWaterMarkLoopIndex;i++){
                    mGifWaterMarkLoopCurrentIndex = i;
                    String filterExportTempInputPath = FILTER_COMMON_PATH + "filterExport" + i +".mp4";
                    String filterExportTempOutputPath = FILTER_COMMON_PATH + "filterExport" + (i+1) +".mp4";
                    // The first pass keeps reading the original input.
                    if(i==0){
                        mOutputPath = filterExportTempOutputPath;
                    }else if(i<mGifWaterMarkLoopIndex-1){
                        mVideoPath = filterExportTempInputPath;
                        mOutputPath = filterExportTempOutputPath;
                    }else{
                        mVideoPath = filterExportTempInputPath;
                        mOutputPath = filterExportTempPath;
                    }
                    Log.i("filterVideoExport","mVideoPath:"+mVideoPath +"mOutputPath:"+mOutputPath);
                    // Full passes take mGifMaxCount entries; a pass at or past
                    // gifEntryListSize/mGifMaxCount takes the remainder. With 71 entries and a cap
                    // of 35, pass 2 ends at 70 + 1 = 71.
                    mVideoFilter.mGifWaterMarkLoopStartIndex = i*mGifMaxCount;
                    if(i<gifEntryListSize/mGifMaxCount){
                        mVideoFilter.mGifWaterMarkLoopEndIndex = (i+1)*mGifMaxCount;
                    }else{
                        mVideoFilter.mGifWaterMarkLoopEndIndex = i*mGifMaxCount+gifEntryListSize%mGifMaxCount;
                    }
                    Log.i("filterVideoExport","StartIndex:"+mVideoFilter.mGifWaterMarkLoopStartIndex+" EndIndex:"+mVideoFilter.mGifWaterMarkLoopEndIndex);
                    result = _filterVideoExport(enableHW);
                }
                mVideoPath = filterExportSrcPath;
            }else{
                // One pass covers every GIF entry.
                mVideoFilter.mGifWaterMarkLoopStartIndex = 0;
                mVideoFilter.mGifWaterMarkLoopEndIndex = mVideoFilter.getGifEntryListSize();
                result = _filterVideoExport(enableHW);
            }
        }else{
            result = _filterVideoExport(enableHW);
        }
        return result;
    }

    /**
     * Builds one command as mCmdStart (input, decoder options, filter inputs), an optional quoted
     * graph from VideoFilter, then mCmdEnd (maps, encoder, duration, metadata, output). Returns
     * true only when the native call returns 0.
     */
    private boolean _filterVideoExport(boolean enableHW) {
        // Hardware codecs are used only when SysUtil reports Jelly Bean MR2 or later.
        if(!SysUtil.isJellyBeanMR2OrLater()) {
            enableHW = false;
        }
        // The output file is created before the checks and removed again when any check fails.
        FileUtils.createFile(mOutputPath);
        // Paths go inside double quotes in the command, so a path holding a quote is rejected
        // along with a missing input or a bad output.
        if (!checkParams(FileUtils.checkPath(mVideoPath) && isQuotableArg(mVideoPath), MediaError.ERROR_FILE_NOTFOUND,
                EventName.VIDEO_EXPORT,"videoPath:" + mVideoPath)
                || !checkParams(FileUtils.checkFile(mOutputPath) && isQuotableArg(mOutputPath), MediaError.ERROR_FILE_ILLEGAL,
                EventName.VIDEO_EXPORT,"outputPath:" + mOutputPath)) {
            FileUtils.deleteDir(mOutputPath);
            return false;
        }

        boolean isVideoHasAudio = true;

        String cmd = "";
        // videoDuration drives the frame count and music looping; videoDuration2 becomes the -t
        // length and may be trimmed below.
        double videoDuration = 0.0f;
        double videoDuration2 = 0.0f;
        int downWidth = -1;
        int downHeight = -1;

        MediaInfo mediaInfo = getMediaInfo(mVideoPath);

        // The format is checked only when probing worked; a null MediaInfo goes on with zero
        // duration and no scaling.
        if (null != mediaInfo && !checkParams(FileUtils.isVideoTypeSupport(mediaInfo.format_name), MediaError.ERROR_FORMATS_NO_SUPPORT,
                EventName.VIDEO_EXPORT,"videoPath:" + mVideoPath)){
            FileUtils.deleteDir(mOutputPath);
            return false;
        }

        if (null != mediaInfo) {
            videoDuration = mediaInfo.video_duration;
            videoDuration2 = videoDuration;

        }

        // For example 4.5 s at 25 fps gives ceil(112.5) = 113 frames.
        if (mFrameRate > 0 && videoDuration > 0) {
            mTotalFrame = (int) Math.ceil((videoDuration * mFrameRate));
        }

        if(null != mediaInfo){
            // Scales the longest side to 1280, keeping aspect with integer division and raising an
            // odd result to even. A 1500x1000 input gives 1280*1000/1500 = 853, raised to 854, so
            // 1280x854.
            int maxLength = mediaInfo.width>mediaInfo.height?mediaInfo.width:mediaInfo.height;
            if(maxLength > 1280){
                if(mediaInfo.width > mediaInfo.height){
                    downWidth = 1280;
                    downHeight = 1280*mediaInfo.height/mediaInfo.width;
                    downHeight = downHeight%2==1?downHeight+1:downHeight;
                }else {
                    downHeight = 1280;
                    downWidth = 1280*mediaInfo.width/mediaInfo.height;
                    downWidth = downWidth%2==1?downWidth+1:downWidth;
                }
                //如果mediaInfo.v_rotate=90或270，需要swap downWidth，downHeight
                if(mediaInfo.v_rotate == 90 || mediaInfo.v_rotate == 270){
                    int temp = downWidth;
                    downWidth = downHeight;
                    downHeight = temp;
                }
            }
        }

        //没有音频
        if (null != mediaInfo && null == mediaInfo.audio_codec_name) {
            // A null MediaInfo takes the with-audio branch below. The branches differ only in the
            // audio flag passed to getmCmdOutput_Middle and in isVideoHasAudio.
            if (mVideoFilter != null) {
                if(downWidth != -1 && downHeight != -1){
                    mVideoFilter.setScaleSize(downWidth, downHeight);
                }
                cmd = mVideoFilter.getmCmdOutput_Middle(false, true);
            }
            isVideoHasAudio = false;
        } else {//有音频
            if (mVideoFilter != null) {
                if(downWidth != -1 && downHeight != -1){
                    mVideoFilter.setScaleSize(downWidth, downHeight);
                }
                cmd = mVideoFilter.getmCmdOutput_Middle(true, true);
            }
        }

        //有gif水印和配乐时，导出时长减0.1秒
        if(null != mVideoFilter && mVideoFilter.hasGifWaterMark() && !TextUtils.isEmpty(mVideoFilter.getmBackgroundMusicFilePath())){
            // Only lengths of at least 0.1 s are trimmed, so -t never goes negative.
            if(videoDuration2 >= 0.1){
                videoDuration2 = videoDuration2 - 0.1;
            }
        }

        String mCmdStart = "";
        // The hardware start puts HWUtils decoder and pixel format options before -i.
        if(!enableHW) {
            mCmdStart = "ffmpeg -y -i \"" + mVideoPath + "\" ";

        } else {
            mCmdStart = String.format("ffmpeg %s %s -y -i \"%s\" ", HWUtils.getDefaultDecoder(), HWUtils.getDecoderDefaultPixfmt(), mVideoPath);

        }
        if (mVideoFilter != null) {
            mCmdStart += mVideoFilter.getmCmdOutput_Head();
        }

        String mCmdEnd = "";
        String other = "";
        if (-1 != this.mFrameRate) {
            other += " -r " + this.mFrameRate;
        }
        //生成视频时去掉视频音轨
        if(null != mVideoFilter && mVideoFilter.isOnlySetVideoVolume()){
            other += " -an ";
        }
        String metadata = "";
        // Double quotes are removed so the comment cannot end its quoted argument early.
        if(!TextUtils.isEmpty(mComment)){
            metadata += "-metadata \"comment=" + mComment.replace("\"", "") + "\" ";
        }
        // Software bitrate mode uses libx264 with target, min and max all mBitRate; hardware mode
        // uses HWUtils' encoder, pixel format and a rate it derives from mBitRate and whether a
        // filter is active. CRF mode always encodes with libx264.
        if (this.mMode == MODE_BITRATE) {
            if (!enableHW) {
                // Locale.US keeps a dot as the decimal separator in the %f duration on any device
                // locale.
                mCmdEnd = String.format(Locale.US, " -movflags faststart -pix_fmt yuv420p%s -b:v %d -vcodec libx264 -c:a aac -strict -2 -ar 44100 "
                                + "-profile:v high -threads 6 -coder 0 -minrate %d -maxrate %d -me_method hex -bf 0 -g 40 -keyint_min 21 -qmin 10 -qmax 30 "
                                + "-subq 5 -weightp 2 -preset ultrafast -x264opts mbtree=1:chroma_me=0 -t %f %s\"%s\"",
                        other, this.mBitRate, this.mBitRate, this.mBitRate, videoDuration2, metadata, mOutputPath);
            } else {
                mCmdEnd = String.format(Locale.US, " -movflags faststart -pix_fmt %s%s -vcodec %s  -preset fast -b:v %d -c:a aac -strict -2 "
                                + "-ar 44100 -t %f %s\"%s\"",
                        HWUtils.getEncoderDefaultPixfmt(), other, HWUtils.getDefaultEncoder(), HWUtils.getEncoderBitrate(this.mBitRate, (mVideoFilter != null ? !mVideoFilter.isFilterIsNull() :false)),
                        videoDuration2, metadata, mOutputPath);
            }
        } else {
            mCmdEnd = String.format(Locale.US, " -movflags faststart -pix_fmt yuv420p%s -vcodec libx264 -preset fast -crf %d -c:a aac -strict -2 -ar 44100 -t %f %s\"%s\"",
                    other, this.mCRF, videoDuration2, metadata, mOutputPath);
        }


        // Taken when a filter exists and it either produced a graph or the input has no audio.
        if (mVideoFilter != null && (!TextUtils.isEmpty(cmd) || (!isVideoHasAudio && TextUtils.isEmpty(cmd)))) {
            // Background music is a second input: a silent video takes audio straight from input
            // 1, while a video with audio maps the graph's [a] output.
            if (!TextUtils.isEmpty(mVideoFilter.getmBackgroundMusicFilePath())) {
                if (null != mediaInfo && null == mediaInfo.audio_codec_name) {
                    mCmdEnd = " -map 1:a -map 0:v " + mCmdEnd;
                } else {
                    mCmdEnd = " -map \"[a]\" -map 0:v " + mCmdEnd;
                }

                String musicPath = mVideoFilter.getmBackgroundMusicFilePath();
                if (mVideoFilter.isBackgroundMusicLoop() && !TextUtils.isEmpty(mVideoFilter.getmBackgroundMusicFilePath())) {
                    double backgroundMusicDuration = getAudioDuration(mVideoFilter.getmBackgroundMusicFilePath());
                    if (videoDuration > backgroundMusicDuration) {
                        ArrayList<String> backgroundMusicPathArray = new ArrayList<>();
                        FileUtils.deleteDir(BACKGROUND_MUSIC_PATH);
                        FileUtils.createDir(BACKGROUND_MUSIC_PATH);
                        String concatMusicName = "tempBackgroundMusic.wav";
                        // Repeats the music enough times to cover the video. For example, a 25 s
                        // video with 10 s music needs ceil(2.5) = 3 copies. The command then reads
                        // the joined file, which is deleted after the export; the filter gets the
                        // caller's music back once the command is built.
                        for (int i = 0;i<Math.ceil(videoDuration/backgroundMusicDuration);i++){
                            backgroundMusicPathArray.add(mVideoFilter.getmBackgroundMusicFilePath());
                        }
                        VideoUtils mVideoUtils = new VideoUtils(null, mContext);
                        FileUtils.createFile(BACKGROUND_MUSIC_PATH + concatMusicName);
                        mVideoUtils.concatAudios(backgroundMusicPathArray,BACKGROUND_MUSIC_PATH + concatMusicName);
                        mVideoFilter.setmBackgroundMusicFilePath(BACKGROUND_MUSIC_PATH + concatMusicName);
                    }
                }

                // Rebuilding the start drops the hardware decoder options and the
                // getmCmdOutput_Head part; getFilterHeadCmd is read before the caller's music path
                // is restored, so it sees the joined file when looping happened.
                mCmdStart = "ffmpeg -y -i \"" + mVideoPath + "\" " + mVideoFilter.getFilterHeadCmd();
                mVideoFilter.setmBackgroundMusicFilePath(musicPath);
            }
            // -filter_complex is added when the filter has watermarks or effects or the input has
            // audio.
            if (!mVideoFilter.isWaterMarkAndFilterIsNull() || (null != mediaInfo && null != mediaInfo.audio_codec_name)) {
                mCmdStart += " -filter_complex ";
            }

            if (TextUtils.isEmpty(cmd)) {
                cmd = mCmdStart + mCmdEnd;
            } else {
                // The graph is wrapped in double quotes so it stays one argument.
                cmd = mCmdStart + '\"' + cmd + '\"' + mCmdEnd;
            }
        } else if(null == mVideoFilter && downWidth != -1 && downHeight != -1){
            cmd = mCmdStart + " -filter_complex  \" scale=" + downWidth + ":" + downHeight + " \"" + mCmdEnd;
        } else {
            cmd = mCmdStart + mCmdEnd;
        }

        long FilterStartTime = System.currentTimeMillis();
        MRLog.debug(this, "filterVideoExport:" + cmd);
        // The native call returns its exit code as text; anything that is not an integer counts as
        // failure.
        String result = media_process(libffmpeg_cmd_filter, cmd);
        boolean isSuccess = false;
        try {
            int iResult = Integer.parseInt(result);
            if (iResult == 0) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }finally{
            // A failed hardware run is retried once in software, returning from finally; that call
            // sends its own error and deletes the music, so neither happens here.
            if (!isSuccess && enableHW){
                isSuccess = _filterVideoExport(false);
                return isSuccess;
            }
            if (!isSuccess) {
                sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.VIDEO_EXPORT);
            }
        }

        MRLog.debug(this, "FilterTime:" + (System.currentTimeMillis() - FilterStartTime));

        //删除合成的配乐
        FileUtils.deleteDir(BACKGROUND_MUSIC_PATH);
        return isSuccess;
    }

    /**
     * Handles only filter progress events. progress is frame_num over mTotalFrame, left at 0 when
     * the total is 0; across passes it becomes (pass + fraction) / passes, so halfway through pass
     * 1 of 3 gives (1 + 0.5) / 3 = 0.5. A missing frame_num reads as -1.
     */
    @Override
    protected void mediaHandleMessage(Bundle bundle) {
        int eventtype = bundle.getInt("event_type");
        switch (eventtype) {

            case MediaNative.libffmpeg_event_filter_progress: {

                int num = bundle.getInt("frame_num", -1);
                float progress = 0.0f;
                if(mTotalFrame != 0){
                    progress = (float) num / mTotalFrame;
                }
                if(mGifWaterMarkLoopIndex > 1){
                    progress = (mGifWaterMarkLoopCurrentIndex + progress)/(float)mGifWaterMarkLoopIndex;
                }
                MRLog.debug(this, "VideoFilter num:" + num + " mTotalFrame:" + mTotalFrame + " progress:" + progress);
                bundle.putFloat("progress", progress);
                sendUserMessage(bundle);
            }
            break;
        }
    }

    /**
     * Values outside 0-51 are ignored.
     */
    public void setCRF(int crf){
        if(crf>=0 && crf<=51) {
            this.mCRF = crf;
        }
    }

    /**
     * Only MODE_CRF (0) and MODE_BITRATE (1) are accepted.
     */
    public void setMode(int mode){
        if(mode == 0 || mode == 1) {
            this.mMode = mode;
        }
    }

    /**
     * Caps of 32 or less are ignored.
     */
    public void setGifMaxCount(int maxCount){
        if(maxCount > 32) {
            this.mGifMaxCount = maxCount;
        }
    }

    /**
     * False for null or for any double quote.
     */
    private static boolean isQuotableArg(String arg) {
        return arg != null && arg.indexOf('"') < 0;
    }

}
