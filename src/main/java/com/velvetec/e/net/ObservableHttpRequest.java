package com.velvetec.e.net;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Opens HTTP and HTTPS connections and sends requests on an AsyncTask,
 * then notifies the observers with the result.
 */
public abstract class ObservableHttpRequest extends Observable {

    /**
     * Subclasses carry their own certificate. Set through RequestOptions.setSocketFactory, the
     * factory is used as is and wins over RequestOptions.certificate.
     */
    public static abstract class PinnedSocketFactory extends SSLSocketFactory {
        protected Certificate certificate = null;
    }

    /**
     * A wrapper for various optional configuration options that can be included with the request
     */
    public static class RequestOptions {
        /**
         * -1 marks a timeout as unset, so the connection keeps its default; the setters ignore
         * negatives, so this value can only come from here.
         */
        private int socketTimeout = -1;
        private int connectTimeout = -1;
        private boolean useCache = false;
        /**
         * Passed to setChunkedStreamingMode whenever options are given. 0 lets HttpURLConnection
         * pick its default chunk length, so any options object turns on chunked streaming.
         */
        private int chunkedMode = 0;
        private Certificate certificate = null;
        private PinnedSocketFactory socketFactory = null;

        @Override
        public String toString() {
            return String.format("{" +
                            "SocketTimeout=%d, ConnectionTimeout=%d, IsUseCache=%s, Certificate=%s" +
                            ", SSLSocketFactory=%s" +
                            "}",
                    this.socketTimeout,
                    this.connectTimeout,
                    String.valueOf(this.useCache),
                    this.certificate + "",
                    this.socketFactory + ""
            );
        }

        /**
         * @param timeout The timeout in milliseconds
         * @return this
         */
        public RequestOptions setSocketTimeout(int timeout) {
            // Negative values are ignored and leave the previous value. 0 is accepted and means no
            // timeout in HttpURLConnection.
            if (timeout > -1)
                this.socketTimeout = timeout;
            return this;
        }

        /**
         * @param timeout The timeout in milliseconds
         * @return this
         */
        public RequestOptions setConnectTimeout(int timeout) {
            if (timeout > -1)
                this.connectTimeout = timeout;
            return this;
        }

        /**
         * @param useCache Whether or not to use a cache
         * @return this
         */
        public RequestOptions setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        /**
         * @param mode The chunked mode
         * @return this
         */
        public RequestOptions setChunkedMode(int mode) {
            // Zero and negative modes are ignored, so the library default chunk length stays.
            if (mode > 0)
                this.chunkedMode = mode;
            return this;
        }

        /**
         * @param factory A PinnedSocketFactory
         * @return this
         */
        public RequestOptions setSocketFactory(PinnedSocketFactory factory) {
            this.socketFactory = factory;
            return this;
        }

    }

    /**
     * Constants
     */
    public static final String TAG = ObservableHttpRequest.class.getSimpleName();

    /**
     * No observer is added, so one must be added before send, or the result goes to no one.
     */
    public ObservableHttpRequest() {
    }

    /**
     * Optionally add an observer when constructing
     *
     * @param observer An observer
     */
    public ObservableHttpRequest(Observer observer) {
        // A null observer is skipped; Observable.addObserver would throw on null.
        if (observer != null)
            this.addObserver(observer);
    }

    /**
     * @param uri     The service URI
     * @param headers Map of the HTTP headers
     * @param query   The request body
     * @param method  Request method e.g. GET, POST etc.
     * @param options RequestOptions for configuring the requests. See method section above
     * @param handler Optional ResponseHandler used for handling the response
     */
    public void send(String uri, Map<String, String> headers, String query, String method, RequestOptions options, ResponseHandler handler) {
        // A String query becomes the request body. The argument order must match the indices
        // unpacked in RequestTask.doInBackground.
        new RequestTask().execute(uri, headers, query, method, options, handler);
    }

    /**
     * @param uri The service URI
     * @param headers Map of the HTTP headers
     * @param queryParams Map of name-value pairs
     * @param method Request method e.g. GET, POST etc.
     * @param options RequestOptions for configuring the requests. See method section above
     * @param handler Optional ResponseHandler used for handling the response
     */
    public void sendWithParams(String uri, Map<String, String> headers, Map<String, String> queryParams, String method, RequestOptions options, ResponseHandler handler) {
        // A Map is appended to the URL as a query string, not written as a body.
        new RequestTask().execute(uri, headers, queryParams, method, options, handler);
    }

