package com.velvetec.task;

/**
 * Base for threads whose loop runs while the running flag is set.
 */
public abstract class LoopThread extends Thread
{
    protected volatile boolean running = false;

    public boolean isRunning()
    {
        return running;
    }

}
