package com.r777.rl.mobilebetting.ui.activities;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.r777.rl.mobilebetting.WebWrapperApp;
import com.urbanairship.UAirship;

public class JavaScriptInterface
{
    private Handler _handler;
    public static final String DEL = "##@@##";

	JavaScriptInterface(Handler handler)
	{
		_handler = handler;
	}// END JavaScriptInterface CTOR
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
        UAirship.shared().getPushManager().setAlias(alias);
    }// END setPushNotificationAlias METHOD

	@JavascriptInterface
	public void setPushNotificationTag(String Tag)
	{
		if (WebWrapperApp.isDebug())
			Log.i("JavaScriptInterface", "setPushNotificationTag() recieved : "+ Tag);
        SendMsg(16,Tag);
	}// END setPushNotificationTag METHOD

	@JavascriptInterface
	public void openExternalLink(String url)
	{
		if (WebWrapperApp.isDebug())
			Log.i("JavaScriptInterface", "openExternalLink() recieved");
        SendMsg(0,url);
	}// END openExternalLink METHOD

    @JavascriptInterface
    public void setPushNotificationRiskTag(String RiskTag)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface","setPushNotificationRiskTag() recieved : "+RiskTag);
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
        SendMsg(1,"");
    }// END webAppReady METHOD

    @JavascriptInterface
    public void CheckGeoCompliy(String userId,String geolocationReason,String license,String sessionKey,String phoneNumber)
    {
        String data = userId + DEL +
                geolocationReason + DEL +
                license + DEL +
                sessionKey + DEL +phoneNumber;
        SendMsg(7,data);
        if (WebWrapperApp.isDebug())
            Log.d("CheckGeoCompliy",
                    userId + "####"+
                    geolocationReason+ "####"+
                    license+ "####"+
                    "***"+ "####"+phoneNumber

            );
    }

    @JavascriptInterface
    public void CheckGeoCompliy(String userId,String geolocationReason,String license,String sessionKey)
    {


        String data = userId + DEL +
                geolocationReason + DEL +
                license + DEL +
                sessionKey;
        SendMsg(11,data);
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
        String str = Integer.toString(code);
        SendMsg(2,str);
    }

    @JavascriptInterface
    public void  OpenTestUrl(String strUrl)
    {
        SendMsg(12,strUrl);
    }


    @JavascriptInterface
    public void SvsResult(int code,String strCaption,String strBoddy,String strUrl)
    {
        String data = Integer.toString(code) + DEL +
                strCaption + DEL +
                strBoddy + DEL +
                strUrl;
        SendMsg(3, data);
    }

    @JavascriptInterface
    public void StartSvsCheck()
    {
        SendMsg(5,"");
    }

    @JavascriptInterface
    public void EnablelGtEvents(int enable)
    {
        String strVal = Integer.toString(enable);
        SendMsg(4,strVal);
    }

    @JavascriptInterface
    public void cancelGtEvents()
    {
        EnablelGtEvents(0);
    }

    @JavascriptInterface
    public void getScreenSize()
    {
        SendMsg(9,"");
    }

    @JavascriptInterface
    public void IsConnected()
    {
        SendMsg(8,"");
    }

    @JavascriptInterface
    public void ExitApp()
    {
        SendMsg(6,"");
    }


    @JavascriptInterface
    public void startSvsProccess()
    {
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
        SendMsg(18,serial);
    }

    @JavascriptInterface
    public void GetClientVer()
    {
        Log.i("JsMessage", "GetClientVer() recieved : ");
        SendMsg(19,"");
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
        SendMsg(14,"");
    }


    @JavascriptInterface
    public void OpenMail(String mail)
    {
        Log.i("JsMessage", "OpenMail() recieved : "+mail);
        SendMsg(15,mail);
    }

    @JavascriptInterface
    public void updateWebUrl(String url)
    {
        Log.i("JsMessage", "updateWebUrl() recieved : "+url);
        SendMsg(17,url);
    }

    @JavascriptInterface
    public void ShowTest(String text)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "ShowTest : " + text);
        SendMsg(20,text);
    }// END ShowTest METHOD


    @JavascriptInterface
    public void NavigateToSecondWebView(String url)
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "NavigateToSecondWebView : " + url);
        SendMsg(21,url);
    }// END NavigateToSecondWebView METHOD

    @JavascriptInterface
    public void ShowSecondWebView(String strY, String strW, String strH,String strAlpha)
    {
        String data = strY + DEL +
                strW + DEL +
                strH + DEL +
                strAlpha;

        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "ShowSecondWebView : " + data);
        SendMsg(22, data);
    }// END ShowSecondWebView METHOD


    @JavascriptInterface
    public void CloseSecondWebView()
    {
        if (WebWrapperApp.isDebug())
            Log.i("JavaScriptInterface", "CloseSecondWebView");
        SendMsg(23, "");
    }// END CloseSecondWebView METHOD

}// END JavaScriptInterface CLASS
