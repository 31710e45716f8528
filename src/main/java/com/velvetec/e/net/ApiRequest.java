package com.velvetec.e.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvetec.network.MacAddressProvider;
import com.velvetec.util.VelveTecLog;
import com.velvetec.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Provides an API around the ObservableHttpRequest to make it easier to use
 */
public class ApiRequest extends ObservableHttpRequest {

    /**
     * When null, the connectivity check in send and sendOrOffline is skipped.
     */
    private Context context = null;

    public ApiRequest(Context context, Observer observer) {
        super(observer);
        this.context = context;
    }

    public ApiRequest(Observer observer) {
        super(observer);
    }

    /**
     * Reads the response of an HttpURLConnection, through the handler if one is given
     *
     * @param connection HttpURLConnection
     * @return The handler's result, the read stream, or null
     */
    @Override
    public Object handleResponse(HttpURLConnection connection, ResponseHandler handler) {
        // HttpURLConnection.getInputStream throws for error statuses, so those come back as
        // NETWORK_CONNECTION carrying the exception message. A null connection from openConnection
        // also ends in that catch.
        com.velvetec.client.Error error = com.velvetec.client.Error.NONE;
        InputStream in = null;
        String errorBody = null;

        try {
            in = connection.getInputStream();
            // On a failure code the stream stays open and is still passed to the handler along
            // with the error.
            if (this.isFailureCode(connection.getResponseCode()) || in == null) {
                error = com.velvetec.client.Error.SERVER_COMMUNICATION;
            }
        } catch (Exception e) {
            VelveTecLog.log(e.getMessage());

            error = com.velvetec.client.Error.NETWORK_CONNECTION;
            errorBody = e.getMessage();
        }

        Object response = null;

        try {
            // The handler is called even when the stream is null. Without a handler the error is
            // dropped and the result is the read stream or null.
            if (handler != null) {
                response = handler.handle(in, error, errorBody);
            } else {
                if (in != null) {
                    response = StreamUtils.read(in);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Overrides the super method so that it can check for a network connection first.
     * If there is none, the observers get the offline error and no request is made
     *
     * @param uri Destination
     * @param headers Headers
     * @param query Query
     * @param method Request method
     * @param options Options
     * @param handler Response handler
     */
    @Override
    public void send(String uri, Map<String, String> headers, String query, String method, RequestOptions options, ResponseHandler handler) {
        // Only send is checked. sendWithParams is not overridden, so it connects without this
        // check.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null) {
                // Notify the observers directly
                setChanged();
                notifyObservers(this.offlineErrorJson());
                deleteObservers();
                return;
            }
        }
        super.send(uri, headers, query, method, options, handler);
    }

    /**
     * Produces {"code":N}, where N is NETWORK_CONNECTION.getCode(), or null if building the JSON
     * fails.
     */
    private String offlineErrorJson() {
        String json = null;
        try {
            JSONStringer jsonStringer = new JSONStringer();

            jsonStringer.object().key("code").value(com.velvetec.client.Error.NETWORK_CONNECTION.getCode()).endObject();

            json = new JSONObject(jsonStringer.toString()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Like the send method but runs on the calling thread and returns the response
     * instead of notifying the observers
     */
    public Object sendOrOffline(String uri, Map<String, String> headers, String query, String method, RequestOptions options, ResponseHandler handler) {
        // Must be called off the main thread, since the connection is opened and read right here.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null) {
                // No network: return the offline error instead of connecting
                return this.offlineErrorJson();
            }
        }
        return handleResponse(this.openConnection(uri, headers, query, method, options), handler);
    }

    /**
     * Posts a log report as JSON to the given server, on the calling thread
     *
     * @param geoServer        The service URI, domain and path included
     * @param uuid             Sent as "UUID"
     * @param username         Sent as "username"
     * @param accountKey       Sent as "akey"
     * @param sdkVersion       Sent as "solution"
     * @param osVersion        Sent as "created_date"
     * @param configurationHost Sent as "configuration_host", "NA" if null
     * @param engineHost       Sent as "engine_host", "NA" if null
     * @param errorCode        Sent as "error_code"
     * @param log              The log lines
     * @return The response
     */
    public Object postLogReport(String geoServer, String uuid, String username, String accountKey, String sdkVersion, String osVersion, String configurationHost, String engineHost, String errorCode, String[] log) {
        // log must not be null: the loop would throw a NullPointerException, which is not caught.
        // A JSONException leaves a partial body that is still sent.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");

        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();

            jsonStringer.key("UUID").value(uuid);
            jsonStringer.key("created_date").value(osVersion);
            jsonStringer.key("error_code").value(errorCode);
            jsonStringer.key("username").value(username);
            jsonStringer.key("akey").value(accountKey);
            jsonStringer.key("solution").value(sdkVersion);
            jsonStringer.key("device_id").value(MacAddressProvider.getMacAddress());
            jsonStringer.key("engine_host").value(engineHost == null ? "NA" : engineHost);
            jsonStringer.key("configuration_host").value(configurationHost == null ? "NA" : configurationHost);

            jsonStringer.key("log").array();
            for (String logLine : log) {
                jsonStringer.value(logLine);
            }
            jsonStringer.endArray();
            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 30 * 1000 = 30000 ms, a 30 s limit on both connecting and reading.
        RequestOptions reqOptions = new RequestOptions().setConnectTimeout(30 * 1000).setSocketTimeout(30 * 1000);
        // With no handler, the result is the read response stream, null, or the offline JSON.
        return sendOrOffline(geoServer, headers, jsonStringer.toString(), "POST", reqOptions, null);
    }

    /**
     * @param handler    A callback or observer
     * @param uri        The service URI
     * @param timeout    The socket connect and read timeout
     * @param body       The request body
     */
    public void postXml(ResponseHandler handler, String uri, int timeout, String body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/xml;charset=UTF-8");

        // A negative timeout is ignored by the setters, so the connection defaults apply.
        RequestOptions reqOptions = new RequestOptions().setConnectTimeout(timeout).setSocketTimeout(timeout);
        send(uri, headers, body, "POST", reqOptions, handler);
    }

    /**
     * @param uri        The service URI
     * @param timeout    The socket connect and read timeout
     * @param body       The request body
     */
    public void postXmlNoCallback(String uri, int timeout, String body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/xml;charset=UTF-8");

        RequestOptions reqOptions = new RequestOptions().setConnectTimeout(timeout).setSocketTimeout(timeout);
        send(uri, headers, body, "POST", reqOptions, null);
    }

    public void getWithDeviceModel(String url, String deviceModel, int timeout) {
        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = new HashMap<>();

        params.put("device_model", deviceModel);

        RequestOptions reqOptions = new RequestOptions().setConnectTimeout(timeout).setSocketTimeout(timeout);
        sendWithParams(url, headers, params, "GET", reqOptions, null);
    }

    /**
     * Builds the same request as getWithDeviceModel.
     */
    public void getDeviceModel(String url, String deviceModel, int timeout) {
        Map<String, String> params = new HashMap<>();
        Map<String, String> headers = new HashMap<>();

        params.put("device_model", deviceModel);

        RequestOptions reqOptions = new RequestOptions().setConnectTimeout(timeout).setSocketTimeout(timeout);
        sendWithParams(url, headers, params, "GET", reqOptions, null);
    }
}
