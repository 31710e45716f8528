package abbi.io.abbisdk;

import android.webkit.WebView;

public class PlaybackSession {

    private final WebView webView;
    private final String elementDesc;
    private final PlaybackSettings elementHolder;
    private final PromotionKey viewInfo;
    private final PlaybackTargets metaInfo;
    private int playStepIndex = -1;
    private boolean played = false;

    public PlaybackSession(int playStepIndex, WebView webView, String elementDesc, PlaybackSettings elementHolder, PromotionKey viewInfo, PlaybackTargets metaInfo) {
        this.playStepIndex = playStepIndex;
        this.webView = webView;
        this.elementDesc = elementDesc;
        this.elementHolder = elementHolder;
        this.viewInfo = viewInfo;
        this.metaInfo = metaInfo;
    }

    public PlaybackTargets getMetaInfo() {
        return metaInfo;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public PromotionKey getViewInfo() {
        return viewInfo;
    }

    public PlaybackSettings getElementHolder() {
        return elementHolder;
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
        return "PlaybackSession{" +
                "wv=" + webView +
                ", elementDesc='" + elementDesc + '\'' +
                ", aHolder=" + elementHolder +
                ", viewPojo=" + viewInfo +
                ", metaPojo=" + metaInfo +
                ", mPlayStepIndex=" + playStepIndex +
                ", mPlayed=" + played +
                '}';
    }
}
