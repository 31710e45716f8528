package com.velvetec.task;

import android.text.TextUtils;

import java.util.concurrent.Callable;

/**
 * Base for work run by SerialDispatcher, which submits getCallable() and waits up to getTimeout()
 * milliseconds for execute() to return.
 */
public abstract class AsyncAction<Params>
{
    static public class ActionResult
    {
    }

    protected String name = "NoName";
    protected int timeoutMs = 10000;
    protected Params[] params;
    protected Callable<ActionResult> callable;

    @SafeVarargs
    public AsyncAction(Params... params)
    {
        setParams(params);
    }

    public AsyncAction<Params> setName( String name )
    {
        if( TextUtils.isEmpty(name) ){
            throw new IllegalArgumentException( "Action name can not null or empty" );
        }
        this.name = name;
        return this;
    }

    public String getDisplayName()
    {
        // Unnamed actions get the identity hash appended, e.g. "NoName@12345", so logs can tell
        // them apart; the match ignores case.
        return name.equalsIgnoreCase( "NoName" ) ? name + "@" + this.hashCode() : name;
    }

    public AsyncAction<Params> setTimeout( int timeoutMs )
    {
        // Zero or negative values are rejected because the dispatcher passes this value straight
        // to Future.get as its wait in milliseconds.
        if( timeoutMs <= 0 ){
            throw new IllegalArgumentException( "Action timeout must be greater than 0" );
        }
        this.timeoutMs = timeoutMs;
        return this;
    }

    public int getTimeout()
    {
        return timeoutMs;
    }

    public AsyncAction setParams( Params... params )
    {
        this.params = params;
        return this;
    }

    public Callable<ActionResult> getCallable()
    {
        // Built on first use and then reused, so every submission of this action runs the same
        // Callable.
        if( callable == null ){
            this.callable = new Callable<ActionResult>()
            {
                @Override
                public ActionResult call() throws Exception
                {
                    return execute();
                }
            };
        }

        return callable;
    }

    public abstract ActionResult execute();

    @Override
    public String toString()
    {
        return "Action " + getDisplayName();
    }
}
