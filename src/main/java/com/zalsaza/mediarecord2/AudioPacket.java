package com.zalsaza.mediarecord2;

/** PCM handed to the recorder; pts in ms since the recording began, paused time left out. */
public class AudioPacket {
    public byte[] data;
    public int size;
    public long pts;
}
