/*
 * Starts a backend server whose app data turns on screen capture and builds a plain activity that
 * holds a button. It then drives the floating bubble by sending synthetic touches and clicking
 * Robolectric's shadowed alert dialogs. The bubble has its own window, found by scanning
 * WindowManagerGlobal's root views, and captures are checked through the bodies the server
 * received under "captures". Each dialog step must finish before the next starts, so the helpers
 * idle the main looper and wait on the dialog's showing state.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.servers.AbbiBackendStub;

/**
 * With screen capture asked for, the bubble floats over the app; a touched button and a
 * region picked with the crop rectangle are each named and sent as element captures, and going to
 * the background hides the bubble.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class CaptureModeTest {

    private static AbbiBackendStub stub;

    @BeforeClass
    public static void startBackend() throws Exception {
        Path data = Files.createTempDirectory("abbi-capture");
        // The apps data enables the SDK and sets the screen_capture state, and the promotions data
        // has an empty list under "*".
        BackendTestSupport.write(data, "apps", "{\"enabled\": true, \"__ctx__\": {\"states\": {\"screen_capture\": \"editor\"}}}");
        BackendTestSupport.write(data, "promotions", "{\"__ctx__\": {}, \"*\": []}");
        stub = BackendTestSupport.start(data);
    }

    @AfterClass
    public static void stopBackend() {
        stub.stop();
    }

    @Test
    public void touchedViewAndPickedRegionAreSentAsElements() throws Exception {
        BackendTestSupport.setAndroidId();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout box = new FrameLayout(controller.get());
        Button button = new Button(controller.get());
        button.setText("Bet now");
        // The button fills the 400 by 400 box exactly, so a touch anywhere in the box lands on it.
        box.addView(button, new FrameLayout.LayoutParams(400, 400, Gravity.CENTER));
        controller.get().setContentView(box, new FrameLayout.LayoutParams(400, 400, Gravity.CENTER));
        // The bubble is added asynchronously, so the test waits until some window root contains a
        // FloatingBubble.
        BackendTestSupport.await("capture bubble", () -> bubbleRoot() != null);
        ViewGroup bubbleRoot = bubbleRoot();

        chooseElementCapture(bubbleRoot);
        // Offsetting the button's screen position by 10 pixels keeps the touch inside the button.
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        controller.get().getWindow().getDecorView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10));
        addCapture();
        BackendTestSupport.await("touched element", () -> BackendTestSupport.find(stub, "captures", "category", "element") != null);
        // client_ctx is itself a JSON string, so it is parsed a second time to read the captured
        // view's class.
        assertEquals(Button.class.getName(), new JSONObject(BackendTestSupport.find(stub, "captures", "category", "element").getString("client_ctx")).getString("class"));

        chooseElementCapture(bubbleRoot);
        // After the record button, the first ImageButton found under the bubble root is clicked;
        // the resulting capture names FrameLayout, the box, not the button.
        tap(bubbleRoot, BackendTestSupport.findView(bubbleRoot, RecordButton.class, view -> true));
        BackendTestSupport.findView(bubbleRoot, ImageButton.class, view -> true).performClick();
        addCapture();
        // Waiting for exactly two bodies makes index 1 the region capture, which is sent after the
        // touched one.
        BackendTestSupport.await("region element", () -> stub.received("captures").size() == 2);
        assertEquals(FrameLayout.class.getName(), new JSONObject(new JSONObject(stub.received("captures").get(1)).getString("client_ctx")).getString("class"));

        // Pausing and stopping the activity puts the app in the background, and that must hide the
        // bubble window's root.
        controller.pause().stop();
        BackendTestSupport.await("bubble hidden", () -> bubbleRoot.getVisibility() == View.GONE);
    }

    @Test
    public void recordedRegionLetsGoOfLaterTouches() throws Exception {
        BackendTestSupport.setAndroidId();
        // The bubble is put up once per process: forget the one an earlier test's app put up.
        Field machine = ModeManager.class.getDeclaredField("captureStateMachine");
        machine.setAccessible(true);
        machine.set(ModeManager.getInstance(), null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout box = new FrameLayout(controller.get());
        Button button = new Button(controller.get());
        button.setText("Bet now");
        // The 200 by 100 button is centred in the 400 by 400 box, so it spans x 100 to 300 and y
        // 150 to 250 of the box; the box's corner plus 10 pixels, at (10, 10), misses it.
        box.addView(button, new FrameLayout.LayoutParams(200, 100, Gravity.CENTER));
        controller.get().setContentView(box, new FrameLayout.LayoutParams(400, 400, Gravity.CENTER));
        int[] appTouches = {0};
        // Counts only ACTION_DOWN events that reach the box; returning false leaves them
        // unconsumed.
        box.setOnTouchListener((view, touch) -> {
            appTouches[0] += touch.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0;
            return false;
        });
        BackendTestSupport.await("capture bubble", () -> bubbleRoot() != null);
        ViewGroup bubbleRoot = bubbleRoot();

        tap(bubbleRoot, BackendTestSupport.findView(bubbleRoot, FloatingBubble.class, view -> true));
        BackendTestSupport.await("mode dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Picks item 2, not the element capture item 1 that the first test uses.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        tap(bubbleRoot, BackendTestSupport.findView(bubbleRoot, RecordButton.class, view -> true));
        BackendTestSupport.findView(bubbleRoot, ImageButton.class, view -> true).performClick();
        int[] boxAt = new int[2];
        int[] buttonAt = new int[2];
        box.getLocationOnScreen(boxAt);
        button.getLocationOnScreen(buttonAt);
        // the box's first touch takes its highlight off; the button's second touch and the box's
        // next are recorded, and the status shows the last; the app's own listener on the box
        // gets both of the box's touches
        for (int[] at : new int[][]{boxAt, buttonAt, buttonAt, boxAt}) {
            // Idling before each down/up pair lets work posted by the previous touch run first.
            shadowOf(Looper.getMainLooper()).idle();
            controller.get().getWindow().getDecorView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10));
            controller.get().getWindow().getDecorView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // statusText skips Button views, so the app's own "Bet now" button cannot satisfy this
        // check.
        assertNotNull(statusText("Bet now"));
        // The button handles touches on itself, so only the two touches outside it reach the box's
        // listener, giving 2.
        assertEquals(2, appTouches[0]);
    }

    /**
     * Searches every window root, since the status text may sit in a window other than the
     * activity's; returns null if nothing matches.
     */
    private static View statusText(String text) {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View found = BackendTestSupport.findView(WindowManagerGlobal.getInstance().getRootView(name), TextView.class, view -> !(view instanceof Button) && text.equals(view.getText().toString()));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the root of the first window holding a FloatingBubble, or null while none is
     * attached.
     */
    private static ViewGroup bubbleRoot() {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root instanceof ViewGroup && BackendTestSupport.findView(root, FloatingBubble.class, view -> true) != null) {
                return (ViewGroup) root;
            }
        }
        return null;
    }

    /**
     * Taps the bubble to open the mode dialog, picks its second item, and waits until the dialog
     * closes so the next step runs in that mode.
     */
    private static void chooseElementCapture(ViewGroup bubbleRoot) throws Exception {
        tap(bubbleRoot, BackendTestSupport.findView(bubbleRoot, FloatingBubble.class, view -> true));
        BackendTestSupport.await("mode dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        BackendTestSupport.await("element capture", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Confirms the name dialog with its positive button, then clears Robolectric's record of
     * dialogs so a later wait cannot find this dismissed one.
     */
    private static void addCapture() throws Exception {
        BackendTestSupport.await("name dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    /**
     * A root's dispatchTouchEvent takes root-relative coordinates, so window positions are
     * subtracted: a root at (0, 700) and a target at (20, 720) give a touch at (25, 25), 5 pixels
     * inside the target's corner. Idling first lets pending layout run so the positions are
     * current.
     */
    private static void tap(ViewGroup root, View target) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] rootAt = new int[2];
        int[] at = new int[2];
        root.getLocationInWindow(rootAt);
        target.getLocationInWindow(at);
        root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0] - rootAt[0] + 5, at[1] - rootAt[1] + 5));
        root.dispatchTouchEvent(event(MotionEvent.ACTION_UP, at[0] - rootAt[0] + 5, at[1] - rootAt[1] + 5));
    }

    /**
     * Down time and event time are both the current uptime, and the meta state is 0.
     */
    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }
}
