/*
 * Bridges calls from page JavaScript to the app by turning each call into a Message sent through
 * the Handler given to the constructor. The work therefore runs on that handler's thread rather
 * than on the WebView's bridge thread. Calls that answer the page carry, as the message object, a
 * javascript: URL that names a callback on the page. openExternalLink instead carries the raw URL,
 * tagged with a code in arg1.
 */
package com.r777.rl.mobilebetting.network.JS;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.r777.rl.mobilebetting.WebWrapperApp;
import com.r777.rl.mobilebetting.logic.AppManager;
import com.r777.rl.mobilebetting.logic.Defines;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;

public class JSInterface
{
    private Context _context;
    private Handler _handler;

    /**
     * The context must be a MainActivity for getGPSCountry, which casts it; with any other context
     * that call throws ClassCastException.
     */
    public JSInterface(Context context,Handler handler)
    {
        _context = context;
        _handler = handler;
    }

    @JavascriptInterface

    public void displayWebpage()
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","displayWebpage() recieved");

        Message msg = new Message();
        msg.obj = "javascript:onDisplayWebpageComplete()";
        _handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void getInfo()
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","getInfo() recieved");

        // The info string is later spliced into the callback without quotes, so it must already be
        // a valid JavaScript expression, such as an object literal.
        String info = AppManager.getInstance().populateGetInfoParams( _context);

        Message msg = new Message();
        msg.obj = "javascript:onGetInfoComplete("+info+")";
        _handler.sendMessage(msg);

    }

    @JavascriptInterface
    public void getGPSCountry()
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","getGPSCountry() recieved");
        Message msg = new Message();
        // The country code is wrapped in single quotes so it reaches the page as a string literal,
        // for example onGetGPSCountryComplete('US').
        msg.obj = "javascript:onGetGPSCountryComplete('"+((MainActivity)_context).getCountryCode()+"')";
        _handler.sendMessage(msg);

    }

    @JavascriptInterface
    public void setPushNotificationTag(String Tag)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","setPushNotificationTag() recieved : "+Tag);
    }

    @JavascriptInterface
    public void openExternalLink(String url)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","openExternalLink() recieved");

        Message msg = new Message();
        // Only this method sets arg1; the script-carrying messages above leave it at its default
        // of 0.
        msg.arg1 = Defines.ON_OPEN_EXTERNAL_LINK;
        msg.obj = url;
        _handler.sendMessage(msg);

    }

    @JavascriptInterface
    public void setPushNotificationRiskTag(String RiskTag)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","setPushNotificationRiskTag() recieved : "+RiskTag);

    }

    @JavascriptInterface
    public void removePushNotificationTag(String tag)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","removePushNotificationTag() recieved : "+tag);
    }


}
