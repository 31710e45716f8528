package abbi.io.abbisdk;

/**
 * How a promotion is drawn: over a dimmed overlay or not, with a background colour (themed) or
 * not, and where its content sits ("top", "middle" or "bottom").
 */
public class PromotionStyle {

    private final boolean overlay;
    private final String background;
    private String position;

    PromotionStyle(boolean overlay, String background, String position) {
        this.overlay = overlay;
        this.background = background;
        this.position = position;
    }

    public boolean hasOverlay() {
        return overlay;
    }

    public boolean isThemed() {
        return background != null;
    }

    String getBackground() {
        return background;
    }

    String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
