package com.zalsaza.mediarecord2;

/**
 * The filter graph parts of a VideoExport: background music mixed in, and a downscale of large
 * videos. It carries no colour filter, watermark or GIF entries.
 */
public class VideoFilter {
    public int mGifWaterMarkLoopStartIndex = 0;
    public int mGifWaterMarkLoopEndIndex = 0;

    private String mBackgroundMusicFilePath;
    private int mScaleWidth = -1;
    private int mScaleHeight = -1;

    public int getGifEntryListSize() {
        return 0;
    }

    public boolean hasGifWaterMark() {
        return false;
    }

    public void setScaleSize(int w, int h) {
        mScaleWidth = w;
        mScaleHeight = h;
    }

    /** Extra inputs after the video; music comes through getFilterHeadCmd instead. */
    public String getmCmdOutput_Head() {
        return "";
    }

    /** The music as input 1. */
    public String getFilterHeadCmd() {
        return "-i \"" + mBackgroundMusicFilePath + "\" ";
    }

    /**
     * The filter graph, without quotes: the downscale, and with music on a video that has sound
     * both mixed into [a].
     */
    public String getmCmdOutput_Middle(boolean hasAudio, boolean b) {
        StringBuilder graph = new StringBuilder();
        if (mScaleWidth > 0 && mScaleHeight > 0) {
            graph.append("[0:v]scale=").append(mScaleWidth).append(':').append(mScaleHeight);
        }
        if (hasAudio && mBackgroundMusicFilePath != null) {
            if (graph.length() > 0) {
                graph.append(';');
            }
            graph.append("[0:a][1:a]amix=inputs=2:duration=first[a]");
        }
        return graph.toString();
    }

    public String getmBackgroundMusicFilePath() {
        return mBackgroundMusicFilePath;
    }

    public void setmBackgroundMusicFilePath(String path) {
        mBackgroundMusicFilePath = path;
    }

    public boolean isBackgroundMusicLoop() {
        return false;
    }

    public boolean isOnlySetVideoVolume() {
        return false;
    }

    public boolean isFilterIsNull() {
        return true;
    }

    public boolean isWaterMarkAndFilterIsNull() {
        return true;
    }
}
