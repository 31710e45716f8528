/*
 * Draws one path holding the drawable's bounds and, when a HighlightOverlay is given, that
 * overlay's bounds; even-odd filling leaves the overlap unpainted.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The dimmed overlay of a promotion with a target: it covers everything but the target's
 * rectangle, which stays clear.
 */
public class BackgroundDrawable extends Drawable {

    private final HighlightOverlay viewContext;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BackgroundDrawable(HighlightOverlay viewContext) {
        this.viewContext = viewContext;
        // Black at alpha 200 of 255, so the content below shows through dimly; setAlpha later
        // replaces this alpha.
        paint.setColor(Color.argb(200, 0, 0, 0));
    }

    @Override
    public void draw(Canvas canvas) {
        Path path = new Path();
        // Under even-odd, a point inside both rectangles is crossed twice and stays unfilled,
        // which cuts the target's hole.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(new RectF(getBounds()), Path.Direction.CW);
        // Without an overlay the whole bounds are dimmed.
        if (viewContext != null) {
            path.addRect(viewContext.getBounds(), Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
