/*
 * Shows one promotion as a fragment. onCreateView builds a screen-sized container, chooses a
 * style, paints the overlay background, builds a PromotionView through PromotionViewFactory, hands
 * it to PromotionManager.present and returns the container. The static isShowing flag tracks
 * whether a non-launcher promotion is up; launcher promotions never change it. Dismiss,
 * configuration-change and launcher-destroy messages arrive through BroadcastHub, registered in
 * onCreateView and unregistered in onDestroyView. Between onStart and onStop a Timer polls the
 * target view's position and, when it moves, swaps in a fresh fragment built for the new location.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PromotionFragment extends Fragment implements BroadcastHub.BroadcastListener {
    /**
     * Black at alpha 200 of 255, about 78% opaque, used when the overlay has no target to
     * highlight.
     */
    private static final int overlayColor = Color.argb(200, 0, 0, 0);
    /**
     * Static, so every instance shares it; only non-launcher fragments set or clear it.
     */
    private static boolean isShowing = false;
    private PromotionData promotionData;
    private PromotionStyle promotionStyle;
    /**
     * Set in onCreateView; until then it is false, so an early dismiss treats the fragment as a
     * non-launcher.
     */
    private boolean isLauncher = false;
    private long delayMillis;
    // this timer is for checking for changes in the target view's location.
    private Timer targetPoller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // used for detecting changes in the target location.
    private int[] targetLocation = new int[2];


    /**
     * Shorthand for a promotion with no playback targets. Such a promotion takes the untargeted
     * paths: a solid overlay colour and no repositioning.
     */
    public static PromotionFragment newInstance(PromotionKey promotionConfig) {
        return newInstance(promotionConfig, null, null);
    }

    /**
     * promotionData is set on the field rather than in the arguments bundle. An instance the
     * system re-creates from saved state therefore starts with null data, and onCreateView answers
     * that by dismissing.
     */
    public static PromotionFragment newInstance(PromotionKey promotionConfig, PlaybackSettings playbackSettings, PlaybackTargets playbackTargets) {
        PromotionFragment fragment = new PromotionFragment();
        fragment.promotionData = new PromotionData(AppContextProvider.getAppContext(), promotionConfig, playbackTargets);
        return fragment;
    }

    /**
     * Width and height start at screenSize, and bar heights are added so the container also covers
     * the areas the window draws under. Example: a 1080x1920 screen with translucent status (63)
     * and navigation (126) bars yields a height of 2109.
     */
    private RelativeLayout createContainer(Point screenSize) {
        RelativeLayout container = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
        // SDK_INT above JELLY_BEAN_MR2 means API 19 and up, where the translucent-bar flags exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0) {
                // the window draws the system bar backgrounds, so the nav bar height is added to the container.
                containerParams.height += ViewUtils.getSystemDimension(getActivity(), "navigation_bar_height");
            } else {
                // translucent system bars: add their heights to the container.
                if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0) {
                    containerParams.height += ViewUtils.getSystemDimension(getActivity(), "navigation_bar_height");
                }
                if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
                    containerParams.height += ViewUtils.getSystemDimension(getActivity(), "status_bar_height");
                }
            }
        }
        container.setLayoutParams(containerParams);
        return container;
    }

    /**
     * The label shows in PREVIEW mode, or in DEFAULT mode while simulating (deciding off) with no
     * playback targets; its text depends on PromotionDecider.previewMode. Tapping it leaves preview mode and
     * removes this fragment.
     */
    private void addPreviewLabel(PromotionKey.Callback displayMode, ViewGroup container) {
        // Both comparisons are identity checks on the enum constant, whether written with equals
        // or ==.
        if ((displayMode.equals(PromotionKey.Callback.DEFAULT) && !PromotionDecider.decideEnabled && promotionData.getPlaybackTargets() == null)
                || displayMode == PromotionKey.Callback.PREVIEW) {
            TextView previewTextView = new TextView(ABBI.getApp().getApplicationContext());
            if (!PromotionDecider.previewMode)
                previewTextView.setText("SIMULATE MODE");
            else previewTextView.setText("PREVIEW MODE");
            previewTextView.setTextSize(14f);
            previewTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            previewTextView.setTextColor(Color.WHITE);
            previewTextView.setClickable(true);
            previewTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The finally block removes the fragment even when leaving preview mode
                        // fails.
                        AppContextProvider.setPreviewMode(false);
                    } catch (Exception e) {
                        Logger.log("createPreviewTextViewIfNeeded#onAction() error: %s", e.getMessage());
                    } finally {
                        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions
                        // check isFinishing alone. Removal is skipped for a finishing or destroyed
                        // activity.
                        if (!getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed())) {
                            getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                                    .remove(PromotionFragment.this)
                                    .commit();
                        }
                    }
                }
            });
            // Full width, 50dp tall and 50dp below the container's top.
            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), 50));
            tvParams.setMargins(0, ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), 50), 0, 0);
            previewTextView.setLayoutParams(tvParams);
            container.addView(previewTextView);
        }

    }

    /**
     * Writes the chosen position into the given style, which PromotionViewFactory receives
     * afterwards.
     */
    private void positionMessage(PromotionStyle promotionStyle, HighlightOverlay viewContext) {
        // if it's EditText, place top/middle. else,  positioning will depend on the view's location on screen
        int viewTop = viewContext.getY();
        int screenHeight = viewContext.getScreenHeight();
        View view = viewContext.getView();
        if (view instanceof EditText) {
            // Example: an EditText at y 300 on a 1920px screen gives 0.156, under 0.25, so middle;
            // at y 900 it gives 0.47, so top.
            float distanceRatio = ((float) (viewTop) / (float) screenHeight);
            if (distanceRatio < 0.25f) {
                promotionStyle.setPosition("middle");
            } else {
                promotionStyle.setPosition("top");
            }
        } else { // it is not an edittext, so do regular bottom vs top logic.
            // Top only when the view starts inside the last getBarHeight pixels of the screen.
            // Example: with screen 1920 and bar 400, y 1600 gives top and y 1000 gives bottom.
            if (viewTop > viewContext.getScreenHeight() - viewContext.getBarHeight())
                promotionStyle.setPosition("top");
            else
                promotionStyle.setPosition("bottom");
        }

    }

    /**
     * Needs promotionStyle set. onCreateView calls this right after StyleFactory.create and before
     * the view is built, so the position chosen here is in place when the factory reads the style.
     */
    private void applyBackground(ViewGroup container) {
        if (promotionStyle.hasOverlay()) {
            if (promotionData.getPlaybackTargets() != null) {
                // With targets, the drawable is built from the target's HighlightOverlay instead
                // of a flat colour.
                BackgroundDrawable background = new BackgroundDrawable(promotionData.getPlaybackTargets().getViewContext());
                ViewUtils.setBackground(container, background);
            } else {
                container.setBackgroundColor(overlayColor);
            }

        } else {
            container.setBackgroundColor(Color.TRANSPARENT);
        }

        if (promotionData.getPlaybackTargets() != null)
            positionMessage(this.promotionStyle, promotionData.getPlaybackTargets().getViewContext());
    }

    /**
     * force removes the fragment even for a launcher and skips the fade animations; without it a
     * launcher stays. Any exception, such as from a null activity once detached, is only logged.
     */
    private void dismiss(boolean force) {
        try {
            if (!isLauncher) {
                isShowing = false;
            }
            if ((!isLauncher || force) && !getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed())) {
                FragmentTransaction fragmentTransaction = (getFragmentManager().beginTransaction());
                if (!force)
                    fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                fragmentTransaction.remove(this).commit();
            }
        } catch (Exception e) {
            Logger.log("onBroadcastEvent() trying to remove promotion error: %s", e.getMessage());
        }
    }

    public static boolean isPromotionShowing() {
        return isShowing;
    }

    public boolean isLauncherPromotion() {
        // True only for config type LAUNCHER; a null data, config or type yields false.
        return promotionData != null && promotionData.getPromotionConfig() != null && promotionData.getPromotionConfig().getType() != null ? promotionData.getPromotionConfig().getType().equals("LAUNCHER") : false;
    }

    @Override
    public void onBroadcastEvent(String msg, Bundle bundle) {
        Logger.debug("onBroadcastEvent() called with key: %s", msg);
        // A configuration change only clears the flag for non-launchers; the fragment itself
        // stays.
        if (msg.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
            if (!isLauncher)
                isShowing = false;
            return;
        }

        if (msg.equals("walkme.sdk.PROMOTION_CALL_DISMISS")) {
            // Launchers ignore this request and send no DISMISSED reply.
            if (!isLauncher) {
                dismiss(false);
                BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_CALL_DISMISSED", null);
            }
            return;
        }

        if (msg.equals("walkme.sdk.DESTROY_LAUNCHER_PROMOTION")) {
            // dismiss(true) bypasses the launcher check, so this removes any promotion fragment,
            // without animation.
            dismiss(true);
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null here, so the error path also ends with no view.
        View copyContainer = super.onCreateView(inflater, container, savedInstanceState);
        // Registration happens first, on every call; onDestroyView undoes it.
        BroadcastHub.getInstance().register(this
                , "walkme.sdk.PROMOTION_CALL_DISMISS"
                , "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED"
                , "walkme.sdk.DESTROY_LAUNCHER_PROMOTION"
        );
        RelativeLayout realContainer = null;
        try {
            if (promotionData == null) {
                dismiss(false);
                return null;
            }
            // isLauncher must be known before isShowing is touched and before any dismiss below.
            isLauncher = isLauncherPromotion();
            delayMillis = promotionData.getPromotionConfig().getDelayMillis();
            if (!isLauncher) {
                isShowing = true;
            }

            realContainer = createContainer(promotionData.getScreenSize());
            // The parent passed in is replaced by the new container, so every later use of
            // container means realContainer.
            container = realContainer;

            promotionStyle = StyleFactory.create(promotionData.getStyleConfig());
            applyBackground(container);

            // Create the promotion view here.
            PromotionView promotionView = PromotionViewFactory.create(getActivity(), promotionData, promotionStyle);
            // These early returns put no container on screen; a non-launcher fragment is removed
            // and isShowing cleared, as when there is no data.
            if (promotionView == null) {
                Logger.debug("onCreateView() stopped. promotion is null.");
                dismiss(false);
                return null;
            }

            if (ViewUtils.isLandscape(getActivity()) && !promotionView.supportsLandscape()) {
                Logger.debug("onCreateView() stopped. promotions isn't supported in landscape (screen currently in landscape).");
                dismiss(false);
                return null;
            }

            // False when the view marked itself as failed during construction.
            boolean promotionRequirementsPassed = promotionView.wasCreatedSuccessfully();
            if (!promotionRequirementsPassed) {
                Logger.debug("onCreateView() stopped. %s returned false.", "promotionView.wasCreatedSuccessfully()");
                dismiss(false);
                return null;
            }

            // promotion is fine, present viewStack
            if ((!isLauncher) && (promotionStyle.hasOverlay() || promotionData.getPlaybackTargets() != null)) {
                // This block is for non-launcher promotion and hasOverlay || PlaybackTarget div. Apply theme if needed.
                if (promotionStyle.isThemed()) {
                    PromotionTheme.apply(promotionView, promotionData.getPromotionConfig(), promotionStyle.hasOverlay(), promotionData.getPlaybackTargets());
                }
                // Non-launchers with an overlay or targets present the whole container.
                PromotionManager.getInstance().present(promotionData, null, promotionStyle.hasOverlay(), container, true, promotionData.getDisplayMode());
            } else {
                // Launchers, and promotions with neither overlay nor targets, present only the
                // view.
                PromotionManager.getInstance().present(promotionData, null, promotionStyle.hasOverlay(), promotionView, true, promotionData.getDisplayMode());
            }

            // The label is added before promotionView, so the promotion view is drawn above it
            // where they overlap.
            addPreviewLabel(promotionData.getDisplayMode(), realContainer);
            realContainer.addView(promotionView);
            Logger.debug("=======PROMOTION is on screen ==========");
            // put launchers on back, and UI promotions on top
            if (isLauncher)
                ViewCompat.setTranslationZ(container, 0);
            else
                ViewCompat.setTranslationZ(container, 1);

            return container;
        } catch (Exception e) {
            // Any failure while building announces PROMOTION_DESTROYED, as onDestroyView does.
            Logger.log("Events.BUS_KEY_PROMOTION_DESTROYED sent from ABPromotionFragment Exception: " + e);
            BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", null);
            e.getStackTrace();
            Logger.log("onCreateView() error: %s", e.getMessage());
            return copyContainer;
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the flag, stops listening and announces PROMOTION_DESTROYED; every exception is
        // printed and swallowed.
        try {
            super.onDestroyView();
            if (!isLauncher)
                isShowing = false;
            BroadcastHub.getInstance().unregister(this);
            BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // this cancels the target poller that onStart started.
        if (targetPoller != null) {
            targetPoller.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A null promotionData or view context throws here and lands in the catch, which only
            // logs.
            PlaybackTargets playbackTargets = promotionData.getPlaybackTargets();

            if (playbackTargets == null) {
                Logger.debug("");
            } else {

                View view = playbackTargets.getViewContext().getView();
                // Runs on every resume, so EditTextHelper.attach is called again each time the
                // fragment comes back.
                if (view != null && view instanceof EditText) {
                    EditTextHelper.attach(view, promotionData.getDisplayMode(), playbackTargets.getTrigger(), playbackTargets, promotionStyle.hasOverlay());
                } else {
                    Logger.debug("");
                }
            }
        } catch (Exception e) {
            Logger.debug("crashed.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // poll the target view's location once a second
        if (promotionData != null && promotionData.getPlaybackTargets() != null && promotionData.getPlaybackTargets().getViewContext() != null) {
            View target = promotionData.getPlaybackTargets().getViewContext().getView();
            if (target != null) {
                // initiation of targetLocation
                target.getLocationOnScreen(targetLocation);
                // A new Timer is created on each start because a cancelled one cannot be reused;
                // onStop cancels it.
                targetPoller = new Timer();
                // The task runs on the Timer's background thread, first at once and then every
                // 1000ms, and hands the view work to the main thread.
                targetPoller.schedule(new TargetViewChangeTask(), 0, 1000);
            }
        }
    }

    // Subclass cannot be static, since we use an instance of the parent.
    class TargetViewChangeTask extends TimerTask {

        @Override
        public void run() {
            // The Timer only paces the check: the target is read and, when it moved, a new fragment
            // with a rebuilt HighlightOverlay replaces this one in the same container, on the main
            // thread. targetLocation itself is never updated, and launchers are left in place.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int[] newLocation = new int[2];
                    promotionData.getPlaybackTargets().getViewContext().getView().getLocationOnScreen(newLocation);
                    // A check posted before the poller was cancelled finds the fragment removed.
                    if (isAdded() && (newLocation[0] != targetLocation[0] || newLocation[1] != targetLocation[1])) {
                        // Picks which container id the replacement fragment goes into.
                        boolean currentOrientationIsTablet = UiUtils.isTablet(getActivity());
                        try {
                            // The PlaybackTargets object is shared with the new fragment, so its
                            // background and positioning use this overlay, rebuilt from the view's
                            // current location.
                            promotionData.getPlaybackTargets().setViewContext(new HighlightOverlay(getActivity(), promotionData.getPlaybackTargets().getViewContext().getView()));

                            int containerId = ViewUtils.getContainerId(getActivity(), currentOrientationIsTablet);
                            // The new fragment's own onStart records the moved location as its
                            // baseline.
                            PromotionFragment fragment = PromotionFragment.newInstance(promotionData.getPromotionConfig(), null, promotionData.getPlaybackTargets());
                            if (!isLauncher) {
                                FragmentTransaction fragmentTransaction = (getActivity().getFragmentManager().beginTransaction()).setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                                fragmentTransaction.remove(PromotionFragment.this);
                                fragmentTransaction.add(containerId, fragment);
                                // commitAllowingStateLoss lets the swap go through even after the
                                // activity has saved its state, where commit would throw.
                                fragmentTransaction.commitAllowingStateLoss();
                            }
                        } catch (Exception e) {
                            Logger.debug("TargetViewChangeListener - TimerTask - exception: " + e);
                        }
                    }
                }
            });
        }
    }

}
