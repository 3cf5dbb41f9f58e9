/*
 * Runs Runnables on the main thread, on one shared background HandlerThread, or on a new thread
 * per call; both handlers are created lazily on first use.
 */
package com.meizu.atlas.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadUtils {

    private static Handler sUiHandler;
    private static Handler sWorkHandler;

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void doOnMainThread(Runnable runnable) {
        if (sUiHandler == null) {
            synchronized (ThreadUtils.class) {
                if (sUiHandler == null) {
                    sUiHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        sUiHandler.post(runnable);
    }

    /**
     * Everything posted here runs in order on a single thread named "ThreadUtils", started once
     * and never stopped by this class.
     */
    public static void doOnWorkThread(Runnable runnable) {
        if (sWorkHandler == null) {
            synchronized (ThreadUtils.class) {
                if (sWorkHandler == null) {
                    HandlerThread thread = new HandlerThread("ThreadUtils");
                    thread.start();
                    sWorkHandler = new Handler(thread.getLooper());
                }
            }
        }
        sWorkHandler.post(runnable);
    }

    /**
     * Called from the main thread, it starts a new thread; called from any other thread, it runs
     * the task synchronously before returning.
     */
    public static void doOnBackgroundThread(Runnable runnable) {
        if (isMainThread()) {
            doOnAsyncThread(runnable);
        } else {
            runnable.run();
        }
    }

    public static void doOnAsyncThread(Runnable runnable) {
        new Thread(runnable).start();
    }

}
