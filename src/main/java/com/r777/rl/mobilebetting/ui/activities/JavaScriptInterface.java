/*
 * Receives calls from the page's JavaScript and forwards most of them as Messages to the Handler
 * passed in. Each message is tagged in arg1 with a Defines code and carries a String payload in
 * obj. Calls with several arguments are joined into one payload with the DEL separator, so the
 * receiver must split it back in the same field order. The alias and tag methods instead update
 * Urban Airship push settings directly on the calling thread.
 */
package com.r777.rl.mobilebetting.ui.activities;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.r777.rl.mobilebetting.WebWrapperApp;
import com.r777.rl.mobilebetting.logic.Defines;
import com.urbanairship.UAirship;

public class JavaScriptInterface
{
    private Handler _handler;
    /**
     * Separator between fields in a joined payload, so a field that itself contains this text
     * can't be told apart from a boundary. For example, SvsResult(2, "Hi", "Body", "") sends
     * "2##@@##Hi##@@##Body##@@##", whose last field is empty.
     */
    public static final String DEL = "##@@##";

	/**
	 * Package-private, so only classes in this package can create the bridge.
	 */
	JavaScriptInterface(Handler handler)
	{
		_handler = handler;
	}// END JavaScriptInterface CTOR
    /**
     * Bridge methods are invoked on a WebView background thread, and posting through the handler
     * moves the work onto the handler's own thread. obj is always a String here, and it is empty
     * when the call has no data.
     */
    private void SendMsg(int arg,String value)
    {
        Message msg = new Message();
        msg.arg1 = arg;
        msg.obj = value;
        _handler.sendMessage(msg);
    }// END SendMsg METHOD

