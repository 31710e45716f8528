package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * While attached, each touch gesture on the activity's window is first shown to the listener with
 * the view under the finger; when the listener consumes it, the app does not see the gesture. One
 * listener is attached to a window at a time: the decor view holds it under the tag key, and a new
 * one detaches it.
 */
public class CaptureTouchListener {

    private final WeakReference<Activity> activityRef;
    private final int tagKey;
    private final Point screenSize;
    private final TouchMapper.ViewEventListener listener;
    private Window.Callback windowCallback;
    private Window.Callback proxy;
    private boolean attached;
    private boolean consuming;

    public CaptureTouchListener(Activity activity, int tagKey, Point screenSize, TouchMapper.ViewEventListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.tagKey = tagKey;
        this.screenSize = screenSize;
        this.listener = listener;
    }

    public WeakReference<Activity> getActivityReference() {
        return activityRef;
    }

    public void attach() {
        Activity activity = activityRef.get();
        if (activity == null || attached) {
            return;
        }
        final Window window = activity.getWindow();
        View decor = window.getDecorView();
        if (decor.getTag(tagKey) instanceof CaptureTouchListener) {
            ((CaptureTouchListener) decor.getTag(tagKey)).detach();
        }
        decor.setTag(tagKey, this);
        attached = true;
        windowCallback = window.getCallback();
        proxy = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (attached && method.getName().equals("dispatchTouchEvent") && onTouch(window, (MotionEvent) args[0])) {
                            return true;
                        }
                        try {
                            return method.invoke(windowCallback, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        window.setCallback(proxy);
    }

    /**
     * A callback set over this one later keeps calling through it, which then passes everything on.
     */
    public void detach() {
        Activity activity = activityRef.get();
        if (activity == null || !attached) {
            return;
        }
        attached = false;
        Window window = activity.getWindow();
        if (window.getCallback() == proxy) {
            window.setCallback(windowCallback);
        }
        if (window.getDecorView().getTag(tagKey) == this) {
            window.getDecorView().setTag(tagKey, null);
        }
    }

    /**
     * A gesture is decided on its first event and the rest of it follows that decision.
     */
    private boolean onTouch(Window window, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            View view = findView(window.getDecorView(), x, y);
            consuming = view != null && listener.onMappedViewTouch(view, x, y, view.isClickable());
        }
        return consuming;
    }

    /**
     * The view under the point: the deepest shown view there, or its nearest clickable ancestor.
     * A view as large as the screen is the background, not an element, so it gives null.
     */
    private View findView(View root, int x, int y) {
        View hit = deepest(root, x, y);
        View view = hit;
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            view = hit;
        }
        if (view == null || (view.getWidth() >= screenSize.x && view.getHeight() >= screenSize.y)) {
            return null;
        }
        return view;
    }

    private static View deepest(View view, int x, int y) {
        if (!view.isShown()) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = deepest(group.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return view;
    }
}