    /**
     * Opens the connection and writes the request body to it
     *
     * @param uri        The service URI
     * @param headers    Map of the HTTP headers
     * @param urlQuery   Map of query name-value pairs, or a string sent as the request body
     * @param method     Request method e.g. GET, POST etc.
     * @param reqOptions RequestOptions for configuring the requests. See method section above
     * @return An HttpURLConnection which must be disconnected by the calling method manually
     */
    protected HttpURLConnection openConnection(String uri, Map<String, String> headers, Object urlQuery, String method, RequestOptions reqOptions) {
        HttpURLConnection urlConnection = null;
        try {
            String jsonRequest = null;
            Uri parsedUri = Uri.parse(uri);
            URL url = null;

            // Any other type, null included, sends neither a body nor query parameters.
            if (urlQuery instanceof String) {
                jsonRequest = (String) urlQuery;
            } else if (urlQuery instanceof Map) {
                Map queryParams = (Map) urlQuery;
                if (!queryParams.isEmpty()) {
                    Uri.Builder builder = new Uri.Builder();
                    for (Map.Entry<String, String> ent : ((Map<String, String>) queryParams).entrySet()) {
                        builder.appendQueryParameter(ent.getKey(), ent.getValue());
                    }
                    // Append the encoded parameters to the URI
                    uri = uri + (parsedUri.getQuery() == null ? "?" : "&") + builder.build().getEncodedQuery();
                }
            }

            url = new URL(uri);

            // The scheme match is case-sensitive. For any other scheme urlConnection stays null
            // and the next call throws into the catch below, so null is returned. A URI without a
            // scheme ends the same way.
            if (parsedUri.getScheme().equals("http")) {
                urlConnection = (HttpURLConnection) url.openConnection();
            } else if (parsedUri.getScheme().equals("https")) {
                HttpsURLConnection httpsUrlConnection = null;

                httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                // Strict host name checks apply whichever socket factory is chosen below.
                httpsUrlConnection.setHostnameVerifier(new StrictHostnameVerifier());
                // Order of precedence: no options gives the default factory, then the pinned
                // factory, then a trust store built from the single certificate, then the default.
                if (reqOptions == null) {
                    httpsUrlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                } else if (reqOptions.socketFactory != null) {
                    httpsUrlConnection.setSSLSocketFactory(reqOptions.socketFactory);
                } else if (reqOptions.certificate != null) {
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // An empty keystore has to be loaded before setCertificateEntry, or the entry
                    // is rejected as uninitialized.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("gc_alias", reqOptions.certificate);
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    // The trust store holds only this certificate, so only server chains that
                    // verify against it are accepted.
                    tmf.init(keyStore);
                    SSLContext sslCtx = SSLContext.getInstance("TLS");
                    sslCtx.init(null, tmf.getTrustManagers(), null);
                    httpsUrlConnection.setSSLSocketFactory((SSLSocketFactory) sslCtx.getSocketFactory());
                } else {
                    httpsUrlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                }
                urlConnection = httpsUrlConnection;
            }
            // Without options, caching is off, chunked mode is not set and the default timeouts
            // apply.
            if (reqOptions == null) {
                urlConnection.setUseCaches(false);
            } else {
                urlConnection.setUseCaches(reqOptions.useCache);
                // Must come before the body is written, because setting it on a connected
                // connection throws.
                urlConnection.setChunkedStreamingMode(reqOptions.chunkedMode);

                if (reqOptions.socketTimeout != -1)
                    urlConnection.setReadTimeout(reqOptions.socketTimeout);

                if (reqOptions.connectTimeout != -1)
                    urlConnection.setConnectTimeout(reqOptions.connectTimeout);
            }

            // All settings must be made before getOutputStream, which connects.
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("connection", "close");

            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

            // Set after the defaults, so caller headers with the same name replace "connection"
            // and "Accept-Charset".
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (jsonRequest != null) {
                // Enable output so the request body can be written
                urlConnection.setDoOutput(true);
                OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                BufferedWriter writer = new BufferedWriter(osw);
                try {
                    writer.write(jsonRequest);
                    // Flush the writer buffer and close the output stream
                    writer.flush();
                } finally {
                    writer.close();
                }
            }
        } catch (Exception ex) {
            // Every failure is swallowed. The caller may get null, or a connection whose body was
            // never written, and handleResponse has to cope with both.
            ex.printStackTrace();
        }

        return urlConnection;
    }

    /**
     * @param response An HttpURLConnection
     * @return The response
     */
    public abstract Object handleResponse(HttpURLConnection response, ResponseHandler handler);

    /**
     * Only 200 and 201 count as success. 204 and the other 2xx codes are treated as failures.
     */
    protected boolean isFailureCode(int code) {
        return (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED);
    }

    /**
     * The task for executing the request
     */
    private class RequestTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            // These indices follow the argument order of send and sendWithParams.
            String uri = (String) params[0];
            Map<String, String> headers = (Map<String, String>) params[1];
            Object urlQuery = params[2];
            String method = (String) params[3];
            RequestOptions reqOptions = (RequestOptions) params[4];
            ResponseHandler handler = (ResponseHandler) params[5];
            return handleResponse(openConnection(uri, headers, urlQuery, method, reqOptions), handler);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Without setChanged, notifyObservers does nothing. This runs on the main thread.
            setChanged();
            notifyObservers(o);
            // Observers hear one result only. A later request on the same instance reaches nobody
            // unless observers are added again.
            deleteObservers();
        }
    }
}
