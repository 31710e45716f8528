/*
 * Runs posted tasks one at a time, in posting order, on a single named background thread, and
 * starts a new thread when a post finds the old one dead.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public class SerialWorker {

    private HandlerThread thread;
    private final String threadName;
    private Handler handler;

    public SerialWorker(String name){
        threadName = name;
        startThread();
    }

    private void startThread(){
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void quit(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Above API 17, quitSafely lets messages that are already due finish before the thread
            // stops.
            thread.quitSafely();
        } else {
            thread.quit();
        }
    }

    public synchronized void post(Runnable runnable){

        // Synchronized, so two posts that find the thread dead recreate it only once.
        if(thread.isAlive()){
            handler.post(runnable);

        }
        else {
            Logger.error("HandlerThread of '%s' was dead. recreating.",threadName);
            startThread();
            handler.post(runnable);
        }
    }
}
