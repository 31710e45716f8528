/*
 * Gives each capture bubble image (confirm, dismiss, capture, walk and the enabled and disabled
 * record states) a constant holding its drawable resource id, for code that picks which image to
 * show.
 */
package abbi.io.abbisdk;

/**
 * The capture bubble's images, as drawable resources.
 */
public class DrawableIds {

    public static final int CONFIRM_ICON = R.drawable.abbi_confirm_icon;
    public static final int DISMISS_ICON = R.drawable.abbi_dismiss_icon;
    public static final int CAPTURE_IMAGE = R.drawable.abbi_capture_image;
    public static final int WALK_IMAGE = R.drawable.abbi_walk_image;
    public static final int RECORD_ENABLED_IMAGE = R.drawable.abbi_record_enabled_image;
    public static final int RECORD_DISABLED_IMAGE = R.drawable.abbi_record_disabled_image;
}
