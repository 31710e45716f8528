/*
 * Base layout for a promotion's view. The constructor sets the promotion size in the shared
 * PromotionData from the screen size, then applies pixel layout params that centre the view.
 * PromotionFragment drops the promotion when it was not created successfully, or when the screen
 * is landscape and landscape is unsupported. createdSuccessfully starts true, and only
 * setWasCreatedSuccessfully changes it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.RelativeLayout;

public abstract class PromotionView extends RelativeLayout {
    private final boolean landscapeSupported;
    private final PromotionData dataPojo;
    private Context context;
    private boolean createdSuccessfully = true;

    public PromotionView(Context context, PromotionData dataPojo, boolean isRectangularPromotion, boolean landscapeSupported) {
        super(context);
        this.context = context;
        this.dataPojo = dataPojo;
        this.landscapeSupported = landscapeSupported;

        // The view itself does not consume taps.
        setClickable(false);

        int lastKnownOrientation = getResources().getConfiguration().orientation;

        // Negative stored dimensions only pick the branch below; both branches overwrite the size
        // with the screen size. Example: on a 1920x1080 landscape screen, a rectangular promotion
        // sized 300x500 is set to 1080x1920, while one with width -1 is set to 1920x1080.
        boolean missingDimensions = dataPojo.getWidth() < 0 || dataPojo.getHeight() < 0;
        boolean recentlyRotated = isRectangularPromotion && lastKnownOrientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean showingFallback = !missingDimensions && recentlyRotated;

        if (showingFallback) {
            // swap the screen's x/y for the promotion size
            dataPojo.setSize(    dataPojo.getScreenSize().y // === width
                               , dataPojo.getScreenSize().x // === height
            );
        } else {
            dataPojo.setSize(dataPojo.getScreenSize().x, dataPojo.getScreenSize().y);
        }

        this.applyLayoutParams();
    }

    /**
     * Stores the new size in the data and sets fixed-size params; unlike applyLayoutParams it adds
     * no CENTER_IN_PARENT rule.
     */
    protected void resize(int newWidth, int newHeight) {
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        getDataPojo().setSize(newWidth, newHeight);

        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        setLayoutParams(layoutParams);
    }

    public boolean wasCreatedSuccessfully() {
        return createdSuccessfully;
    }

    private void applyLayoutParams() {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Width and height are used as stored, in pixels; the view is centred in its parent.
        layoutParams.width = getDataPojo().getWidth();
        layoutParams.height = getDataPojo().getHeight();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(layoutParams);
    }

    public boolean supportsLandscape() {
        return landscapeSupported;
    }

    public PromotionData getDataPojo() {
        return dataPojo;
    }

    public void setWasCreatedSuccessfully(boolean wasCreatedSuccessfully) {
        this.createdSuccessfully = wasCreatedSuccessfully;
    }
}
