package com.velvetec.task;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Singleton thread that takes queued actions one at a time, submits each to the executor and waits
 * for it, bounded by its timeout, before taking the next.
 */
public class SerialDispatcher extends LoopThread
{
    private static final String TAG = "SerialDispatcher";

    private static SerialDispatcher instance = null;

    private ConcurrentLinkedDeque<AsyncAction> queue;
    private ExecutorService executor;

    private SerialDispatcher(){
        super();
        running = false;
        queue = new ConcurrentLinkedDeque<>();
        // The pool has ten threads, but the loop waits on each future. An action that times out
        // keeps its pool thread while the next one starts.
        executor = Executors.newFixedThreadPool( 10 );
    }

    synchronized public static SerialDispatcher getInstance(){
        if( instance == null ){
            instance = new SerialDispatcher();
            // This is Thread.setName, which gives the dispatcher thread a name like
            // "SerialDispatcher@12345".
            instance.setName( TAG + "@" + instance.hashCode() );
            instance.start();
        }
        return instance;
    }

    @Override
    public final synchronized void start()
    {
        // The flag is set before the thread starts, or run() may find it false and end at once. A
        // second start throws IllegalThreadStateException, which is logged, and the flag is put back.
        boolean wasRunning = running;
        try{
            running = true;
            super.start();
        }
        catch( Exception e )
        {
            running = wasRunning;
            Log.e( TAG, "Can not start Dispatcher. Details: " + e.getMessage() );
        }
    }

    @Override
    public final void run()
    {
        try
        {
            // Polls the queue continuously; actions are taken from the tail, one at a time.
            while( running )
            {
                if( queue != null && !queue.isEmpty() )
                {
                    try
                    {
                        // enqueue adds at the head and this takes from the tail, so actions run in
                        // the order they were enqueued.
                        AsyncAction action = queue.removeLast();
                        Future future = executor.submit( action.getCallable() );

                        try{
                            // The result is discarded. A timeout only ends the wait and does not
                            // cancel the action.
                            future.get( action.getTimeout(), TimeUnit.MILLISECONDS );
                        }
                        catch( TimeoutException e ){
                            // Handle timeout here.
                            Log.w( TAG, action + " time out" );
                        }
                        catch( Exception e ){
                            e.printStackTrace();
                        }

                        // This is logged after a timeout or a failure too, not only after success.
                        Log.i( TAG, action + " finished" );
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch( Exception e )
        {
            running = false;
        }
    }

    public synchronized void enqueue( AsyncAction action )
    {
        if( queue == null ){
            queue = new ConcurrentLinkedDeque<>();
        }
        queue.addFirst( action );
    }

    /**
     * Stop running thread, release resources and GC
     */
    public synchronized void shutdown()
    {
        // The loop checks this flag on each pass, so it exits after the current action.
        this.running = false;

        if( queue != null )
        {
            try
            {
                queue.clear();
            }
            catch( Exception e )
            {
            }
            queue = null;
        }

        if( executor != null )
        {
            try{
                executor.shutdownNow();
            }
            catch( Exception e ){
                // Pass silently
            }
            executor = null;
        }

        try
        {
            instance.interrupt();
            // Once this is cleared, the next getInstance call creates and starts a new dispatcher.
            instance = null;
        }
        catch( Exception e )
        {
        }

        Log.i( TAG, "Stopped dispatcher" );

        System.gc();
    }
}
