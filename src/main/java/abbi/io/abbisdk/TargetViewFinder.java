/*
 * Finds the on-screen view that the capture rectangle of a CropOverlayView points at. findView
 * shifts the overlay rectangle into screen coordinates, clears earlier results and walks the decor
 * view from ABBI.getActivity(). One intersecting view yields its parent when that parent is not
 * too large. Several are lifted to ancestors that contain the capture area, and the largest is
 * chosen. Results are kept in fields between steps, so the private methods depend on being run in
 * the order findView starts.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Find views intersecting the region between the drawn lines
 */
public class TargetViewFinder {

  /**
   * Filled by collectIntersecting and cleared only in findView.
   */
  private ArrayList<View> intersectingViews = new ArrayList<>();
  private ArrayList<View> parentViews = new ArrayList<>();
  private View chosenView = null;
  private View markedView = null;
  private CropOverlayView overlay;
  private Drawable originalBackground = null;
  /**
   * Capture area in screen coordinates, set by findView before any search starts.
   */
  private Rect captureBounds;
  /**
   * Rebuilt on each call to collectCandidates.
   */
  private ArrayList<View> candidates;

  public TargetViewFinder(CropOverlayView overlay) {
    this.overlay = overlay;
  }

  /**
   * A child whose screen rectangle fully contains the capture area is recorded only if it is a
   * Button, and is searched further. A child that only overlaps the area is recorded as it is. A
   * child that is not a ViewGroup throws on the cast, which is caught and logged, so the descent
   * stops there.
   */
  private void collectIntersecting(ViewGroup startView) {
    Rect layoutRect = new Rect(0, 0, 0, 0);
    Rect screenRect1 = new Rect(0, 0, 0, 0);
    Rect screenRect2 = new Rect(0, 0, 0, 0);

    for (int z = 0; z < startView.getChildCount(); z++) {
      // Both copies are reset each pass because Rect.intersect overwrites screenRect2 with the
      // overlap when it returns true.
      screenRect1.set(captureBounds.left, captureBounds.top, captureBounds.right, captureBounds.bottom);
      screenRect2.set(captureBounds.left, captureBounds.top,
              captureBounds.right, captureBounds.bottom);
      View child = startView.getChildAt(z);
      int[] xy1 = new int[2];
      child.getLocationOnScreen(xy1);
      int x1 = xy1[0];
      int y1 = xy1[1];
      layoutRect.set(x1, y1, x1 + child.getWidth(),
              y1 + child.getHeight());
      // E.g. a child at (0, 100)-(1080, 400) with capture area (390, 150)-(690, 350) contains it,
      // so the search goes into that child.
      if (layoutRect.contains(screenRect1)) {
        try {
          if (child instanceof Button) {
            intersectingViews.add(child);
          }
          collectIntersecting((ViewGroup)child);
        } catch (Exception ex) {
          Logger.debug("capture contains || intersect" + ex);
        }
      } else if (screenRect2.intersect(layoutRect) && !(child instanceof WindowManager)) {
        intersectingViews.add(child);
        Logger.debug("capture contains || intersect" + child.getId());
      }
    }
  }

  /**
   * E.g. with a 1080x1920 decor view, a view counts as too large only if it is at least 756 wide
   * and 1344 high; a view that is large in just one direction passes.
   */
  private boolean isViewTooLarge(View view) {
    final View topDecorView = ActivityTracker.getInstance().getCurrentActivity().getWindow().getDecorView();
    boolean tooLarge = (view.getWidth() >= topDecorView.getWidth() * 0.70) && (view.getHeight() >= topDecorView.getHeight() * 0.70);
    Logger.debug("capture isViewTooLarge - " + tooLarge);
    return tooLarge;
  }




  private View findChosenView(ViewGroup startView) {
    collectIntersecting(startView);

    Logger.debug("Number of intersecting views: %d ", intersectingViews.size());

    // With no hit the result is null. One hit is replaced by its parent unless that parent is too
    // large. Several hits go through candidate selection.
    if (intersectingViews.size() == 0) {
      Logger.debug("capture parentsArrayList.size() == 0 ");
      chosenView = null;

    } else if (intersectingViews.size() == 1) {
      Logger.debug("capture parentsArrayList.size() == 1 ");
      chosenView = intersectingViews.get(0);
      // get parent of the single intersect view if the parent is not too large
      View view = (View) chosenView.getParent();
      if (view != null && !isViewTooLarge(view)) {
        chosenView = view;
      }
    } else {
      collectCandidates();
      chooseFromCandidates();
    }

    // A choice that is itself too large is rejected as well, so the caller gets null.
    if (chosenView == null || isViewTooLarge(chosenView)) {
      Logger.debug("capture markChosenView - " + chosenView);
      return null;
    } else {
      return chosenView;
    }
  }