    @JavascriptInterface
    public void setPushNotificationAlias(String alias)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JsMessage", "setPushNotificationAlias() recieved : "+ alias);
        // Sets the alias right away on the bridge thread instead of going through the handler.
        UAirship.shared().getPushManager().setAlias(alias);
    }// END setPushNotificationAlias METHOD

	@JavascriptInterface
	public void setPushNotificationTag(String Tag)
	{
		if (WebWrapperApp.isDebug())
			Log.i("JavaScriptInterface", "setPushNotificationTag() recieved : "+ Tag);
        // Unlike the risk tag below, this tag is not applied here but handed to the handler.
        SendMsg(Defines.ON_SET_PUSH_N_TAG,Tag);
	}// END setPushNotificationTag METHOD

	@JavascriptInterface
	public void openExternalLink(String url)
	{
		if (WebWrapperApp.isDebug())
			Log.i("JavaScriptInterface", "openExternalLink() recieved");
        SendMsg(Defines.ON_OPEN_EXTERNAL_LINK,url);
	}// END openExternalLink METHOD

    @JavascriptInterface
    public void setPushNotificationRiskTag(String RiskTag)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","setPushNotificationRiskTag() recieved : "+RiskTag);
        // editTags() returns an editor whose changes take effect only when apply() runs, which is
        // why the calls are chained.
        UAirship.shared().getPushManager().editTags().addTag(RiskTag).apply();
    }// END setPushNotificationRiskTag METHOD

    @JavascriptInterface
    public void removePushNotificationTag(String tag)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "removePushNotificationTag() recieved : " + tag);
        UAirship.shared().getPushManager().editTags().removeTag(tag).apply();
    }// END removePushNotificationTag METHOD

    @JavascriptInterface
    public void webAppReady()
    {
        // Empty payload: the message code alone signals the event.
        SendMsg(Defines.ON_WEB_APP_READY,"");
    }// END webAppReady METHOD

    @JavascriptInterface
    public void CheckGeoCompliy(String userId,String geolocationReason,String license,String sessionKey,String phoneNumber)
    {
        // Fields are joined in a fixed order: user id, reason, license, session key, phone. A null
        // argument becomes the text "null" through string concatenation.
        String data = userId + DEL +
                geolocationReason + DEL +
                license + DEL +
                sessionKey + DEL +phoneNumber;
        SendMsg(Defines.ON_CHECK_GEO_COMPLIY,data);
        // The debug log writes "***" in place of the session key, so the key is kept out of logcat
        // while the other fields are printed.
        if (WebWrapperApp.isDebug())
            Log.d("CheckGeoCompliy",
                    userId + "####"+
                    geolocationReason+ "####"+
                    license+ "####"+
                    "***"+ "####"+phoneNumber

            );
    }

    /**
     * Four-argument form without a phone number. It sends a different message code so the receiver
     * can tell which payload layout it has.
     */
    @JavascriptInterface
    public void CheckGeoCompliy(String userId,String geolocationReason,String license,String sessionKey)
    {


        String data = userId + DEL +
                geolocationReason + DEL +
                license + DEL +
                sessionKey;
        SendMsg(Defines.ON_CHECK_GEO_COMPLIY_OLD,data);
        if (WebWrapperApp.isDebug())
            Log.d("CheckGeoCompliy",
                            userId+ "####"+
                            geolocationReason+ "####"+
                            license+ "####"+
                            "***"
            );
    }

    @JavascriptInterface
    public void CheckGeoTimeOut(int code)
    {
        // For example, a code of 30 is sent as "30", since every payload travels as a String.
        String str = Integer.toString(code);
        SendMsg(Defines.ON_CHECK_GEO_TIMEOUT,str);
    }

    @JavascriptInterface
    public void  OpenTestUrl(String strUrl)
    {
        SendMsg(Defines.ON_OPEN_TEST_URL,strUrl);
    }


    @JavascriptInterface
    public void SvsResult(int code,String strCaption,String strBoddy,String strUrl)
    {
        String data = Integer.toString(code) + DEL +
                strCaption + DEL +
                strBoddy + DEL +
                strUrl;
        SendMsg(Defines.ON_SVS_RESULT, data);
    }

    @JavascriptInterface
    public void StartSvsCheck()
    {
        SendMsg(Defines.ON_START_SVS_CHECK,"");
    }

    @JavascriptInterface
    public void EnablelGtEvents(int enable)
    {
        String strVal = Integer.toString(enable);
        SendMsg(Defines.ON_ENABLE_GT_EVENTS,strVal);
    }

    @JavascriptInterface
    public void cancelGtEvents()
    {
        // Same as calling EnablelGtEvents(0), so the handler receives the payload "0".
        EnablelGtEvents(0);
    }

    @JavascriptInterface
    public void getScreenSize()
    {
        SendMsg(Defines.ON_GET_SCREEN_SIZE,"");
    }

    @JavascriptInterface
    public void IsConnected()
    {
        SendMsg(Defines.ON_Is_CONNECTED,"");
    }

    @JavascriptInterface
    public void ExitApp()
    {
        SendMsg(Defines.ON_CLOSE_APP,"");
    }


    @JavascriptInterface
    public void startSvsProccess()
    {
        // These JsMessage logs are written unconditionally, unlike the isDebug()-guarded logs
        // above.
        Log.i("JsMessage", "startSvsProccess() recieved : ");
    }

    @JavascriptInterface
    public void update3DTouch(String key,String action,String title,String subTitle)
    {
        Log.i("JsMessage", "update3DTouch() recieved : ");
    }


    @JavascriptInterface
    public void GetSerial(String serial)
    {
        Log.i("JsMessage", "GetSerial() recieved : ");
        SendMsg(Defines.ON_GET_SERIAL,serial);
    }

    @JavascriptInterface
    public void GetClientVer()
    {
        Log.i("JsMessage", "GetClientVer() recieved : ");
        SendMsg(Defines.ON_GET_CLIENT_VER,"");
    }

    @JavascriptInterface
    public void getDefaultUrl(String defaultUrl)
    {
        Log.i("JsMessage", "getDefaultUrl() recieved : ");

    }
    @JavascriptInterface
    public void SetCid(String strCid,String strUser)
    {
        Log.i("JsMessage", "SetCid() recieved : "+strCid+ " "+strUser);
    }

    @JavascriptInterface
    public void GetInfoForWeb()
    {


        Log.i("JsMessage", "GetInfoForWeb() recieved : ");
        SendMsg(Defines.ON_GET_INFO_FOR_WEB,"");
    }


    @JavascriptInterface
    public void OpenMail(String mail)
    {
        Log.i("JsMessage", "OpenMail() recieved : "+mail);
        SendMsg(Defines.ON_OPEN_MAIL,mail);
    }

    @JavascriptInterface
    public void updateWebUrl(String url)
    {
        Log.i("JsMessage", "updateWebUrl() recieved : "+url);
        SendMsg(Defines.ON_UPDATE_WEB_URL,url);
    }

    @JavascriptInterface
    public void ShowTest(String text)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "ShowTest : " + text);
        SendMsg(Defines.ON_SHOW_TEST,text);
    }// END ShowTest METHOD


    @JavascriptInterface
    public void NavigateToSecondWebView(String url)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "NavigateToSecondWebView : " + url);
        SendMsg(Defines.ON_2_WEBVIEW_NAVIGATE,url);
    }// END NavigateToSecondWebView METHOD

    @JavascriptInterface
    public void ShowSecondWebView(String strY, String strW, String strH,String strAlpha)
    {
        // Geometry for the second web view is joined in the order y, width, height, alpha. The
        // values are sent as strings without parsing, so no numeric check happens here.
        String data = strY + DEL +
                strW + DEL +
                strH + DEL +
                strAlpha;

        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "ShowSecondWebView : " + data);
        SendMsg(Defines.ON_2_WEBVIEW_SHOW, data);
    }// END ShowSecondWebView METHOD


    @JavascriptInterface
    public void CloseSecondWebView()
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "CloseSecondWebView");
        SendMsg(Defines.ON_2_WEBVIEW_CLOSE, "");
    }// END CloseSecondWebView METHOD

}// END JavaScriptInterface CLASS
