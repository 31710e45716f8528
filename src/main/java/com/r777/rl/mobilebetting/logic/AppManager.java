/*
 * Gathers device and app details for the web layer and offers location, geocoding, connectivity
 * and exit helpers through a lazily created single instance. The two populate methods read the
 * same sources (device name, UDID, language and the client version from WebWrapperApp) but shape
 * them differently. One gives a URL-encoded POST body that also carries the AppsFlyerObj IDs and
 * the push flag; the other gives a quoted, comma-separated list for a JavaScript call. getLocation
 * registers listeners on every enabled provider and races them against a 3-second timer, and a
 * shared listener list makes sure the callback is answered at most once.
 * getCountryCodeFromLocation turns a returned fix into a country code.
 */
package com.r777.rl.mobilebetting.logic;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.r777.rl.mobilebetting.WebWrapperApp;
import com.r777.rl.utility.RWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AppManager {

	private static AppManager _instance;

	private AppManager() {
	}

	public static AppManager getInstance() {
		// Created on the first call and returned unchanged on every later call.
		if(null == _instance){
			_instance = new AppManager();
		}
		return _instance;
	}
	
	
    private String GetProductPachage(Context context)
    {
        String product =  context.getString(RWrapper.string.Product_Pachage());
    	return product;
    }

    private String GetPushParams() {
        String strPush = WebWrapperApp.GetPushParams();
        return strPush;
    }

	/**
	 * Build the params list
	 * 
	 * @return String of params in POST format
	 */
	public  String  populatePostParamsNative(Context context, String strIsPush ) {

		String postData = null ;
        String product =  GetProductPachage(context) ;

        // All four values come from the one shared AppsFlyerObj; GetSerial and GetDeviceId return
        // empty strings until SetSerial and startTracking have filled them.
        String AppUniqueNAme = AppsFlyerObj.getInstance(context).GetAppsFlyerNameChannel() ;
        String strAppsFlyerId=AppsFlyerObj.getInstance(context).getAppsFlyerUID();
        String  strSerial = AppsFlyerObj.getInstance(context).GetSerial() ;
        String  strDeviceId = AppsFlyerObj.getInstance(context).GetDeviceId();

        try {
             // Each value is URL-encoded as UTF-8 and joined as key=value pairs. A device name
             // "Foo Z1" is sent as DeviceType=Foo+Z1, the language goes out twice (under Language
             // and lang), and OS has no space, e.g. "Android9".
             postData =


				            "DeviceType=" + URLEncoder.encode(getDeviceName(), "UTF-8") +
                            "&OS=" + URLEncoder.encode("Android" + Build.VERSION.RELEASE, "UTF-8") +
                            "&UDID=" + URLEncoder.encode(getDeviceUDID(context), "UTF-8") +
                            "&Language=" + URLEncoder.encode(getDeviceLanguage(), "UTF-8") +
                            "&lang=" + URLEncoder.encode(getDeviceLanguage(), "UTF-8") +
                            "&NativeClientVersion=" + URLEncoder.encode(WebWrapperApp.getVersionNumber(), "UTF-8") +
                            "&AppName=" + URLEncoder.encode(AppUniqueNAme, "UTF-8") +
                            "&ProductPackage=" + URLEncoder.encode(product, "UTF-8") +
                            "&IsHybrid=" + URLEncoder.encode("1", "UTF-8") +
                            "&ADX_MCD="  + URLEncoder.encode(strSerial, "UTF-8") +
                            "&APPS_FLAYER_ID="  + URLEncoder.encode(strAppsFlyerId, "UTF-8") +
                            "&ADX_DeviceID="  + URLEncoder.encode(strDeviceId, "UTF-8") +
                            "&OpenFromPush=" + URLEncoder.encode(strIsPush, "UTF-8");


		} catch (UnsupportedEncodingException e) {
			// If the encoding exception is thrown, postData keeps its initial null and the caller
			// receives null.
			e.printStackTrace();
		}
		
		
			return postData;

	}
	
	
	public String populatePostParams(Context context, String strIsPush )
	{
		// Delegates with the same arguments, so both methods produce the same POST body.
		return populatePostParamsNative(context,strIsPush) ;


	}

    /**
     * Builds the device info request
     *
     * @return String of params to be evaluated with a JS script
     */
    public String populateGetInfoParams(Context context) {

        String product =  GetProductPachage(context) ;
        // Unlike the POST body, which uses GetAppsFlyerNameChannel, this takes the plain
        // App_Unique_NAme resource with no channel suffix, and OS below is "Android" without the
        // release number.
        String AppUniqueNAme =  context.getString(RWrapper.string.App_Unique_NAme());

        // Each value is wrapped in single quotes as it is and joined by commas, e.g. 'Foo
        // Z1','Android','<id>','en','<version>','<name>','<package>', ready to sit between the
        // parentheses of a JavaScript call.
        String strData = "'" + getDeviceName() + "'" +
                        "," + "'" + "Android" + "'" +
                        "," + "'" +getDeviceUDID(context) + "'"  +
                        "," + "'" +getDeviceLanguage() + "'"  +
                        "," + "'" +WebWrapperApp.getVersionNumber()+ "'"  +
                        "," + "'" +AppUniqueNAme+ "'"  +
                        "," + "'" +product+ "'" ;


        return strData;
    }

    /**
     * @return Get the unique Device ID for the current device
     */
     private String getDeviceUDID(Context context) {


         // Prefers the telephony device ID and falls back to the Secure ANDROID_ID when that is
         // null; getDeviceId is queried twice, once for the test and once for the value.
         TelephonyManager tManager = ( TelephonyManager )context .getSystemService(Context.TELEPHONY_SERVICE);
        String android_id;
        if(tManager.getDeviceId()!= null)
        	android_id = tManager.getDeviceId();
        else
        	android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        
        Log.i("Device Id", android_id);
        return android_id;
      
    }

    /**
     * @return The device name or manufactured name
     */
  

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "Foo" with model "Foo 5" yields "Foo 5", while
        // model "Z1" yields "Foo Z1"; the prefix test is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * @return The preferred language of the user of the device
     */
     private String getDeviceLanguage() {

         String strRetVal="en";
         // Builds a table of every ISO two-letter language code with its three-letter form, then
         // matches the default locale's three-letter code to recover the two-letter one; a French
         // default gives "fra", which matches the "fr" entry.
         String[] locales = Locale.getISOLanguages();
         final ArrayList<ISOHelper> helperArray = new ArrayList<ISOHelper>();
         for (String language : locales) {
             ISOHelper helper = new ISOHelper();
             Locale loc = new Locale(language);
             helper.setIso2(language);
             helper.setIso3(loc.getISO3Language());
             helper.setLocale(loc);
             helperArray.add(helper);
         }
         // The loop does not stop at a match, so if several entries share a three-letter code the
         // last one wins; with no match the result stays "en".
         for(ISOHelper iso : helperArray){
        	 if(iso.getIso3().equals(Locale.getDefault().getISO3Language()))
				 strRetVal= iso.getIso2();
         }
        

        	return strRetVal;

    }

    /**
     * gotLocation receives either the first fix or null once the timer expires; GPSoffline
     * replaces both when the request is not started at all.
     */
    public interface LocationCallback {
        void gotLocation(Location location);
		void GPSoffline();

    }

    // Requests a location from the enabled providers; reports GPSoffline when GPS is not among them
     public void getLocation(final Context context, final LocationCallback callback) {


        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Only enabled providers that satisfy coarse accuracy are returned by getProviders below.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        locationManager.getAllProviders();

        final List<String> enabledProviders = locationManager.getProviders(criteria, true);
        // Shared by all listeners and the timer, this list is both their lock and their completion
        // flag: whoever answers first empties it, and anything arriving later finds it empty and
        // does nothing.
        final List<LocationListener> listenersList = new ArrayList<LocationListener>();

        boolean notAvailable = enabledProviders == null;
        boolean noProvidersEnabled = enabledProviders.isEmpty() | notAvailable;
        if (!enabledProviders.contains("gps") | noProvidersEnabled) {
            callback.GPSoffline();
        } else {
            final Timer timer = new Timer();
            for (String prov : enabledProviders) {
                LocationListener locationListener = new LocationListener() {

                    @Override
                    public void onStatusChanged(String provider, int status,
                                                Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        synchronized (listenersList) {
                            if (location != null && !listenersList.isEmpty()) {
                                // Stops the pending timeout, reports the fix, then unregisters
                                // this listener and every other one so that no second answer
                                // follows.
                                timer.cancel();
                                if (callback != null) {
                                    callback.gotLocation(location);
                                }
                                locationManager.removeUpdates(this);
                                for (LocationListener lstnr : listenersList) {
                                    locationManager.removeUpdates(lstnr);
                                }
                                listenersList.clear();
                            }
                        }
                    }
                };

                listenersList.add(locationListener);
                // Asks for updates at most every 3000 ms and after 1000 m of movement; only the
                // first fix is used.
                locationManager.requestLocationUpdates(prov, 3000, 1000, locationListener, null);
            }
            // Fires once after 3000 ms. If no fix has emptied the list, it unregisters all
            // listeners and reports null; this runs on the Timer's own thread, so that null
            // reaches the callback off the caller's thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    synchronized (listenersList) {
                        if (!listenersList.isEmpty()) {
                            for (LocationListener lstnr : listenersList) {
                                locationManager.removeUpdates(lstnr);
                            }
                            listenersList.clear();
                            callback.gotLocation(null);
                        }
                    }
                }
            }, 3000);
        }
    }
     public String getCountryCodeFromLocation(Context context, Location location){
     	
     	 ArrayList<Address> adr = new ArrayList<Address>();
     	// A null location skips geocoding and leaves the list empty, so the method returns null.
     	if(location != null){
        	Geocoder geocoder = new Geocoder(context);
        	
             try {
            	 // Requests at most one address; an IOException or a failed cast is logged and
            	 // leaves the empty list in place.
            	 adr = (ArrayList<Address>) geocoder.getFromLocation(location.getLatitude(),
                         location.getLongitude(), 1);            	 
             } catch (IOException e) {
                 e.printStackTrace();
             }catch (ClassCastException e) {
                 e.printStackTrace();
             }

        }
             
             // Covers both a null result from the geocoder and an empty list.
             if(adr == null || adr.size() == 0){
            	 return null;
             }
     	
     	return adr.get(0).getCountryCode();


    }
	
	public boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
      
        // Returns true as soon as an active network record exists; the record's connected state is
        // not read.
        if (netInfo != null) {
                    return true;
        }
        return false;
        
    }
	
	public void exitApp(){
		
		// Ends the whole process with status 1 instead of just finishing an activity.
		System.exit(1);
	}
}
