/*
 * Fetches a text response from a configured service URL on a background AsyncTask and posts the
 * result to a caller's Handler, retrying failed fetches. setServiceUrl and setRetryCount must be
 * called before start. start builds the URL, records the timeout and a weak reference to the
 * handler, and launches the first FetchTask. Each task reads the whole body on a worker thread and
 * records the outcome in the shared lastError field. Back on the main thread, it either starts
 * another task while retries remain or sends one Message carrying the body or an error code.
 */
package com.velvetec.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.velvetec.client.Error;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class TrueIpRequester {
    /**
     * Weak so a pending fetch does not keep the handler alive; if the handler has been collected
     * when the result arrives, the message is dropped and logged.
     */
    private WeakReference<Handler> handlerRef;
    /**
     * Written on the worker thread in fetchResponse and read on the main thread in deliverResult;
     * it decides both the reported error code and whether to retry.
     */
    private Error lastError = Error.NONE;
    private URL url;
    private String serviceUrl;
    /**
     * Used as both the connect and the read timeout; start overwrites it.
     */
    private int timeoutMs = 60000;
    /**
     * Example: setRetryCount(3) drops to 2 in start, and failures then allow two more fetches, so
     * at most three fetches run before the handler hears of a failure. With 0, only one fetch
     * runs.
     */
    private int retriesLeft = 0;

    public TrueIpRequester() {
    }

    /**
     * If the service URL is null or malformed, url keeps its previous value, which is null on the
     * first call. The task then logs and returns null without making a request.
     */
    public void start(Handler handler, int timeoutMs) {
        this.timeoutMs = timeoutMs;
        this.handlerRef = new WeakReference(handler);
        try {
            if (this.serviceUrl == null) {
                VelveTecLog.logMessage("The URL for the TrueIp Service is null.");
            } else {
                this.url = new URL(this.serviceUrl);
            }
        } catch (MalformedURLException ex) {
            VelveTecLog.logFormat("The request to the TrueIp Service has an exception. Details: {0}", ex.getMessage());
        }

        // Counts the first fetch against the retry budget before it starts.
        --this.retriesLeft;
        (new TrueIpRequester.FetchTask()).execute();
    }

    public void setServiceUrl(String url) {
        this.serviceUrl = url;
    }

    public void setRetryCount(int retryCount) {
        this.retriesLeft = retryCount;
    }

    /**
     * doInBackground runs fetchResponse on a worker thread, and onPostExecute hands its result to
     * deliverResult on the main thread.
     */
    private class FetchTask extends AsyncTask<Void, Void, String> {
        private FetchTask() {
        }

        @Override
        @SuppressLint("NewApi")
        protected String doInBackground(Void... params) {
            return this.fetchResponse(params);
        }

        @Override
        protected void onPostExecute(String response) {
            this.deliverResult(response);
        }

        @SuppressLint("NewApi")
        protected String fetchResponse(Void... params) {
            // This branch makes no request and does not update lastError, so lastError keeps its
            // previous value.
            if (TrueIpRequester.this.url != null && !TrueIpRequester.this.url.toString().isEmpty()) {
                StringBuilder result = new StringBuilder();
                BufferedReader bufReader = null;

                try {
                    URLConnection connection = TrueIpRequester.this.url.openConnection();
                    connection.setConnectTimeout(TrueIpRequester.this.timeoutMs);
                    connection.setReadTimeout(TrueIpRequester.this.timeoutMs);
                    InputStreamReader in = new InputStreamReader(connection.getInputStream());
                    bufReader = new BufferedReader(in);

                    String line;
                    // Lines are appended without separators, so a multi-line body arrives joined
                    // into one string.
                    while ((line = bufReader.readLine()) != null) {
                        result.append(line);
                    }

                    TrueIpRequester.this.lastError = Error.NONE;
                    return result.toString();
                } catch (IOException ex) {
                    // Covers network errors and timeouts raised while connecting or reading.
                    TrueIpRequester.this.lastError = Error.SERVER_COMMUNICATION;
                    VelveTecLog.logFormat("An exception occurred while getting a response from the TrueIp Service. Details: {0}", ex.getMessage());
                    return null;
                } catch (Exception ex) {
                    // Falls through to the null return below once the reader is closed.
                    TrueIpRequester.this.lastError = Error.UNEXPECTED;
                    VelveTecLog.logFormat("An exception occurred while getting a response from the TrueIp Service. Details: {0}", ex.getMessage());
                } finally {
                    if (bufReader != null) {
                        try {
                            bufReader.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                return null;
            } else {
                VelveTecLog.logMessage("The URL for the TrueIp Service is an empty string.");
                return null;
            }
        }

        /**
         * A non-empty body goes in obj with arg1 set to Error.NONE's code; otherwise arg1 carries
         * lastError's code. An empty body with no recorded error is sent with a success code and
         * no obj.
         */
        protected void deliverResult(String response) {
            super.onPostExecute(response);
            Message msg = Message.obtain();
            msg.what = 110;
            if (response != null && response.length() > 0) {
                msg.obj = response;
                msg.arg1 = Error.NONE.getCode();
            } else {
                msg.arg1 = TrueIpRequester.this.lastError.getCode();
            }

            // A retry starts a new task and sends nothing, so each start call delivers at most one
            // message, from the final attempt.
            if (TrueIpRequester.this.lastError.getCode() != Error.NONE.getCode() && TrueIpRequester.this.retriesLeft > 0) {
                --TrueIpRequester.this.retriesLeft;
                (new TrueIpRequester.FetchTask()).execute();
            } else {
                Handler handler = TrueIpRequester.this.handlerRef.get();
                if (handler != null) {
                    handler.sendMessage(msg);
                } else {
                    VelveTecLog.logFormat("The handler for listening a response from the TrueIp is null.");
                }
            }

        }
    }
}
