/*
 * Builds ffmpeg command lines and runs them through media_process to join videos, join audio
 * files, turn still images into an H.264 video and mix audio tracks. Each outcome is reported as a
 * success or error message tagged with an EventName. The list-based entry points filter the given
 * paths and write an ffmpeg concat list, or numbered image copies, under the disk cache directory.
 * The path-based methods then build and run the command, treating a result string that parses to 0
 * as success, while the Asyn variants run the same work on the shared mediaHandlerThread and
 * report from its callback. mTotalFrame, set while a list is built, lets mediaHandleMessage turn
 * frame counts into a progress fraction, and mComment, bsf and firstVideoRotate carry settings
 * from earlier calls into later commands.
 */
package com.zalsaza.mediarecord2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.common.MediaHandlerThread;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One instance keeps per-job state in fields, so overlapping calls on the same instance share
 * mTotalFrame, bsf, firstVideoRotate and the fixed cache paths.
 */
public class VideoUtils extends MediaBase {

    /**
     * Frame total for the current job: the sum of source video frame counts for a video list, or
     * images times frames per image for an image list. It is an int, so each += of a double
     * truncates, and 0 keeps progress at 0.
     */
    private int mTotalFrame = 0;

    /**
     * Fixed locations in the disk cache directory, set once in the constructor; every call on this
     * instance rewrites the same list file or image folder.
     */
    private String CONCAT_VIDEO_PATH = null ;
    private String CONCAT_AUDIO_PATH = null ;
    private String CONCAT_IMAGE_PATH = null ;
    /**
     * Extra ffmpeg bitstream filter option, reset and set only by the video list concat but also
     * inserted into the audio concat command, so that command uses whatever the last video list
     * call left here.
     */
    private String bsf = "";
    /**
     * Compared exactly with 90 and 270 when the concat command is built, to decide whether the
     * output gets a rotate tag.
     */
    private double firstVideoRotate = 180;

    /**
     * The Context is used only to find the disk cache directory; the image folder path ends with a
     * separator so numbered names can be appended directly.
     */
    public VideoUtils(Handler _handler, Context context){
        super(_handler);
        CONCAT_VIDEO_PATH = FileUtils.getDiskCacheDir(context) + File.separator + "concatlist.txt";
        CONCAT_AUDIO_PATH =  FileUtils.getDiskCacheDir(context) +  File.separator + "concataudiolist.txt";
        CONCAT_IMAGE_PATH =  FileUtils.getDiskCacheDir(context) +  File.separator + "concatImages" + File.separator;
    }


    /**
     * Runs filtering, list writing and the ffmpeg run on the caller's thread and reports through
     * handler messages.
     */
    public void concatVideos(ArrayList<String> videosPathArray, final String outputFile){
        _concatVideos(videosPathArray, outputFile, false);
    }

    /**
     * Filtering and list writing, including media probing, still run on the caller's thread; only
     * the ffmpeg run moves to mediaHandlerThread.
     */
    public void concatVideosAsyn(ArrayList<String> videosPathArray, final String outputFile){
        _concatVideos(videosPathArray, outputFile, true);
    }

    /**
     * An entry is kept only when it is non-empty, passes checkPath, has a supported extension, is
     * MP4 or TS and probes with a video codec. Kept entries are written in order as concat list
     * lines, and their frame counts are summed into mTotalFrame.
     */
    private void _concatVideos(ArrayList<String> videosPathArray, final String outputFile, boolean isAsyn){
        // A null or empty list, or an unsupported output extension, stops here with
        // ERROR_PARAMETERS before anything is written.
        if(videosPathArray == null || videosPathArray.size() == 0 || !FileUtils.isConcatVideoSupport(outputFile)){
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS, EventName.CONCAT_VIDEO);
            return;
        }

        StringBuilder strConcatVideo = new StringBuilder();
        // Reset so the sum below counts only this job's frames for progress.
        mTotalFrame = 0;

