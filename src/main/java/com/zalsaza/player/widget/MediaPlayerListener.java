package com.zalsaza.player.widget;

import android.os.Message;

/** Player events: what 7 playback (re)started, what 4 playback completed. */
public interface MediaPlayerListener {
    void notify(Message message);
}
