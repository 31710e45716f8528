/*
 * Builds a JSON geolocation request from Wi-Fi access points and cell tower data, posts it to a
 * configured location service, and hands the resulting position to a LocationListener. Callers
 * first call configure for the URL and retry limit, then requestLocation, which fills the request
 * and posts message 0. The handler answers that message by calling sendRequest, which serializes
 * the shared request object and sends it through an ApiRequest. The observer callback parses the
 * reply. On an empty reply or service code 15 it updates the session_id retry counter and posts
 * message 0 again; otherwise it delivers a Location. errorCode, errorMessage and lastResponse
 * describe the latest attempt.
 */
package com.velvetec.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;

import com.velvetec.client.VelveTecClient;
import com.velvetec.util.SessionIdHolder;
import com.velvetec.util.DeviceInfo;
import com.velvetec.util.VelveTecLog;
import com.velvetec.network.MacAddressProvider;
import com.velvetec.e.net.ApiRequest;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiGsmLocator {
    /**
     * Kind of data that is used for the location request
     */
    public enum LocationType {
        /**
         * No Wi-Fi or GSM data available
         */
        UNKNOWN,
        /**
         * Wi-Fi data only
         */
        WIFI_LOCATION,
        /**
         * GSM data only
         */
        GSM_LOCATION,
        /**
         * Wi-Fi & GSM data
         */
        WIFI_GSM_LOCATION
    }

    /**
     * Being weak, this reference does not keep the client alive; once the client is collected, the
     * end-of-request simulation entry is skipped and the location is still delivered.
     */
    private WeakReference<VelveTecClient> clientRef;
    private String serviceUrl = "";  // External location server URL
    /**
     * Built once by requestLocation and reused for every resend; only its session_id entry is
     * replaced between attempts.
     */
    private JSONObject request = null;
    private String lastResponse = null;
    /**
     * Derived at the end of requestLocation from which of the two data sets were found.
     */
    private LocationType locationType = LocationType.UNKNOWN;
    private LocationListener listener = null;
    private String errorMessage = "";
    /**
     * -1 while a request is pending, 0 after a reply with a location, otherwise the code reported
     * by the service in its error object.
     */
    private int errorCode = 0;
    /**
     * Compared against retryCount; with the default 0, no retry ever happens until configure sets
     * a positive value.
     */
    private int maxAttempts = 0;
    private int retryCount = 0;
    /**
     * Milliseconds, taken from the service's retry_time in seconds, so "5" becomes 5000.
     */
    private int retryDelay = 0;
    /**
     * Passed to ApiRequest on each attempt and overwritten by every requestLocation call.
     */
    private int timeoutMillis = 60000;

    /**
     * Creates a new instance of this class
     *
     * @param clientRef {@link VelveTecClient}
     * @see VelveTecClient
     */
    public WifiGsmLocator(WeakReference<VelveTecClient> clientRef) {
        this.clientRef = clientRef;
    }

    /**
     * Sets up the location service url and maximum number of attempts to get location data
     *
     * @param serviceUrl  Service url
     * @param maxAttempts Max attempts
     */
    public void configure(String serviceUrl, int maxAttempts) {
        this.serviceUrl = serviceUrl;
        // With maxAttempts 3, an empty reply is resent while retryCount is 0, 1 and 2, which gives
        // four sends in total; code 15 replies allow only three sends because that path raises the
        // counter before checking it.
        this.maxAttempts = maxAttempts;
    }

    /**
     * Clears an internal reference to a location listener.
     */
    public void releaseListener() {
        // Once this runs, a reply that is still pending is stored in lastResponse but then logged
        // and dropped instead of delivered.
        listener = null;
    }

    /**
     * Gets an error code
     *
     * @return Error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Dispatches sending of the request to the geolocation service
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what 0 is handled. requestLocation and both retry paths post it, so every send
            // runs on the Looper that the Handler(Callback) constructor took from the thread that
            // created this locator.
            switch (msg.what) {
                case 0:
                    sendRequest();
                    break;
            }
            // Returning false lets Handler also call its own handleMessage, which does nothing
            // unless overridden.
            return false;
        }
    });

    /**
     * Sends an asynchronous request to the geolocation service.
     *
     * @param accessPoints  The list of wifi access points.
     * @param networkInfo   Mobile network information
     * @param locListener   Location Listener. Listener receives the location obtained from the location service
     * @param timeoutMillis timeout in milliseconds
     * @return true if the request was successfully initiated. If it was initiated, locations will be provided to the listener otherwise not
     */
    public boolean requestLocation(List<WifiAccessPoint> accessPoints, HomeNetwork networkInfo, LocationListener locListener, int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        // Stays -1 until a reply arrives, and also when retries run out or the reply cannot be
        // parsed.
        errorCode = -1;  // not ready
        errorMessage = "WifiGsmLocation service - unexpected error.";
        retryCount = 0;
        request = null;

        // With a null listener the method returns before building anything, so request remains
        // null and getRequestBody cannot serialize it.
        if (null == locListener) {
            return false;
        }
        listener = locListener;
        locationType = LocationType.UNKNOWN;
        boolean bWifi = false;
        boolean bGsm = false;

        // ---------------------------------------------------------------
        // create request
        request = new JSONObject();
        try {
            // Build Network info first
            if (null != networkInfo) {
                request.put("mac_address", MacAddressProvider.getMacAddress());
                JSONObject objectSessionId = new JSONObject();
                // retryCount is 0 here because it was reset above; a resend replaces this object
                // with one that holds the new count.
                objectSessionId.put("retry", retryCount);
                objectSessionId.put("id", SessionIdHolder.getSessionId());
                request.put("session_id", objectSessionId);

                request.put("homeMobileCountryCode", networkInfo.getMcc());
                request.put("homeMobileNetworkCode", networkInfo.getMnc());
                request.put("radioType", networkInfo.getRadioType());
                request.put("carrier", networkInfo.getCarrier());

                // Add cell records
                if (networkInfo.getCells().size() > 0) {
                    // GSM counts as available as soon as the cell list is non-empty, even if the
                    // filter below drops every record, in which case cellTowers is sent as an
                    // empty array.
                    bGsm = true;
                    JSONArray cellTowers = new JSONArray();
                    for (CellRecord cr : networkInfo.getCells()) {
                        // Records with a cell id or location area code of zero or less are
                        // skipped; for example, cid 0 or lac -1 drops the whole record, while the
                        // has checks below only decide which optional fields are written.
                        if ((cr.getCid() > 0) && (cr.getLac() > 0)) {
                            JSONObject cellTower = new JSONObject();
                            if (cr.hasCid())
                                cellTower.put("cellId", cr.getCid());
                            if (cr.hasLac())
                                cellTower.put("locationAreaCode", cr.getLac());
                            if (cr.hasMcc())
                                cellTower.put("mobileCountryCode", cr.getMcc());
                            if (cr.hasMnc())
                                cellTower.put("mobileNetworkCode", cr.getMnc());
                            if (cr.hasPsc())
                                cellTower.put("age", cr.getPsc());
                            if (cr.hasSignalDbm())
                                cellTower.put("signalStrength", cr.getSignalDbm());
                            if (cr.hasTa())
                                cellTower.put("timingAdvance", cr.getTa());

                            cellTowers.put(cellTower);
                        }
                    }
                    if (bGsm)
                        request.put("cellTowers", cellTowers);
                }
            }

            if (null != accessPoints) {
                // Add Wi-Fi access points if present
                JSONArray wifiAccessPoints = new JSONArray();
                // Any non-empty list marks Wi-Fi as available, even when no entry has a BSSID and
                // the array stays empty.
                bWifi = accessPoints.size() > 0; // Wi-Fi location available
                for (WifiAccessPoint ap : accessPoints) {
                    JSONObject accessPoint = new JSONObject();
                    // Access points without a BSSID are left out entirely, including their other
                    // fields.
                    if (ap.hasBssid()) {
                        accessPoint.put("macAddress", ap.getBssid());
                        if (ap.hasSignalStrength())
                            accessPoint.put("signalStrength", ap.getSignalStrength());
                        if (ap.hasAge())
                            accessPoint.put("age", ap.getAge());
                        if (ap.hasChannel())
                            accessPoint.put("channel", ap.getChannel());
                        if (ap.hasSignalToNoiseRatio())
                            accessPoint.put("signalToNoiseRatio", ap.getSignalToNoiseRatio());
                        wifiAccessPoints.put(accessPoint);
                    }
                }
                // Written even when empty, as long as a list was passed.
                request.put("wifiAccessPoints", wifiAccessPoints);
            }
        } catch (JSONException e) {
            // At this point the listener is already stored and errorCode is -1, but nothing is
            // posted, so the listener is never called for this request.
            VelveTecLog.error("An error occurred while creating a request to the Geolocation Service. Details: {0}.", e.getMessage());
            return false;
        }
        // Setup location type
        if (bWifi && bGsm)
            locationType = LocationType.WIFI_GSM_LOCATION;
        else if (bGsm)
            locationType = LocationType.GSM_LOCATION;
        else if (bWifi)
            locationType = LocationType.WIFI_LOCATION;

        // The network call happens later on the handler's thread, so a true result only means the
        // request was queued.
        handler.sendEmptyMessage(0);

        return true;
    }

    /**
     * Sends a request to the geolocation service that is formatted in JSON
     */
    private void sendRequest() {

        // The request body is serialized when the send starts, so a session_id change made in this
        // callback before a repost applies to that resend.
        ApiRequest task = createTask(new Observer() {
            @SuppressWarnings("unchecked")
            @Override
            public void update(Observable observable, Object data) {

                // Recorded before the listener check, so getLastResponse also reflects replies
                // that are then dropped.
                lastResponse = (null != data) ? (String) data : null;

                if (listener == null) {
                    VelveTecLog.warn("The listener for receiving of a location from the Geolocation Service is null.");
                    return;
                }

                // A null reply is resent at once while attempts remain, and each resend carries
                // its attempt number in session_id.retry.
                if ((null == data) && (maxAttempts > retryCount)) {
                    retryCount++;
                    JSONObject objectSessionId = new JSONObject();
                    try {
                        objectSessionId.put("retry", retryCount);
                        objectSessionId.put("id", SessionIdHolder.getSessionId());
                        // This replaces session_id in the same object that sendRequest serializes,
                        // so the next send picks it up.
                        request.put("session_id", objectSessionId);
                    } catch (JSONException e) {
                        VelveTecLog.error("An error occurred while updating a request to the Geolocation Service. Details: {0}.", e.getMessage());
                    }

                    handler.sendEmptyMessage(0);
                    return;
                }

                // No coordinates are set on this Location unless a location reply is parsed. An
                // empty one is delivered when retries run out (errorCode -1), when the service
                // returns an error (its code), or when the JSON is invalid (errorCode stays -1);
                // callers can tell these cases apart with getErrorCode.
                Location loc = new Location("ExternalLocationProvider");
                if (null != data) {
                    try {
                        JSONObject jObject = new JSONObject((String) data);
                        if (jObject.has("error")) {
                            JSONObject errorObject = (JSONObject) jObject.get("error");
                            errorCode = errorObject.getInt("code");
                            errorMessage = errorObject.getString("message");
                            // the service is still processing the request
                            if (15 == errorCode) {
                                // retry_time is read as a string of seconds and converted to
                                // milliseconds; a reply with "3" schedules the resend 3000 ms
                                // later.
                                retryDelay = Integer.parseInt(errorObject.getString("retry_time")) * 1000;
                                VelveTecLog.warn("The GeoLocation Service is still processing a request. Details: retry_time=[{0}]", retryDelay);
                                // The counter is raised before the limit check here, unlike the
                                // empty-reply path. A zero retry_time or a reached limit falls
                                // through and delivers an empty Location with errorCode 15.
                                retryCount++;
                                if ((retryDelay > 0) && (maxAttempts > retryCount)) {
                                    JSONObject objectSessionId = new JSONObject();
                                    objectSessionId.put("retry", retryCount);
                                    objectSessionId.put("id", SessionIdHolder.getSessionId());
                                    request.put("session_id", objectSessionId);

                                    handler.sendEmptyMessageDelayed(0, retryDelay);
                                    VelveTecLog.info("Try to repost a request for geolocating. Current attempts_number=[{0}]", retryCount);

                                    return;
                                }
                            }
                        } else if (jObject.has("location")) {
                            JSONObject location = (JSONObject) jObject.get("location");
                            // accuracy is read from the top-level object, while lat and lng come
                            // from the nested location object.
                            loc.setAccuracy((float) jObject.getDouble("accuracy"));
                            loc.setLatitude(location.getDouble("lat"));
                            loc.setLongitude(location.getDouble("lng"));
                            errorCode = 0;
                            errorMessage = "";
                        } else
                            errorMessage = "Invalid json format";
                    } catch (JSONException e) {
                        errorMessage = "Invalid json format. Details: " + e.getMessage();
                        VelveTecLog.error("An error occurred while parsing a response from the Geolocation Service. Details: {0}.", e.getMessage());
                    }
                }

                // The end marker is recorded just before delivery, and only while the client still
                // exists.
                VelveTecClient client = clientRef.get();
                if (null != client)
                    DeviceInfo.putEntryNow(client.getSimulationEvents(), "wifigsm.end");
                // Reached only when no resend was scheduled, so the listener receives at most one
                // Location per chain of attempts.
                listener.onLocationChanged(loc);
            }
        });

        // execute request in a separate thread
        task.postXmlNoCallback(serviceUrl, timeoutMillis, request.toString());
    }


    /**
     * Returns the request as currently built, including the latest session_id; requestLocation
     * must have built a request first.
     */
    public String getRequestBody() {
        return request.toString();
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Returns a task that sends the request and notifies the observer
     *
     * @param observer listener
     * @param <T>      type of the returned task
     * @return task which returns T
     */
    protected <T extends ApiRequest> T createTask(Observer observer) {
        // Protected so a subclass can supply a different ApiRequest; the unchecked cast returns
        // whatever subtype the caller expects.
        return (T) new ApiRequest(observer);
    }
}
