/*
 * Wraps a lazily created VelveTecClient for geolocation checks and relays its results to
 * MainActivity. triggerGeolocation stamps the request time, sets the user, reason, phone, license
 * and a session_key custom field, then requests a location. The client later calls
 * onGeolocationAvailable or onGeolocationFailed on this object. These log the milliseconds since
 * that stamp and forward to the parent's matching method. Every log entry also calls the parent's
 * Vibrate.
 */
package com.r777.rl.mobilebetting.logic;

import android.content.Context;
import android.util.Log;

import com.velvetec.client.VelveTecClient;
import com.velvetec.client.VelveTecClientDeviceConfigListener;
import com.velvetec.client.VelveTecClientException;
import com.velvetec.client.VelveTecClientListener;
import com.velvetec.client.IVelveTecClient;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;

import java.util.Set;

public class GeoCompliyObj implements VelveTecClientListener
{
	private MainActivity				_parent                 = null;
	private VelveTecClient  			_velveTecClient        = null;
	/**
	 * Time of the latest triggerGeolocation call; a second request made before the first answers
	 * overwrites it, so both results are timed from the later call.
	 */
	private long            			_ResponseTime  			= 0;
	/**
	 * Time of the previous triggerGeolocation call; it starts at 0, so the first logged interval
	 * is the whole epoch time rather than a gap.
	 */
	private long            			_IntervalTime  			= 0;

	///////////////////////////////////////////////////
	public GeoCompliyObj(MainActivity parent)
	{
		_parent           = parent;
	}
	///////////////////////////////////////////////////
	private void WriteLog(String strMessage,long nTime)
	{
		String strTime= Long.toString(nTime);

		Log.i("GeoFunc", "***** ****** ****** ******** *******");
		Log.i("GeoFunc", "Time: " + strTime + " "+ strMessage);
		Log.i("GeoFunc", "***** ****** ****** ******** *******");
		_parent.Vibrate(300);

	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// LISTENERS
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// A. onGeolocationAvailable
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onGeolocationAvailable(String data)
	{
		// A request stamped at 10000 with a callback at 12500 logs 2500.
		long 	nTime =  System.currentTimeMillis() - this._ResponseTime;
		WriteLog("onGeolocationAvailable(): ",nTime);

		_parent.onGeolocationAvailable(data);
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// B. onGeolocationFailed
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onGeolocationFailed(com.velvetec.client.Error errorCode,String errorMsg)
	{
		long 	nTime =  System.currentTimeMillis() - this._ResponseTime;

		// Codes are compared through getCode(), so any error carrying the expired-license code
		// gets the EXPIRED log; both branches still forward to the parent.
		if(errorCode.getCode()  == com.velvetec.client.Error.LICENSE_EXPIRED.getCode())
		{
			WriteLog("onGeolocationFailed() EXPIRED: ",nTime);
		}
		else
		{
			WriteLog("onGeolocationFailed(): ",nTime);
		}


		_parent.onGeolocationFailed(errorCode,errorMsg);

	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// M. Trigger geolocation
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void triggerGeolocation(Context context,String _licenseKey,String userId,String userPhoneNumber,String strReason,String strSessionKey) throws VelveTecClientException
	{
		this._ResponseTime = System.currentTimeMillis();
		long nTime =  System.currentTimeMillis() - this._IntervalTime;
		WriteLog("VelveTecClientException(): ",nTime);
		this._IntervalTime = System.currentTimeMillis();
		//----------------------------------

		if (_velveTecClient == null)
		{
			_velveTecClient = new VelveTecClient(context);
			_velveTecClient.setEventListener(this);
		}


		// A new device-config listener replaces the previous one on each call.
		_velveTecClient.setDeviceConfigEventListener(new VelveTecClientDeviceConfigListener()
		{
			@Override
			public boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServices)
			{
				// The set parameter that is passed to this method is the list of
				// location services that are currently disabled.
				// To use only GPS for geolocation, regardless of whether other
				// location services are enabled, check that
				// locationServices.contains(LocationServiceType.GPS) is true,
				// and return true.

				return false;
			}
		});

		_velveTecClient.setUserId(userId);
		_velveTecClient.setGeolocationReason(strReason);
		_velveTecClient.setUserPhoneNumber(userPhoneNumber);

		_velveTecClient.setLicense(_licenseKey);

		_velveTecClient.getCustomFields().put("session_key",strSessionKey);

		_velveTecClient.requestGeolocation();

	}

}
