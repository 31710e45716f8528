/*
 * Drives the capture UI as a state machine: a floating bubble and its dialogs move the user
 * between idle, screen capture, element capture, walk-thru recording and a debug view-matching
 * mode, each held as a CaptureState object in mCurrentState. Bubble clicks, region touches and app
 * broadcasts arrive through the listener interfaces and are either forwarded to the current state
 * or turned into a call to switchState, which stops the old state, builds the new one and starts
 * it on the main thread. onStart must run before any of these callbacks, because it registers for
 * broadcasts, attaches the bubble and creates the first idle state; onStop unregisters and
 * detaches.
 */
package abbi.io.abbisdk.capture;

import abbi.io.abbisdk.AlertDialogWrapper;
import abbi.io.abbisdk.BroadcastHub;
import abbi.io.abbisdk.CaptureBubbleController;
import abbi.io.abbisdk.CaptureHost;
import abbi.io.abbisdk.CaptureState;
import abbi.io.abbisdk.DialogFactory;
import abbi.io.abbisdk.DialogManager;
import abbi.io.abbisdk.ElementCaptureState;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.RealtimeManager;
import abbi.io.abbisdk.RecordWalkThruState;
import abbi.io.abbisdk.ScreenNameState;
import abbi.io.abbisdk.IdleState;
import abbi.io.abbisdk.ViewMatchCaptureState;
import abbi.io.abbisdk.WebViewsManager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class CaptureStateMachine implements
		BroadcastHub.BroadcastListener, CaptureHost, CaptureBubbleController.CaptureRegionListener, CaptureBubbleController.CaptureBubbleListener {

	/**
	 * Replaced only inside switchState or onStart, and null until onStart runs, so every callback
	 * that reads it assumes onStart came first.
	 */
	private CaptureState mCurrentState;
	private final CaptureBubbleController mBubbleController;
	private final DialogManager mDialogManager;
	private final Context mAppContext;

	public CaptureStateMachine(Context context) {
		mAppContext = context.getApplicationContext();
		// The machine passes itself as both region listener and bubble listener, so bubble clicks
		// and region touches come back to onCaptureBubbleClicked and onCaptureRegionViewTouch.
		mBubbleController = new CaptureBubbleController(context, this, this);
		mDialogManager = new DialogManager();
	}

	/**
	 * Shows a list dialog whose chosen row is mapped to a state id and applied through
	 * switchState; the dialog is shown and dismissed through mDialogManager.
	 */
	private void showCaptureTypeDialog() {
		final String[] items;

		// The fourth, debug entry is offered only when the app's package name contains the checked
		// substring, so row 3 can only be clicked in that case.
		if (this.getAppContext().getPackageName().contains("walkme")) {
			items = new String[]{"Capture Screen", "Capture Element", "Record Walk-Thru", "Debug: Test find element"};
		} else {
			items = new String[]{"Capture Screen", "Capture Element", "Record Walk-Thru"};
		}

		final AlertDialogWrapper alertDialog = new AlertDialogWrapper("What would you like to do?");
		alertDialog.setItems(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				int captureType = -1;
				// Row positions do not equal state ids: row 0 (screen) maps to id 1, row 1
				// (element) to id 0, row 2 to id 2 and row 3 to the debug id 200; captureType
				// mirrors the id passed to switchState.
				switch (i) {
					case 0:
						captureType = 1;
						switchState(1);
						break;
					case 1:
						captureType = 0;
						switchState(0);
						break;
					case 2:
						captureType = 2;
						switchState(2);
						break;
					case 3:
						captureType = 200;
						switchState(200);
						break;
				}
				// Runs after switchState, so for the element row setCaptureMode is called twice
				// with the same arguments (false, 0), once inside switchState and once here.
				DialogFactory.setCaptureMode(mBubbleController.getBubbleView(), false, captureType);
				mDialogManager.dismissIfCurrent(alertDialog);
			}
		}, items);
		alertDialog.setNegativeButton("Cancel");

		mDialogManager.showDialog(alertDialog);
	}

	/**
	 * Returns true only when a different state was installed synchronously; off the main thread it
	 * reposts itself to the main looper and returns false even though the switch may still happen
	 * later.
	 */
	private boolean switchState(final int state) {
		boolean switched = false;

		if (Looper.myLooper() != Looper.getMainLooper()) { // this method must be called always from main thread
			Logger.warn("switchState() not called from main thread. switching.");
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					switchState(state);
				}
			});
			return switched;
		}

		// Requesting the current id only logs, e.g. switchState(-1) while idle leaves the idle
		// state running with no stop/start cycle.
		if (state == mCurrentState.getId()) {
			Logger.warn("switchState() tried to switch to the same state. state: %s", state);
		} else {
			Logger.debug("switchState() switching state from %s to %s", mCurrentState.getId(), state);
			// The outgoing state is stopped before the new one is constructed, so its teardown
			// runs before any of the controller changes below.
			mCurrentState.onStop();
			// Each case builds the state object and adjusts the bubble controller as needed;
			// screen capture and the debug state leave capture enabling untouched, while idle
			// turns capture off.
			switch (state) {
				case 0: // capture element
					DialogFactory.setCaptureMode(mBubbleController.getBubbleView(), false, 0);
					mCurrentState = new ElementCaptureState(this, mBubbleController);
					mBubbleController.setCaptureEnabled(true);
					mBubbleController.setLayersVisibility(View.VISIBLE);
					break;
				case 1: // capture screen
					mCurrentState = new ScreenNameState(this);
					break;
				case 2: // record walk-thru
					mCurrentState = new RecordWalkThruState(this, mBubbleController);
					mBubbleController.setCaptureEnabled(true);
					mBubbleController.setRegionActive(false);
					break;
				case 200: // debug: test find element
					mCurrentState = new ViewMatchCaptureState(this, mBubbleController);
					break;
				case -1: // idle
					mCurrentState = new IdleState(state, this);
					mBubbleController.setCaptureEnabled(false);
					break;
				default:
					break;
			}
			mCurrentState.onStart();
			switched = true;
		}

		return switched;
	}

	/**
	 * Common exit path for bubble clicks, finished states and app backgrounding: capture mode is
	 * set for id -1 before the switch, and the web views manager is reset afterwards even when the
	 * machine was already idle.
	 */
	private void switchToIdleState() {
		DialogFactory.setCaptureMode(mBubbleController.getBubbleView(), true, -1);
		switchState(-1);
		WebViewsManager.getInstance().reset();
	}

	@Override
	public boolean dismissDialogIfPossible(AlertDialogWrapper dialogWrapper) {
		return mDialogManager.dismissIfCurrent(dialogWrapper);
	}

	@Override
	public Context getAppContext() {
		return mAppContext;
	}

	@Override
	public void onBroadcastEvent(String event, Bundle eventData) {
		Logger.info("onBroadcastEvent() called with key: %s", event);

		// Only the foreground event and the resume event reach the shared tail below; any other
		// key, including the paused key registered in onStart, returns before touching the state
		// or dialogs.
		switch (event) {
			case "walkme.sdk.IS_APP_FOREGROUND":
				// A missing flag defaults to true, so the app is treated as foregrounded.
				boolean bringToFront = eventData.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
				mCurrentState.onVisibilityChanged(bringToFront);
				if (bringToFront) {
					// Debug info
					Logger.debug("Popup view hidden");

					// restore our ui components
					mBubbleController.setBubbleHidden(false);
				} else {
					// hide our ui components
					mBubbleController.setBubbleHidden(true);
					// Going to the background hides the bubble, drops any open dialog and forces
					// idle, so the next bubble click after returning opens the type-choice dialog.
					mDialogManager.dismissCurrent();

					// go back to idle state
					switchToIdleState();
				}
				break;
			case "walkme.sdk.ACTIVITY_RESUMED":
				break;
			default:
				return;
		}
		// Both handled events end by resuming whichever state is now current (idle after
		// backgrounding) and dismissing the current dialog.
		mCurrentState.onResume();
		mDialogManager.dismissCurrent();
	}

	@Override
	public void onCaptureBubbleClicked() {
		// When the current state reports itself disabled the click is ignored here; otherwise the
		// bubble toggles between opening the type dialog when idle (id -1) and returning to idle
		// from any other state.
		if (!mCurrentState.isEnabled()) {
			Logger.debug("onCaptureBubbleClicked() handled by state %s", mCurrentState.getId());
			return;
		}
		if (mCurrentState.getId() == -1) {
			showCaptureTypeDialog();
		} else {
			switchToIdleState();
		}
	}

	@Override
	public void onCaptureRegionViewTouch(View view, int x, int y, boolean isInteractable) {
		// The touched view, coordinates and interactable flag go straight to the current state;
		// the machine does not interpret them itself.
		mCurrentState.onCapturedRegion(view, x, y, isInteractable);
	}

	/**
	 * Installs the idle state directly rather than through switchState, so no previous state is
	 * stopped and a later onStart after onStop simply replaces whatever state was left.
	 */
	public void onStart() {
		BroadcastHub.getInstance().register(this,
				"walkme.sdk.IS_APP_FOREGROUND",
				"walkme.sdk.ACTIVITY_RESUMED",
				"walkme.sdk.ACTIVITY_PAUSED");

		// Attach capture UI
		mBubbleController.attach(2);

		// Start with idle state
		mCurrentState = new IdleState(-1, this);

		RealtimeManager.getInstance().stopSampling();
	}

	@Override
	public void onStateFinished() {
		// A state that completes its own flow returns the machine to idle through the same path a
		// bubble click uses.
		switchToIdleState();
	}

	/**
	 * Unregisters from broadcasts and detaches the bubble but does not call onStop on the current
	 * state.
	 */
	public void onStop() {
		// Remove from broadcast hub
		BroadcastHub.getInstance().unregister(this);

		Logger.debug("Popup view removed");

		mBubbleController.detach();
	}

	@Override
	public boolean showDialogIfPossible(AlertDialogWrapper dialogWrapper) {
		// Returns the dialog manager's result unchanged, as dismissDialogIfPossible does for
		// dismissal.
		return mDialogManager.showDialog(dialogWrapper);
	}
}
