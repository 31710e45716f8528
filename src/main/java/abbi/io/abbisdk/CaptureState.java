/*
 * Base for capture-mode states. It holds a numeric id and the host, and gives no-op start, stop,
 * resume, visibility and captured-region hooks for subclasses to override; isEnabled is true
 * unless overridden.
 */
package abbi.io.abbisdk;

import android.view.View;

public abstract class CaptureState {
    private final int id;
    private final CaptureHost host;

    public CaptureState(CaptureHost host, int id){
        this.id = id;
        this.host = host;
    }

    public int getId() {
        return id;
    }

    public void onStart() {
        // no-op
    }

    public void onVisibilityChanged(boolean isContentVisible) {
        // no-op
    }

    public void onCapturedRegion(View v, int x, int y, boolean isInteractable){
        // no-op
    }

    protected CaptureHost getHost(){
        return host;
    }

    public void onStop() {
        // noop
    }

    public boolean isEnabled() {
        return true;
    }

    public void onResume(){
        //no-op
    }
}
