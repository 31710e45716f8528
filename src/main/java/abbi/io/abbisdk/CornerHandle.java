/*
 * Holds one corner of the crop rectangle: its index, its position and a bitmap whose size offsets
 * the rectangle edges. The Point passed in is stored, not copied, so setX, setY, moveX and moveY
 * change the caller's Point as well.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

public class CornerHandle {

  Context context;
  int index;
  Point position;
  Bitmap bitmap;

  public CornerHandle(Context context, int handleType, Point position, int index) {
    this.index = index;
    this.context = context;
    this.position = position;
    bitmap = BitmapLoader.getInstance().loadBitmap(DrawableIds.CAPTURE_IMAGE);
    if (bitmap == null) {
      Logger.log("Failed to load capture-image.");
    }
  }

  /**
   * The constructor only logs a null bitmap, so this and getBitmapHeight throw a
   * NullPointerException when loading failed.
   */
  public int getBitmapWidth() {
    return bitmap.getWidth();
  }

  public int getBitmapHeight() {
    return bitmap.getHeight();
  }

  public void setX(int x) {
    this.position.x = x;
  }

  public void setY(int y) {
    this.position.y = y;
  }

  public int getX() {
    return this.position.x;
  }

  public int getY() {
    return this.position.y;
  }

  public void moveX(int x) {
    this.position.x += x;
  }

  public void moveY(int y) {
    this.position.y += y;
  }

  public int getIndex() {
    return index;
  }

}
