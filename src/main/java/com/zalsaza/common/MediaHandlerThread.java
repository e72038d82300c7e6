package com.zalsaza.common;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A worker that runs one job after another. Each start() runs the job last given to
 * setmMainHandler on the worker thread and hands its result to callbackResult, on the main
 * handler's thread when one was given, else on the worker.
 */
public class MediaHandlerThread {

    public interface IMediaRunnable {
        boolean run();

        void callbackResult(boolean isSuccess);
    }

    private final HandlerThread mThread;
    private Handler mWorker;
    private Handler mMainHandler;
    private IMediaRunnable mTask;

    public MediaHandlerThread(String name) {
        mThread = new HandlerThread(name);
    }

    public synchronized void setmMainHandler(Handler mainHandler, IMediaRunnable task) {
        mMainHandler = mainHandler;
        mTask = task;
    }

    public synchronized void start() {
        if (mWorker == null) {
            mThread.start();
            mWorker = new Handler(mThread.getLooper());
        }
        final IMediaRunnable task = mTask;
        final Handler mainHandler = mMainHandler;
        if (task == null) {
            return;
        }
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                final boolean result = task.run();
                if (mainHandler == null) {
                    task.callbackResult(result);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.callbackResult(result);
                        }
                    });
                }
            }
        });
    }
}
