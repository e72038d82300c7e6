package com.zalsaza.mediarecord2;

/** A frame handed to the recorder; pts in ms since the recording began, paused time left out. */
public class VideoPacket {
    public byte[] data;
    public int size;
    public long pts;
}
