package com.r777.rl.mobilebetting;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps no POST: this keeps the last address and body a WebView was posted. */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
    public String lastPostUrl;
    public String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = new String(postData);
    }
}
