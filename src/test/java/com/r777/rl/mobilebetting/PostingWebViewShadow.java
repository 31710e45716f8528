package com.r777.rl.mobilebetting;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView keeps no POST: this keeps the last address and body a WebView was posted.
 * It also keeps every callback a script was evaluated with (Robolectric's keeps the last), oldest first.
 */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
    public String lastPostUrl;
    public String lastPostData;
    public final List<ValueCallback<String>> evaluatedCallbacks = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = new String(postData);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        evaluatedCallbacks.add(callback);
    }
}
