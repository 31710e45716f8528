package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps the user's touches and scrolls on an activity's window: a touch records an interaction in
 * RealtimeManager, a scroll its time, and after every layout the listeners learn whether the
 * keyboard is shown.
 */
public class TouchMapper {

    public interface TouchListener {
        void setKeyboardVisible(boolean visible);
    }

    /**
     * Told of each view the user touches while capturing; returning true consumes the touch.
     */
    public interface ViewEventListener {
        boolean onMappedViewTouch(View v, int x, int y, boolean isInteractable);
    }

    private static final List<TouchListener> listeners = new CopyOnWriteArrayList<>();
    // every activity mapped so far, so one that resumes again is not wrapped twice
    private static final Set<Activity> mapped = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public static void register(final Activity activity, TouchListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        track(activity);
    }

    /**
     * Records the activity's touches and scrolls for the decider, once per activity.
     */
    public static void track(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mapped.add(activity)) {
                    map(activity);
                }
            }
        });
    }

    public static void unregister(TouchListener listener) {
        listeners.remove(listener);
    }

    private static void map(final Activity activity) {
        final Window window = activity.getWindow();
        final Window.Callback callback = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("dispatchTouchEvent") && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_DOWN) {
                            RealtimeManager.getInstance().markInteraction();
                        }
                        try {
                            return method.invoke(callback, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));

        View root = window.getDecorView();
        root.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                RealtimeManager.getInstance().getState().lastScrollTime = ViewUtils.now();
            }
        });
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean visible = ViewUtils.isKeyboardVisible(activity);
                for (TouchListener listener : listeners) {
                    listener.setKeyboardVisible(visible);
                }
            }
        });
    }
}