        String line = System.getProperty("line.separator");//换行符
        for (int i = 0 ; i < videosPathArray.size(); i++) {
            if (TextUtils.isEmpty(videosPathArray.get(i))){
                continue;
            }
            if (!FileUtils.checkPath(videosPathArray.get(i))){
                continue;
            }

            if (!FileUtils.isConcatVideoSupport(videosPathArray.get(i))){
                continue;
            }

            String videoPath = videosPathArray.get(i);
            if(FileUtils.isMp4OrTs(videoPath)){
                if(!checkIsVideo(videoPath))
                    continue;
            }else{
                continue;
            }
            // Each entry is followed by the platform line separator, then "\r\n" and "\n", so the
            // list holds empty lines between entries.
            strConcatVideo.append(concatListEntry(videoPath));
            strConcatVideo.append(line);
            strConcatVideo.append("\r\n");
            strConcatVideo.append("\n");

            // A double added to the int total, so each step truncates, e.g. 0 + 120.6 leaves 120.
            double videoFrames = getVideoFrames(videosPathArray.get(i));
            mTotalFrame += videoFrames;
            MRLog.debug(this, i + "--videoFrames:" + videoFrames + " mTotalFrame:" + mTotalFrame + " videosPathArray:" + videosPathArray.get(i));

            // The rotation is taken only when entry 0 passes every filter above. Otherwise
            // firstVideoRotate keeps its earlier value, 180 at first, and 180 adds no rotate tag.
            if(i == 0 ){
                MediaInfo mediainfo = getMediaInfo(videosPathArray.get(0));
                if(mediainfo!=null)
                    firstVideoRotate = mediainfo.v_rotate;
            }
        }

