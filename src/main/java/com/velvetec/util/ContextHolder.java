/*
 * Keeps an application Context in a static weak reference so that utility code can reach Android
 * system services without holding a Context of its own. setContext must run before the other two
 * methods, because contextRef starts null. Once the Context has been garbage collected, getContext
 * returns null and getSystemServiceByName returns null. When getSystemServiceByName is called off
 * the main thread, it hands the service lookup to ThreadHelper.callOnMainThread and returns
 * whatever that call yields.
 */
package com.velvetec.util;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class ContextHolder {

    /**
     * Weak, so holding it here does not keep an Activity or Application alive; every caller must
     * handle a null get().
     */
    private static WeakReference<Context> contextRef;

	
	public static void setContext(Context  context) {
		// Replaces any earlier reference, so the most recent caller's Context wins.
		contextRef = new WeakReference<Context>(context);
	}
	
	public static Context getContext() {
        return contextRef.get();
	}

    public static Object getSystemServiceByName(final String name) {

        // Read once into a final local so the null check and the lookup in the callable both use
        // the same object, even if the referent is cleared in between.
        final Context context = contextRef.get();

        if (context == null) {
            return null;
        }

        // On the main thread the service is fetched directly, which avoids posting to the main
        // thread from itself.
        if (ThreadHelper.isMainThread()) {
            return context.getSystemService(name);
        } else {

            Callable<Object> callable =  new Callable<Object>() {
                @Override
                public Object call() {
                    return context.getSystemService(name);
                }
            };

            return ThreadHelper.callOnMainThread(callable);
        }
    }
}
