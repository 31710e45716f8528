/*
 * Bundles a promotion request with its playback targets and Android context so a promotion view
 * can be built from them. Width and height start from the "width" and "height" fields of the
 * request's "style" object. Each is -1 when the style object or the field is missing, and setSize
 * later overrides both. The screen size is fetched from ViewUtils on every call rather than
 * stored.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;

import org.json.JSONObject;

/**
 * What a promotion view is built from: the promotion request, its on-screen target (if any), the
 * screen size and the size the view takes.
 */
public class PromotionData {

    private final Context context;
    private final PromotionKey promotionConfig;
    private final PlaybackTargets playbackTargets;
    private int width;
    private int height;

    public PromotionData(Context context, PromotionKey promotionConfig, PlaybackTargets playbackTargets) {
        this.context = context;
        this.promotionConfig = promotionConfig;
        this.playbackTargets = playbackTargets;
        JSONObject style = getStyleConfig();
        // getStyleConfig runs in the constructor, so a null request gives -1 for both sizes.
        this.width = style == null ? -1 : style.optInt("width", -1);
        this.height = style == null ? -1 : style.optInt("height", -1);
    }

    public PlaybackTargets getPlaybackTargets() {
        return playbackTargets;
    }

    public PromotionKey getPromotionConfig() {
        return promotionConfig;
    }

    public PromotionKey.Callback getDisplayMode() {
        return promotionConfig.getCallback();
    }

    /**
     * The promotion's "style" object, or null.
     */
    public JSONObject getStyleConfig() {
        // A null request, or a request whose JSON is null, gives null here rather than throwing.
        JSONObject json = promotionConfig == null ? null : promotionConfig.getJson();
        return json == null ? null : json.optJSONObject("style");
    }

    public Point getScreenSize() {
        return ViewUtils.getScreenSize(context);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
