/*
 * Holds one element-play request for ElementFinder.startPlaying: the description pasted into the
 * finder script, plus the settings, key and targets returned unchanged through
 * PlayCallback.onPlay. ElementFinder.startPlayback sets the played flag, so onPlay fires at most
 * once per session.
 */
package abbi.io.abbisdk;

import android.webkit.WebView;

public class PlaybackSession {

    private final WebView webView;
    private final String elementDesc;
    private final PlaybackSettings walkthrough;
    private final PromotionKey promotionKey;
    private final PlaybackTargets targets;
    private int playStepIndex = -1;
    /**
     * startPlayback only sets this to true, so replaying the same instance needs setPlayed(false)
     * first.
     */
    private boolean played = false;

    public PlaybackSession(int playStepIndex, WebView webView, String elementDesc, PlaybackSettings walkthrough, PromotionKey promotionKey, PlaybackTargets targets) {
        this.playStepIndex = playStepIndex;
        this.webView = webView;
        this.elementDesc = elementDesc;
        this.walkthrough = walkthrough;
        this.promotionKey = promotionKey;
        this.targets = targets;
    }

    public PlaybackTargets getTargets() {
        return targets;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public PromotionKey getPromotionKey() {
        return promotionKey;
    }

    public PlaybackSettings getWalkthrough() {
        return walkthrough;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getElementDesc() {
        return elementDesc;
    }

    public int getPlayStepIndex() {
        return playStepIndex;
    }

    public boolean isPlayed() {
        return played;
    }

    @Override
    public String toString() {
        // Logged when playback of the session starts.
        return "PlaybackSession{" +
                "wv=" + webView +
                ", elementDesc='" + elementDesc + '\'' +
                ", aHolder=" + walkthrough +
                ", viewPojo=" + promotionKey +
                ", metaPojo=" + targets +
                ", mPlayStepIndex=" + playStepIndex +
                ", mPlayed=" + played +
                '}';
    }
}
