package com.velvetec.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ThreadHelper {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the callable on the main thread and waits for its result; a failure gives null.
     */
    public static <T> T callOnMainThread(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get();
        } catch (Exception e) {
            VelveTecLog.error("A call on the main thread failed. Details: {0}", e.getMessage());
            return null;
        }
    }
}