        // Empty when every entry was filtered out, which is reported as ERROR_FILE_NOTFOUND with
        // no list written.
        if(TextUtils.isEmpty(strConcatVideo.toString())){
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.CONCAT_VIDEO);
        }else{
            bsf = "";
            // Decided from entry 0's raw path even if that entry was skipped above; the match is
            // case-exact on ".ts" or ".TS", so ".Ts" gets no filter.
            if(videosPathArray.get(0).endsWith(".ts") || videosPathArray.get(0).endsWith(".TS")){
                bsf = "-bsf:a aac_adtstoasc";//ts输入的ADTS AAC音频需要转换
            }
            // The list goes to CONCAT_VIDEO_PATH, the same file on every call, and ffmpeg reads it
            // back through the path-based overloads.
            FileUtils.createFile(CONCAT_VIDEO_PATH);
            FileUtils.writeFileSdcard(CONCAT_VIDEO_PATH, strConcatVideo.toString());
            if(isAsyn){
                concatVideosAsyn(CONCAT_VIDEO_PATH, outputFile);
            }
            else{
                concatVideos(CONCAT_VIDEO_PATH, outputFile);
            }
        }
    }

    /**
     * Wraps a value in double quotes for the command line after deleting any double quotes inside
     * it, e.g. a"b becomes "ab"; every other character passes through unchanged.
     */
    private static String quoteArg(String value) {
        return "\"" + value.replace("\"", "") + "\"";
    }

    /**
     * Builds one concat list line in single quotes; each quote in the path closes the quote, adds
     * an escaped quote and reopens, e.g. it's.mp4 gives file 'it'\''s.mp4'.
     */
    private static String concatListEntry(String path) {
        return "file '" + path.replace("'", "'\\''") + "'";
    }

    /**
     * True only when probing succeeds and reports a video codec name, so audio-only files are
     * rejected.
     */
    private boolean checkIsVideo(String path){
        MediaInfo mediaInfo = getMediaInfo(path);
        if (mediaInfo != null && mediaInfo.v_codec_name != null) {
            return true;
        }
        return false;
    }

    /**
     * Sends success or ERROR_UNKNOWN under CONCAT_VIDEO. When the inner method already sent
     * ERROR_FILE_NOTFOUND, ERROR_UNKNOWN follows it. An exception is printed and no message is
     * sent.
     */
    public void concatVideos(final String videoListTxtFile, final String outputFile){
        try{
            boolean isSuccess = _concatVideos(videoListTxtFile, outputFile);
            if(isSuccess){
                sendMyHandlerSuccessMessage(EventName.CONCAT_VIDEO);
            }else{
                sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, EventName.CONCAT_VIDEO);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void concatVideosAsyn(final String videoListTxtFile, final String outputFile){
        // Created on first use and kept in the field, so later Asyn calls on this instance reuse
        // it, along with the name given at creation.
        if(mediaHandlerThread == null){
            mediaHandlerThread = new MediaHandlerThread("concatVideos");
        }
        // run does the work and its boolean reaches callbackResult, which sends the CONCAT_VIDEO
        // message; the runnable is set before start is called.
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            public boolean run() {
                return _concatVideos(videoListTxtFile, outputFile);
            }

            public void callbackResult(boolean isSuccess){
                if(isSuccess){
                    sendMyHandlerSuccessMessage(EventName.CONCAT_VIDEO);
                }else{
                    sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, EventName.CONCAT_VIDEO);
                }
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * Runs ffmpeg's concat demuxer with stream copy, so inputs are not re-encoded; returns true
     * only when media_process returns a string that parses to 0.
     */
    public boolean  _concatVideos(String videoListTxtFile, String outputFile){
        boolean isSuccess = false;
        String concat_cmd = "";
        // Created first because the checkFile test below needs the output to exist; -y lets ffmpeg
        // overwrite it.
        FileUtils.createFile(outputFile);
        if (FileUtils.checkFile(videoListTxtFile) && FileUtils.checkFile(outputFile) && FileUtils.isConcatVideoSupport(outputFile)) {
            String comment = "";
            // mComment becomes one quoted metadata option, with its double quotes removed by
            // quoteArg.
            if(!TextUtils.isEmpty(mComment)) {
                comment = "-metadata " + quoteArg("comment=" + mComment) + " ";
            }

            // firstVideoRotate is a double, so the tag is written as, e.g., "rotate=90.0".
            if (firstVideoRotate == 90 || firstVideoRotate == 270) {
                //首段视频旋转90/270度时，输出要加上旋转角度
                concat_cmd = String.format("ffmpeg -y -f concat -i %s -c copy %s %s",
                        quoteArg(videoListTxtFile), bsf, "-metadata:s:v:0 rotate="+firstVideoRotate+ " " + comment + " " + quoteArg(outputFile));
            }
            else {
                concat_cmd = String.format("ffmpeg -y -f concat -i %s -c copy %s %s%s",
                        quoteArg(videoListTxtFile), bsf, comment, " " + quoteArg(outputFile));
            }
            MRLog.debug(this, "concatVideos:" + concat_cmd);
            // A non-numeric result is caught below and counted as failure, the same as any
            // non-zero number.
            String result = media_process(libffmpeg_cmd_video_concat, concat_cmd);
            try {
                if (Integer.parseInt(result) == 0) {
                    isSuccess = true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        } else {
            // Reached when the list file is missing, the output could not be created or its
            // extension is unsupported.
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.CONCAT_VIDEO);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Runs entirely on the caller's thread; audio concat has no Asyn form.
     */
    public void concatAudios(ArrayList<String> audioPathArray, final String outputFile){
        _concatAudios(audioPathArray, outputFile);
    }

    /**
     * Keeps entries that are non-empty, pass checkPath and probe with an audio codec; unlike the
     * video list, no per-entry extension check is made and mTotalFrame is not reset.
     */
    private void _concatAudios(ArrayList<String> audioPathArray, final String outputFile){
        if(audioPathArray == null || audioPathArray.size() == 0 || !FileUtils.isConcatVideoSupport(outputFile)){
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS, EventName.CONCAT_AUDIO);
            return;
        }

        StringBuilder strConcatAudio = new StringBuilder();

        String line = System.getProperty("line.separator");//换行符
        for (int i = 0 ; i < audioPathArray.size(); i++) {
            if (TextUtils.isEmpty(audioPathArray.get(i))){
                continue;
            }
            if (!FileUtils.checkPath(audioPathArray.get(i))){
                continue;
            }

            String audioPath = audioPathArray.get(i);
            if(!checkIsAudio(audioPath))
                continue;

            strConcatAudio.append(concatListEntry(audioPath));
            strConcatAudio.append(line);
            strConcatAudio.append("\r\n");
            strConcatAudio.append("\n");
        }

        // Every entry filtered out yields ERROR_FILE_NOTFOUND and no list file.
        if(TextUtils.isEmpty(strConcatAudio.toString())){
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.CONCAT_AUDIO);
        }else{
            FileUtils.createFile(CONCAT_AUDIO_PATH);
            FileUtils.writeFileSdcard(CONCAT_AUDIO_PATH, strConcatAudio.toString());
            // Joined through the audio list path, which reports under EventName.CONCAT_AUDIO.
            concatAudios(CONCAT_AUDIO_PATH, outputFile);
        }
    }

    /**
     * Sends success or ERROR_UNKNOWN under CONCAT_AUDIO; an exception is only printed.
     */
    public void concatAudios(final String audioListTxtFile, final String outputFile){
        try{
            boolean isSuccess = _concatAudios(audioListTxtFile, outputFile);
            if(isSuccess){
                sendMyHandlerSuccessMessage(EventName.CONCAT_AUDIO);
            }else{
                sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, EventName.CONCAT_AUDIO);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same stream-copy concat as for video, but only file existence is checked, not the output
     * extension, and bsf is whatever the last video list call set.
     */
    public boolean  _concatAudios(final String audioListTxtFile, final String outputFile){
        boolean isSuccess = false;
        FileUtils.createFile(outputFile);
        String concat_cmd = "";
        if (FileUtils.checkFile(audioListTxtFile) && FileUtils.checkFile(outputFile)) {
            String comment = "";
            if (!TextUtils.isEmpty(mComment)) {
                comment = "-metadata " + quoteArg("comment=" + mComment) + " ";
            }
            concat_cmd = String.format("ffmpeg -y -f concat -i %s -c copy %s %s%s",
                    quoteArg(audioListTxtFile), bsf, comment, " " + quoteArg(outputFile));
            MRLog.debug(this, "concatAudios:" + concat_cmd);
            String result = media_process(libffmpeg_cmd_video_concat, concat_cmd);
            try {
                if (Integer.parseInt(result) == 0) {
                    isSuccess = true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        } else {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.CONCAT_AUDIO);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Accepts any file whose probe gives an audio codec name, so a video file with a sound track
     * also passes.
     */
    private boolean checkIsAudio(String path){
        MediaInfo mediaInfo = getMediaInfo(path);
        if (mediaInfo != null && mediaInfo.audio_codec_name != null) {
            return true;
        }
        return false;
    }

    /**
     * 将一组图片转化为视频
     *
     */
    public boolean concatImages(ArrayList<String> imagesPathArray, final double timeInterval, final int width, final int height,
                             final double videoFrameRate, final double videoBitRate, final String outputFile){
        // Sends the CONCAT_IMG message and also returns the result; false is returned when an
        // exception is printed.
        boolean isSuccess = false;
        try{
            isSuccess = _concatImages(imagesPathArray, timeInterval, width, height, videoFrameRate, videoBitRate, outputFile);
            if(isSuccess){
                sendMyHandlerSuccessMessage(EventName.CONCAT_IMG);
            }else{
                sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, EventName.CONCAT_IMG);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void concatImagesAsyn(ArrayList<String> imagesPathArray, final double timeInterval, final int width, final int height,
                                 final double videoFrameRate, final double videoBitRate, final String outputFile){
        // Shares mediaHandlerThread with the other Asyn methods; the name "concatImages" is used
        // only if this call creates the thread.
        if(mediaHandlerThread == null){
            mediaHandlerThread = new MediaHandlerThread("concatImages");
        }
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            public boolean run() {
                return _concatImages(imagesPathArray, timeInterval, width, height, videoFrameRate, videoBitRate, outputFile);
            }

            public void callbackResult(boolean isSuccess){
                if(isSuccess){
                    sendMyHandlerSuccessMessage(EventName.CONCAT_IMG);
                }else{
                    sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, EventName.CONCAT_IMG);
                }
            }
        });
        mediaHandlerThread.start();
    }


    /**
     * Encodes images that already sit in imagesConcatPath, named 00001, 00002 and so on with the
     * given extension, without copying them. Sends its own CONCAT_IMG message and returns the
     * result.
     */
    public boolean concatImages2(String imagesConcatPath, final double timeInterval, final int width, final int height,
                                  final double videoFrameRate, final double videoBitRate, String imgExtensions, final String outputFile){
        FileUtils.createFile(outputFile);
        boolean isSuccess = false;
        // An empty path or extension, any non-positive number, an unsupported output or image
        // extension, or an output that could not be created deletes the output and fails with
        // ERROR_PARAMETERS.
        if(TextUtils.isEmpty(imagesConcatPath) || timeInterval <= 0 || videoFrameRate <=0 || videoBitRate <=0
                || width <= 0 || height <= 0  || !FileUtils.checkFile(outputFile) || !FileUtils.isConcatVideoSupport(outputFile)
                || TextUtils.isEmpty(imgExtensions) || !FileUtils.isSnapshotSupport(imgExtensions)){
            FileUtils.deleteDir(outputFile);
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS, EventName.CONCAT_IMG);
            return false;
        }

        // A path without a trailing separator gets one, e.g. ".../imgs" and ".../a/b".
        if(!imagesConcatPath.endsWith(File.separator)){
            imagesConcatPath = imagesConcatPath + File.separator;
        }

        String concat_cmd = "";
        String comment = "";
        if(!TextUtils.isEmpty(mComment)) {
            comment = "-metadata " + quoteArg("comment=" + mComment) + " ";
        }
        // Locale.US keeps a dot as the decimal mark in %f, so a timeInterval of 2 seconds gives
        // -framerate 0.500000 with output frames at videoFrameRate. The %05d in the input name is
        // passed as a %s argument, so String.format leaves it for ffmpeg's image2 pattern.
        long imageConcatStartTime = System.currentTimeMillis();

        //输入帧率为每张图片显示时长的倒数，输出帧率为videoFrameRate
        concat_cmd = String.format(Locale.US, "ffmpeg -threads 4 -y -f image2 -framerate %f -i  %s -c:v libx264 -preset ultrafast -crf 23 -g 1 -r %f -pix_fmt yuv420p -b:v %f -s %dx%d %s%s",
                                    (double)1/timeInterval, quoteArg(imagesConcatPath + "%05d." + imgExtensions), videoFrameRate, videoBitRate, width, height, comment, quoteArg(outputFile));
        MRLog.debug(this, "concatImages:" + concat_cmd);
        // Width and height are used as given here, with no rounding to even values, and the
        // command also sets -threads 4.
        String result = media_process(libffmpeg_cmd_video_concat, concat_cmd);
        try {
            if(Integer.parseInt(result)== 0){
                isSuccess = true;
            }
        }catch (NumberFormatException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        long imageConcatTotalTime = System.currentTimeMillis() - imageConcatStartTime;
        MRLog.debug(this, "concatTime image ConcatTotalTime:" + imageConcatTotalTime);
        if(isSuccess){
            sendMyHandlerSuccessMessage(EventName.CONCAT_IMG);
        }else{
            sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, EventName.CONCAT_IMG);
        }
        return isSuccess;
    }


    /**
     * Copies accepted images into CONCAT_IMAGE_PATH as a gap-free numbered sequence, encodes it
     * with libx264, then deletes the folder. Returns true only when ffmpeg's result parses to 0,
     * and sends messages itself only for bad parameters or when no image is accepted.
     */
    private boolean _concatImages(ArrayList<String> imagesPathArray, final double timeInterval, int width, int height,
                              final double videoFrameRate, final double videoBitRate, final String outputFile){
        // Created only so the checkFile test in the validation below can pass.
        FileUtils.createFile(outputFile);
        boolean isSuccess = false;
        if(imagesPathArray == null || imagesPathArray.size() == 0 || timeInterval <= 0 || videoFrameRate <=0 || videoBitRate <=0
                 || width <= 0 || height <= 0  || !FileUtils.checkFile(outputFile) || !FileUtils.isConcatVideoSupport(outputFile)){
            FileUtils.deleteDir(outputFile);
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS, EventName.CONCAT_IMG);
            return false;
        }

        String concat_cmd = "";
        // The output created for validation is removed before encoding.
        FileUtils.deleteDir(outputFile);

        boolean isImagesExist = false;

        // The folder is shared by every call on this instance and removed after encoding.
        FileUtils.createDir(CONCAT_IMAGE_PATH);
        long imageTranscodeTotalTime = 0;
        int imageCount = 0;
        mTotalFrame = 0;
        for (int i = 0 ; i < imagesPathArray.size(); i++) {
            String imagePath = imagesPathArray.get(i);
            if (TextUtils.isEmpty(imagePath)){
                continue;
            }
            if (!FileUtils.checkPath(imagePath)){
                continue;
            }

            // Only the image extension is tested; the content is not probed.
            if(!FileUtils.isFilterImgSupport( imagesPathArray.get(i))){
                continue;
            }

            //按序号复制到临时目录，供image2按%05d读取
            long imageTranscodeStartTime = System.currentTimeMillis();
            // The name is the count of images copied so far, padded to five digits, e.g. the first
            // gives 00001.bmp, so skipped entries leave no gap in the %05d input pattern.
            String concatImageName = CONCAT_IMAGE_PATH + String.format("%05d", ++imageCount) + ".bmp";
            // The timing around copyFile is what gets summed and logged as transcode time.
            FileUtils.copyFile(imagePath, concatImageName);
            long transcodeTime = System.currentTimeMillis() - imageTranscodeStartTime;
            imageTranscodeTotalTime += transcodeTime;

            // Frames each image adds, e.g. 25 fps × 2 s = 50. With 0.5 s it is 12.5, and the int
            // total truncates at each step, giving 12, then 24 after two images.
            mTotalFrame += videoFrameRate * timeInterval;
            MRLog.debug(this, "concatTime imageTranscodeTotalTime:"+imageTranscodeTotalTime);

            isImagesExist = true;
            MRLog.debug(this, "concatImages concatImageName:" + concatImageName);
        }

        // No image survived the filters, so encoding is skipped with ERROR_FILE_NOTFOUND.
        if(!isImagesExist){
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.CONCAT_IMG);
            return false;
        }
        // E.g. 719x1281 becomes 720x1282; even values are left as they are.
        if(width % 2 == 1){//ffmpeg编码限制
            width = width + 1;
        }
        if(height % 2 == 1){//ffmpeg编码限制
            height = height + 1;
        }
        String comment = "";
        if(!TextUtils.isEmpty(mComment)) {
            comment = "-metadata " + quoteArg("comment=" + mComment) + " ";
        }

        // Only the encode is timed from here. The command matches concatImages2 but reads the .bmp
        // copies and sets no thread count.
        long imageConcatStartTime = System.currentTimeMillis();
        //输入帧率为每张图片显示时长的倒数，输出帧率为videoFrameRate
         concat_cmd = String.format(Locale.US, "ffmpeg -y -f image2 -framerate %f -i  %s -c:v libx264 -preset ultrafast -crf 23 -g 1 -r %f -pix_fmt yuv420p -b:v %f -s %dx%d %s%s",
                (double)1/timeInterval, quoteArg(CONCAT_IMAGE_PATH + "%05d." + "bmp"), videoFrameRate, videoBitRate, width, height, comment, quoteArg(outputFile));
        MRLog.debug(this, "concatImages:" + concat_cmd);
        String result = media_process(libffmpeg_cmd_video_concat, concat_cmd);
        try {
            if(Integer.parseInt(result)== 0){
                isSuccess = true;
            }
        }catch (NumberFormatException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        // The copies are removed whether or not encoding succeeded, before the result is returned.
        FileUtils.deleteDir(CONCAT_IMAGE_PATH);
        long imageConcatTotalTime = System.currentTimeMillis() - imageConcatStartTime;
        MRLog.debug(this, "concatTime image ConcatTotalTime:"+imageConcatTotalTime+  " TranscodeTotalTime:"+imageTranscodeTotalTime);
        return isSuccess;
    }


    /**
     * Sends MERGE_AUDIO success or ERROR_UNKNOWN and returns the result; an exception is printed
     * and returns false.
     */
    public boolean mergeAudio(ArrayList<String> audioPathArray, ArrayList<Float> volumeArray, final String outputFile){
        boolean isSuccess = false;
        try{
            isSuccess = _mergeAudios(audioPathArray, volumeArray, outputFile);
            if(isSuccess){
                sendMyHandlerSuccessMessage(EventName.MERGE_AUDIO);
            }else{
                sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, EventName.MERGE_AUDIO);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }
    /**
     * Same pattern as the other Asyn methods, reporting under MERGE_AUDIO from callbackResult.
     */
    public void mergeAudioAsyn(ArrayList<String> audioPathArray, ArrayList<Float> volumeArray, final String outputFile){
        if(mediaHandlerThread == null){
            mediaHandlerThread = new MediaHandlerThread("mergeAudio");
        }
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            public boolean run() {
                return _mergeAudios(audioPathArray, volumeArray, outputFile);
            }

            public void callbackResult(boolean isSuccess){
                if(isSuccess){
                    sendMyHandlerSuccessMessage(EventName.MERGE_AUDIO);
                }else{
                    sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, EventName.MERGE_AUDIO);
                }
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * Mixes every accepted audio file into one output. Each input is panned to stereo with its
     * volume, amix runs for the longest input, and a final pan folds the channels to mono.
     * Parameter and empty-input errors go out under CONCAT_AUDIO, while the wrappers report under
     * MERGE_AUDIO.
     */
    private boolean _mergeAudios(ArrayList<String> audioPathArray, ArrayList<Float> volumeArray, final String outputFile){
        boolean isSuccess = false;
        if(audioPathArray == null || audioPathArray.size() == 0 || !FileUtils.isConcatVideoSupport(outputFile)){
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS, EventName.CONCAT_AUDIO);
            return isSuccess;
        }

        StringBuilder mergeAudios_cmd_Input = new StringBuilder();
        StringBuilder mergeAudios_cmd_Body = new StringBuilder();
        StringBuilder mergeAudios_cmd_A = new StringBuilder();
        StringBuilder mergeAudios_cmd_C = new StringBuilder();


        // Also written as amix inputs=, so it matches the number of -i options added.
        int audioCount = 0;
        for (int i = 0 ; i < audioPathArray.size(); i++) {
            if (TextUtils.isEmpty(audioPathArray.get(i))){
                continue;
            }
            if (!FileUtils.checkPath(audioPathArray.get(i))){
                continue;
            }

            String audioPath = audioPathArray.get(i);
            if(!checkIsAudio(audioPath))
                continue;

            audioCount++;
            // Inputs and labels count only the accepted files; volumes stay with the list entry.
            int n = audioCount - 1;
            //eg: -i /storage/emulated/0/ycvideotest/tmp/split/audio_0_7s260.aac
            mergeAudios_cmd_Input.append(" -i " + quoteArg(audioPath));

            //eg: "[1:a]pan=stereo|c0=0.5*c0|c1=0.5*c1 [a1];"
            if(volumeArray!=null && i < volumeArray.size()){
                // Volume is read by list index, e.g. volumes [0.5] for two files give 0.5 to the
                // first and the default 1 to the second.
                mergeAudios_cmd_Body.append("["+ n +":a]pan=stereo"+"|c0=" + volumeArray.get(i) + "*c0|c1=" + volumeArray.get(i) + "*c1" + " [a"+ n +"];");
            }
            else{
                mergeAudios_cmd_Body.append("["+ n +":a]pan=stereo"+"|c0=" + 1 + "*c0|c1=" + 1 + "*c1" + " [a"+ n +"];");
            }

            //eg: "[a0][a1][a2]"
            mergeAudios_cmd_A.append("["+"a"+n+"]");

            //eg: pan=mono|c0=c0+c1+c2+c3
            if(n == 0){
                // Trace for two accepted files: n=0 adds c0+c1 and n=1 adds +c2+c3, giving
                // c0+c1+c2+c3.
                mergeAudios_cmd_C.append("c"+ n * 2 +"+c"+(n * 2 +1));
            }else{
                mergeAudios_cmd_C.append("+c"+ n * 2 +"+c"+(n * 2 +1));
            }
        }

        // Empty when every entry was skipped; ERROR_FILE_NOTFOUND is sent and false returned.
        if(TextUtils.isEmpty(mergeAudios_cmd_Input.toString())){
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.CONCAT_AUDIO);
        }else{
            // For two files the graph reads [0:a]pan=stereo|c0=1*c0|c1=1*c1
            // [a0];[1:a]...[a1];[a0][a1]amix=inputs=2:duration=longest,pan=mono|c0=c0+c1+c2+c3[aout].
            // It is passed as one quoted argument and [aout] is mapped as the only output stream.
            String cmd = "ffmpeg -y " + mergeAudios_cmd_Input + " -filter_complex \"" + mergeAudios_cmd_Body + mergeAudios_cmd_A + "amix=inputs="+ audioCount +":duration=longest,pan=mono"+"|c0=" + mergeAudios_cmd_C + "[aout]\" -map \"[aout]\" " + quoteArg(outputFile);
            MRLog.debug(this, "mergeAudios:" + cmd);
            String result = media_process(libffmpeg_cmd_video_concat, cmd);
            try {
                if (Integer.parseInt(result) == 0) {
                    isSuccess = true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                isSuccess = false;
            }

        }
        return isSuccess;
    }

    /**
     * Applies to every command built afterwards on this instance; null or empty means no comment
     * metadata.
     */
    public void setVideoComment(String comment) {
        mComment = comment;
    }

    /**
     * Read by every command builder; double quotes inside it are dropped when it is quoted.
     */
    private String mComment;

    /**
     * Handles only the concat progress event, adding frame_num divided by mTotalFrame as
     * "progress" before forwarding the bundle; other events are ignored.
     */
    @Override
    protected void mediaHandleMessage(Bundle b){
        int event_type = b.getInt("event_type");
        MRLog.debug(this, "video concat event_type:" + event_type);
        switch (event_type) {
            case MediaNative.libffmpeg_event_video_concat_progress://合成进度
                // -1 when the bundle has no frame_num, which gives a negative progress whenever a
                // total is set.
                int frame_num = b.getInt("frame_num" , -1);
                float progress = 0;
                // A zero total keeps progress at 0 instead of an infinite or NaN value; 75 of 150
                // frames gives 0.5.
                if (mTotalFrame != 0){
                    progress = frame_num / (float)(mTotalFrame);
                }
                MRLog.debug(this, "concat num:" + frame_num + " mTotalFrame:" + mTotalFrame + " progress:" + progress);
                b.putFloat("progress", progress);
                sendUserMessage(b);
                break;
            default:
                break;
        }
    }

}