  /**
   * For each intersecting view, climbs from its parent while that ancestor neither contains the
   * capture area nor is too large. It then records the child of the stopping ancestor on that
   * path. A view whose direct parent already stops the climb adds nothing. E.g. a button in a row
   * of a list, where only the list contains the area, adds the row. A failing cast or a null
   * parent is caught and logged, and that view adds nothing.
   */
  private void collectCandidates() {
    // find a parent for each intersecting view
    candidates = new ArrayList<>();
    for (View object : intersectingViews) {
      View childParent = (View) object.getParent();
      Rect parent_rect = new Rect(0, 0, 0, 0);
      int[] xy1 = new int[2];
      childParent.getLocationOnScreen(xy1);
      int x1 = xy1[0];
      int y1 = xy1[1];
      parent_rect.set(x1, y1, x1 + childParent.getWidth(),
              y1 + childParent.getHeight());
      Rect captureRect = new Rect(0, 0, 0, 0);
      captureRect.set(captureBounds.left, captureBounds.top,
              captureBounds.right, captureBounds.bottom);
      View visualView = object;
      try {
        // walk up until the parent contains the capture area or gets too large
        while (!parent_rect.contains(captureRect) && !isViewTooLarge(childParent)) {
          View nextParent = (View) childParent.getParent();
          nextParent.getLocationOnScreen(xy1);
          parent_rect.set(xy1[0], xy1[1], xy1[0] + nextParent.getWidth(), xy1[1] + nextParent.getHeight());
          visualView = childParent;
          childParent = nextParent;
        }

        if (visualView != object) {
          // Only add View if it's not already in the list
          if (!candidates.contains(visualView)) {
            Logger.debug("capture   parentsArrayList.add :" + visualView.getId());
            candidates.add(visualView);
          }
        }
      } catch (Exception exception) {
        Logger.debug("Exception casting object: " + object.getParent().toString() + " to: View cause exception: " + exception);
      }
    }
    Logger.debug("Number of candidates:: " + candidates.size());
  }

  /**
   * No candidates falls back to collectParents, one is taken directly, and several go to
   * chooseLargest.
   */
  private void chooseFromCandidates() {
    if (candidates.size() == 0) {
      // if no parent could be found, get the ViewGroup hierarchy from the activity
      collectParents((ViewGroup) ABBI.getActivity().getWindow().getDecorView());
    } else if (candidates.size() == 1) {
      chosenView = candidates.get(0);
    } else {
      // Chose largest parent
      chooseLargest();
    }
  }

  /**
   * From each intersecting view's parent, climbs until an ancestor contains the capture area and
   * records it. The one found for the last intersecting view becomes the choice. A climb that
   * fails before finding one is caught and logged, and that view adds nothing.
   */
  private void collectParents(ViewGroup decorView) {
    ArrayList<ViewGroup> checkedGroups = new ArrayList<>();
    // add the top decorView
    ArrayList<ViewGroup> viewGroups = new ArrayList<>();
    viewGroups.add(decorView);
    checkedGroups.add(decorView);

    for (View intersectingView : intersectingViews) {
      View parent = (View) intersectingView.getParent();
      Rect parentBounds = new Rect(0, 0, 0, 0);
      int[] coords = new int[2];
      parent.getLocationOnScreen(coords);
      int x = coords[0];
      int y = coords[1];
      parentBounds.set(x, y, x + parent.getWidth(),
              y + parent.getHeight());
      Rect captureRect = new Rect(0, 0, 0, 0);
      captureRect.set(captureBounds.left, captureBounds.top, captureBounds.right, captureBounds.bottom);
      try {
        // walk up until the parent contains the capture area
        while (!parentBounds.contains(captureRect)) {
          parent = (View) parent.getParent();
          parent.getLocationOnScreen(coords);
          parentBounds.set(coords[0], coords[1], coords[0] + parent.getWidth(), coords[1] + parent.getHeight());
        }
        parentViews.add(parent);
      } catch (Exception exception) {
        Logger.debug("Exception casting object: " + intersectingView.getParent().toString() + " to: View cause exception: " + exception);
      }
    }
    Logger.debug("Number of candidates:: " + parentViews.size());

    if (parentViews != null && !parentViews.isEmpty()) {
      chosenView = parentViews.get(parentViews.size() - 1);
    }
  }

  /**
   * Picks by drawing-rect area, which is width times height. Only a strictly larger area replaces
   * the choice, so among equal areas the first candidate is kept; e.g. 300x100 (30000) beats
   * 200x120 (24000). If every area is 0, chosenView stays null.
   */
  private void chooseLargest() {
    Logger.debug("capture parentsArrayList.size() == 2+ ");
    int area = 0;
    for (View parent : candidates) {
      Rect rect = new Rect(0, 0, 0, 0);
      parent.getDrawingRect(rect);
      int height = rect.height();
      int width = rect.width();
      int parentArea = width * height;
      if (parentArea > area) {
        area = parentArea;
        chosenView = parent;
      }
    }
  }

  public View findView() {
    // set old background
    if (originalBackground != null && chosenView != null) {
      Logger.debug("capture - set old background");
      ViewUtils.setBackground(chosenView, originalBackground);
    }
    // Clears results from the previous search so hits do not pile up across calls.
    intersectingViews.clear();
    parentViews.clear();
    chosenView = null;
    captureBounds = new Rect(0, 0, 0, 0);
    // Views are compared by getLocationOnScreen, so the overlay's top and bottom are moved down by
    // the status bar height; e.g. top 810 with a 63px status bar becomes 873.
    int statusBarOffset = ViewUtils.getStatusBarHeight(overlay.getContext());
    int top = overlay.getCalculateRect().top;
    int bottom = overlay.getCalculateRect().bottom;

    captureBounds.set(overlay.getCalculateRect().left, top + statusBarOffset, overlay.getCalculateRect().right,
      bottom + statusBarOffset);

    return findChosenView((ViewGroup) ABBI.getActivity().getWindow().getDecorView());
  }
}
