/*
 * Runs Callables on a shared cached thread pool and returns their Futures, or posts Runnables to
 * the main thread.
 */
package com.duowan.protocol.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static <T> Future<T> runInPoolThread(Callable<T> task) {
        return POOL.submit(task);
    }

    public static void runInUIThread(Runnable runnable) {
        // Can be called from any thread, since the Handler binds to the main looper, not the
        // caller's.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
