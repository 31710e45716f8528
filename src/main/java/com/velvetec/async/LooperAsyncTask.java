package com.velvetec.async;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a new thread and delivers onPostExecute on the thread that called
 * execute, through a Handler bound to that thread's looper.
 */
public abstract class LooperAsyncTask<Params, Progress, Result> {
    private boolean onMainThread;

    public LooperAsyncTask() {
        this.checkMainThread();
    }

    private void checkMainThread() {
        this.onMainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {

    }

    /**
     * Each call's worker keeps its own params and handler, so a later call changes nothing it sees.
     */
    public final synchronized void execute(Params... aParams) {
        this.checkMainThread();

        new Thread("LooperAsyncTask$" + this.getClass().hashCode()) {
            private final Params[] params = aParams;
            private Handler handler;
            private boolean ownLooper;

            @Override
            public void run() {
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                        if (ownLooper) Looper.myLooper().quit();
                    }
                });
            }

            /**
             * Overridden so the handler is set up on the calling thread before the thread runs
             */
            @Override
            public final synchronized void start() {
                // Create the handler on the calling thread's looper, preparing one if needed
                if (onMainThread) {
                    // The handler is assigned before super.start, so the worker never posts to a
                    // null handler.
                    handler = new Handler();
                    super.start();
                } else if (Looper.myLooper() == null) {
                    // For a thread with no looper, one is prepared, and Looper.loop blocks the
                    // caller until that looper quits after onPostExecute, then execute returns.
                    Looper.prepare();
                    ownLooper = true;
                    handler = new Handler();
                    super.start();
                    Looper.loop();
                } else {
                    handler = new Handler();
                    super.start();
                }
            }
        }.start();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Be sure to clean up
        Looper looper = Looper.myLooper();
        if (looper != null && !onMainThread) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely needs API 18. It still delivers messages already due, while quit
                // drops every pending message.
                looper.quitSafely();
            } else {
                looper.quit();
            }
        }
    }
}
