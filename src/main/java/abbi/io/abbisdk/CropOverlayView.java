/*
 * Draws a movable, resizable capture rectangle over the screen and turns touches into changes of
 * its four corners. The corner Points are shared with four CornerHandle objects, so moving a
 * handle moves the corner the rectangle is built from. updateRect derives calculatedRect from the
 * extreme corner coordinates, and onDraw and getCalculateRect both refresh it before use. A touch
 * near a handle drags that corner and squares the rest of the rectangle to it. A touch elsewhere
 * moves the whole rectangle until an edge reaches the screen border.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CropOverlayView extends View {

  private Canvas drawCanvas;
  private Point dragStart;
  private Paint fillPaint;
  private Paint cornerPaint;
  private Paint borderPaint;
  private Paint highlightPaint;
  private boolean highlighted;
  private ArrayList<CornerHandle> handles;
  /**
   * 1 when handle 0 or 2 is grabbed, 2 for handle 1 or 3; it picks which diagonal pair rebuilds
   * the other two corners.
   */
  private int dragMode;
  /**
   * Index of the dragged handle, or -1 when the touch began away from every handle and the whole
   * rectangle is moved instead.
   */
  private int activeHandle;
  private Point topLeft;
  private Point topRight;
  private Point bottomLeft;
  private Point bottomRight;
  private Point screenSize;
  /**
   * Reused by every update, so the Rect returned by getCalculateRect changes with later draws and
   * touches.
   */
  private Rect calculatedRect;
  private Context context;
  /**
   * Set on every ACTION_DOWN and cleared by the first ACTION_MOVE while a handle is held; that
   * first move changes nothing.
   */
  private boolean ignoreNextMove = false;

  public CropOverlayView(Context context) {
    super(context);
    this.dragMode = 2;
    this.activeHandle = 0;
    this.calculatedRect = new Rect(0, 0, 0, 0);
    this.context = context;
    this.initialize(context);
  }

  private void initialize(Context context) {
    this.setFocusable(true);
    this.drawCanvas = new Canvas();
    this.initPaints();
    this.initPoints();
    this.createHandles(context);
  }

  /**
   * List position equals each handle's index, which onTouchEvent relies on in
   * handles.get(activeHandle); the order runs around the rectangle from top-left. Must run after
   * initPoints, because each handle keeps a reference to the current corner Point.
   */
  private void createHandles(Context context) {
    this.handles = new ArrayList<>();
    this.handles.add(0, new CornerHandle(context, 1, this.topLeft, 0));
    this.handles.add(1, new CornerHandle(context, 1, this.bottomLeft, 1));
    this.handles.add(2, new CornerHandle(context, 1, this.bottomRight, 2));
    this.handles.add(3, new CornerHandle(context, 1, this.topRight, 3));
  }

  private void initPaints() {
    initFillPaint();
    initCornerPaint();
    initBorderPaint();
    initHighlightPaint();
  }

  /**
   * Places a 300px square in the screen centre; e.g. on a 1080x1920 screen, widthCentre = 540 -
   * 150 = 390 and heightCentre = 960 - 150 = 810, giving corners from (390, 810) to (690, 1110).
   */
  private void initPoints() {
    this.screenSize = ViewUtils.getScreenSize(this.context);
    // 300px square centred on the screen
    int heightCentre = this.screenSize.y / 2 - 150;
    int widthCentre = this.screenSize.x / 2 - 150;
    this.topLeft = new Point();
    this.topLeft.x = widthCentre;
    this.topLeft.y = heightCentre;
    this.bottomLeft = new Point();
    this.bottomLeft.x = widthCentre;
    this.bottomLeft.y = heightCentre + 300;
    this.topRight = new Point();
    this.topRight.x = widthCentre + 300;
    this.topRight.y = heightCentre;
    this.bottomRight = new Point();
    this.bottomRight.x = widthCentre + 300;
    this.bottomRight.y = heightCentre + 300;
  }

  private void initFillPaint() {
    this.fillPaint = new Paint();
    this.fillPaint.setAntiAlias(true);
    this.fillPaint.setDither(true);
    this.fillPaint.setColor(Color.parseColor("#CCFFFFFF"));
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.fillPaint.setStrokeJoin(Paint.Join.ROUND);
    this.fillPaint.setStrokeWidth(20.0F);
  }

  private void initCornerPaint() {
    this.cornerPaint = new Paint();
    this.cornerPaint.setAntiAlias(true);
    this.cornerPaint.setDither(true);
    this.cornerPaint.setARGB(255, 239, 83, 80);
    this.cornerPaint.setStyle(Paint.Style.FILL);
    this.cornerPaint.setStrokeJoin(Paint.Join.ROUND);
    this.cornerPaint.setStrokeWidth(0.0F);
  }

  private void initBorderPaint() {
    this.borderPaint = new Paint();
    this.borderPaint.setAntiAlias(true);
    this.borderPaint.setDither(true);
    this.borderPaint.setARGB(255, 239, 83, 80);
    this.borderPaint.setPathEffect(new DashPathEffect(new float[]{10.0F, 20.0F}, 0.0F));
    this.borderPaint.setStyle(Paint.Style.STROKE);
    this.borderPaint.setStrokeJoin(Paint.Join.ROUND);
    this.borderPaint.setStrokeWidth(5.0F);
  }

  private void initHighlightPaint() {
    this.highlightPaint = new Paint();
    this.highlightPaint.setAntiAlias(true);
    this.highlightPaint.setDither(true);
    this.highlightPaint.setARGB(255, 239, 83, 80);
    this.highlightPaint.setStyle(Paint.Style.STROKE);
    this.highlightPaint.setStrokeJoin(Paint.Join.ROUND);
    this.highlightPaint.setStrokeWidth(5.0F);
  }

  /**
   * Sorting the four x and four y values keeps left above right and top above bottom even when a
   * corner is dragged past its opposite one.
   */
  private void updateRect() {
    int[] xOrder = new int[]{this.topLeft.x, this.bottomLeft.x, this.bottomRight.x, this.topRight.x};
    Arrays.sort(xOrder);
    int[] yOrder = new int[]{this.topLeft.y, this.bottomLeft.y, this.bottomRight.y, this.topRight.y};
    Arrays.sort(yOrder);

    // Every edge is shifted by half of handle 0's bitmap size; e.g. x values 390 and 690 with a
    // 60px wide bitmap give left 420 and right 720.
    int left = xOrder[0] + this.handles.get(0).getBitmapWidth() / 2;
    int right = xOrder[3] + this.handles.get(0).getBitmapWidth() / 2;
    int top = yOrder[0] + this.handles.get(0).getBitmapHeight() / 2;
    int bottom = yOrder[3] + this.handles.get(0).getBitmapHeight() / 2;
    Logger.debug("capture - set rect : %d : %d : %d : %d ", left, top, right, bottom);
    this.calculatedRect.set(left, top, right, bottom);
  }

  /**
   * Swaps the dashed border for a solid one for 500 ms. The Handler binds to the calling thread's
   * Looper, so this has to be called on a thread that has one, such as the UI thread.
   */
  public void flashHighlight() {
    this.highlighted = true;
    this.invalidate();
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        highlighted = false;
        invalidate();
      }
    }, 500L);
  }

  /**
   * Handles are rebuilt after the Points because the old handles still refer to the replaced
   * Points and would no longer move the rectangle.
   */
  public void reset() {
    initPaints();
    initPoints();
    createHandles(context);
    invalidate();
  }


  /**
   * Recomputes first, so callers see the latest drag even before the next onDraw.
   */
  public Rect getCalculateRect() {
    updateRect();
    return calculatedRect;
  }

  /**
   * Draws the translucent fill, then either the solid highlight or the dashed border, then a dot
   * on the top-left corner.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    this.updateRect();
    canvas.drawRect(this.calculatedRect, fillPaint);

    if (this.highlighted) {
      canvas.drawRect(this.calculatedRect, this.highlightPaint);
    } else {
      canvas.drawRect(this.calculatedRect, this.borderPaint);
    }

    canvas.drawCircle(this.calculatedRect.left, this.calculatedRect.top, 15.0F, this.cornerPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int eventAction = event.getAction();
    int x = (int) event.getX();
    int y = (int) event.getY();
    switch (eventAction) {
      // Finds which handle, if any, the touch grabs; the first match in list order wins because of
      // the break.
      case MotionEvent.ACTION_DOWN:
        this.activeHandle = -1;
        this.dragStart = new Point(x, y);
        ignoreNextMove = true;
        Iterator<CornerHandle> handle = this.handles.iterator();

        while (handle.hasNext()) {
          CornerHandle currentHandle = handle.next();
          // The hit area is a 60px circle centred 60px right of and below the handle position;
          // e.g. a handle at (390, 810) is grabbed by touches within 60px of (450, 870).
          int xMod = currentHandle.getX() + 60;
          int yMod = currentHandle.getY() + 60;
          double distance = Math.sqrt(
                  (xMod - x) * (xMod - x) + (yMod - y) * (yMod - y));
          if (distance < 60.0D) {
            this.activeHandle = currentHandle.getIndex();
            if (this.activeHandle != 1 && this.activeHandle != 3) {
              this.dragMode = 1;
            } else {
              this.dragMode = 2;
            }
            break;
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (this.activeHandle > -1) {
          if (ignoreNextMove) {
            ignoreNextMove = false;
            break;
          }

          // The grabbed corner jumps to the raw touch point, without keeping the offset between
          // finger and handle.
          this.handles.get(this.activeHandle).setX(x);
          (this.handles.get(this.activeHandle)).setY(y);
          // Mode 1 keeps handles 0 and 2 as a diagonal and rebuilds 1 and 3 from them; e.g.
          // top-left (100, 200) and bottom-right (400, 500) give bottom-left (100, 500) and
          // top-right (400, 200). Mode 2 rebuilds 0 and 2 from 1 and 3 the same way.
          if (this.dragMode == 1) {
            this.handles.get(1).setX(this.handles.get(0).getX());
            this.handles.get(1).setY(this.handles.get(2).getY());
            this.handles.get(3).setX(this.handles.get(2).getX());
            this.handles.get(3).setY(this.handles.get(0).getY());
            this.drawCanvas.drawRect(this.topLeft.x, this.bottomRight.y, this.bottomRight.x, this.topLeft.y, this.fillPaint);
          } else {
            this.handles.get(0).setX(this.handles.get(1).getX());
            this.handles.get(0).setY(this.handles.get(3).getY());
            this.handles.get(2).setX(this.handles.get(3).getX());
            this.handles.get(2).setY(this.handles.get(1).getY());
            this.drawCanvas.drawRect(this.bottomLeft.x, this.topRight.y, this.topRight.x, this.bottomLeft.y, this.fillPaint);
          }
        } else if (this.dragStart != null) {
          int xShift = x - this.dragStart.x;
          int yShift = y - this.dragStart.y;
          // Each guard refuses a shift that would push an edge further past a screen border it
          // already touches. dragStart is left unchanged then, so the shift keeps growing until
          // the finger moves back, and no redraw happens.
          if (this.calculatedRect.width() + this.calculatedRect.left >= this.screenSize.x && xShift > 0) {
            return false;
          }

          if (this.calculatedRect.left <= 0 && xShift < 0) {
            return false;
          }

          if (this.calculatedRect.bottom >= this.screenSize.y && yShift > 0) {
            return false;
          }

          if (this.calculatedRect.top <= 0 && yShift < 0) {
            return false;
          }

          // Moving the reference point makes the next shift relative to this event rather than to
          // ACTION_DOWN.
          this.dragStart.x = x;
          this.dragStart.y = y;
          (this.handles.get(0)).moveX(xShift);
          (this.handles.get(1)).moveX(xShift);
          (this.handles.get(2)).moveX(xShift);
          (this.handles.get(3)).moveX(xShift);
          (this.handles.get(0)).moveY(yShift);
          (this.handles.get(1)).moveY(yShift);
          (this.handles.get(2)).moveY(yShift);
          (this.handles.get(3)).moveY(yShift);
          if (this.dragMode == 1) {
            this.drawCanvas.drawRect(this.topLeft.x, this.bottomRight.y, this.bottomRight.x, this.topLeft.y, this.fillPaint);
          } else {
            this.drawCanvas.drawRect(this.bottomLeft.x, this.topRight.y, this.topRight.x, this.bottomLeft.y, this.fillPaint);
          }
        }
        break;
      default:
        break;
    }
    // Every event that reaches this point triggers a redraw and is reported as consumed.
    this.invalidate();
    return true;
  }
}
