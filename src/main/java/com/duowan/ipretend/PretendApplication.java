/*
 * Sets up process-wide services at startup, the HTTP core and the Fresco image pipeline, and keeps
 * a Handler on the main looper for posting UI work; getUiHandler returns null until onCreate has
 * run.
 */
package com.duowan.ipretend;

import android.app.Application;
import android.os.Handler;

import com.duowan.protocol.HttpCore;
import com.facebook.drawee.backends.pipeline.Fresco;

public class PretendApplication extends Application {
    private static Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        HttpCore.getInstance().init(this);
        mHandler = new Handler(getMainLooper());
        Fresco.initialize(this);
    }

    public static Handler getUiHandler() {
        return mHandler;
    }
}
