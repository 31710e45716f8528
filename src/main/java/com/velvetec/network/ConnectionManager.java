/*
 * Posts XML requests to a server URL over plain HTTP or TLS, parses the reply into a string map
 * and forwards it to a Handler as message 100. sendRequest builds headers and options and an
 * ObservableHttpRequest. Its handleResponse checks the status, optionally Base64-decodes and
 * decrypts the body with the CryptoEngine, and parses it with LocationXmlWriter. Its observer then
 * records transaction parameters and posts either the map or lastErrorCode in arg1. With TLS,
 * TlsSocketFactory accepts a server only if a chain certificate equals, or is signed by, one of
 * the certificates in the static trusted list, which every instance shares.
 */
package com.velvetec.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.velvetec.util.ContextHolder;
import com.velvetec.util.CryptoEngine;
import com.velvetec.util.DeviceInfo;
import com.velvetec.util.LocationXmlWriter;
import com.velvetec.util.VelveTecLog;
import com.velvetec.e.net.ObservableHttpRequest;
import com.velvetec.e.net.ResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ConnectionManager {
    /**
     * Weak, so the handler can be collected; any response that arrives after that is logged as an
     * error and dropped.
     */
    private WeakReference<Handler> handlerRef;
    private String serverUrl = "http://engine2.example/engine/engine.php";
    /**
     * Receives applyTransactionParams for every response, including a null one from a failed
     * request.
     */
    private final DeviceInfo responseCache = new DeviceInfo();
    private final LocationXmlWriter responseParser = new LocationXmlWriter();

    /**
     * Set to 2 on each failure path and never reset in this class, so once a failure has occurred,
     * a later null response also reports 2.
     */
    private int lastErrorCode = 0;
    /**
     * Status of the most recent response, written from the request callback.
     */
    private int responseCode = 0;
    private int timeoutMillis = 60000;
    private boolean useTls;

    /**
     * a list of trusted certificates
     */
    private static List<X509Certificate> trustedCertificates = null;

    /**
     * cipher for decryption of http body
     */
    private CryptoEngine cipher = null;

    /**
     * timer for scheduling request
     */
    private Timer timer = null;

    /**
     * Creates a new instance of this class
     *
     * @param handler internal handler
     * @param cipher  crypto engine
     */
    public ConnectionManager(Handler handler, CryptoEngine cipher) {
        // A null cipher means response bodies are parsed as plain XML.
        this.cipher = cipher;
        setHandler(handler);
    }

    /**
     * Sets up an internal handler
     *
     * @param handler internal handler that receives notification about server response
     */
    private void setHandler(Handler handler) {
        handlerRef = new WeakReference<Handler>(handler);
    }

    /**
     * Sets up trusted certificates.
     * It is used for checking a server certificate during the HTTPS request.
     *
     * @param certificates Trusted certificates
     */
    public void setTrustedCertificates(List<X509Certificate> certificates) {
        // The field is static, so calling this on one instance replaces the list for all
        // instances. It must be set before a TLS request, because checkServerTrusted iterates over
        // it during the handshake.
        trustedCertificates = certificates;
    }

    /**
     * Sets up the request timeout
     *
     * @param timeoutMillis timeout in milliseconds
     */
    public void setTimeout(int timeoutMillis) {
        // Applies to both the connect timeout and the socket read timeout of requests sent after
        // this call.
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Set the VelveTec server url
     *
     * @param url the server url
     */
    public void setServerUrl(String url) {
        this.serverUrl = url;
    }

    /**
     * Sends an asynchronous request to GeoEngine after a delay.
     *
     * @param request request
     * @param useTls  use TLS connection with the trusted certificates
     * @param delay   delay in milliseconds
     */
    public void sendRequestDelayed(final String request, final boolean useTls, int delay) {
        // Each call replaces this.timer; the local copy lets the task cancel its own Timer after
        // sending, which ends that Timer's background thread.
        final Timer timer = this.timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread once delay milliseconds have passed.
                sendRequest(request, useTls);
                timer.cancel();
            }
        }, delay);
    }

    /**
     * Sends an asynchronous request to GeoEngine.
     *
     * @param request request
     * @param useTls  use TLS connection with the trusted certificates
     */
    public void sendRequest(String request, boolean useTls) {
        this.useTls = useTls;

        Logger.getLogger("VelveTecLibrary").info("ConnectionManager is executing request: " + request);

        // -- create headers
        HashMap<String, String> headers = new HashMap<String, String>();
        // Content headers are added only when there is a body; a null request is still posted,
        // just without them.
        if (null != request) {
            headers.put("Content-Type", "text/xml;charset=UTF-8");
            headers.put("Accept", "text/xml;charset=UTF-8");
        }

        // -- send request
        try {
            ObservableHttpRequest.RequestOptions requestOptions = new ObservableHttpRequest.RequestOptions();
            requestOptions.setUseCache(false);
            requestOptions.setChunkedMode(0);      // chunked mode
            requestOptions.setSocketTimeout(timeoutMillis);
            requestOptions.setConnectTimeout(timeoutMillis);

            if (this.useTls) {
                // The factory constructor can throw; the catch below then sets error 2, and no
                // message reaches the handler for this request.
                requestOptions.setSocketFactory(new TlsSocketFactory());
            }

            ObservableHttpRequest httpTask = new ObservableHttpRequest(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> response = (HashMap<String, String>) data;

                    // Message.obtain reuses a pooled Message instead of allocating a new one.
                    Message msg = Message.obtain();
                    msg.what = 100;

                    // Called before the null check, so it also receives null after a failed
                    // request.
                    responseCache.applyTransactionParams(response);
                    if (null != response) {
                        msg.obj = response;
                        // arg1 0 signals success with the map in obj; on failure obj stays null
                        // and arg1 carries lastErrorCode.
                        msg.arg1 = 0;
                    } else {
                        msg.arg1 = lastErrorCode;
                    }

                    Handler handler = handlerRef.get();
                    if (null != handler) {
                        handler.sendMessage(msg);
                    } else {
                        VelveTecLog.error("The 'update' handler is null");
                    }
                }
            }) {
                @Override
                public Object handleResponse(HttpURLConnection httpUrlConnection, ResponseHandler handler) {
                    HashMap<String, String> rc = null;

                    // received response from remote server
                    if (null != httpUrlConnection) {
                        try {
                            // reply code
                            responseCode = httpUrlConnection.getResponseCode();
                            Logger.getLogger("VelveTecLibrary").info(MessageFormat.format("ConnectionManager received a response code: {0}", responseCode));
                            // Any non-200 status leaves rc null without an early return, so
                            // finally disconnects and null is returned at the end.
                            if (HttpURLConnection.HTTP_OK == responseCode) {
                                // check response
                                InputStream input = httpUrlConnection.getInputStream();

                                if (null != cipher) {
                                    // response is encrypted
                                    String decrypted;
                                    // The encrypted body arrives as Base64 text without line
                                    // wrapping; it is decoded, decrypted, turned into a String and
                                    // back into bytes with the platform default charset, then
                                    // parsed like a plain body.
                                    String body = DeviceInfo.streamToString(input);
                                    try {
                                        byte[] decr = cipher.decrypt(android.util.Base64.decode(body, android.util.Base64.NO_WRAP));
                                        decrypted = new String(decr);
                                    } catch (Exception e) {
                                        // Any decryption failure gives error 2 and a null result;
                                        // finally still disconnects.
                                        lastErrorCode = 2;
                                        VelveTecLog.error("An exception occurred while decrypting response. Details: {0}", e.getMessage());
                                        return null;
                                    }
                                    // parse decrypted response
                                    rc = responseParser.parseServerResponse(new ByteArrayInputStream(decrypted.getBytes()));
                                } else
                                    // response is not encrypted
                                    rc = responseParser.parseServerResponse(input);

                                // error_code must be present and numeric; a missing value makes
                                // parseInt throw, and the outer catch turns that into error 2 and
                                // a null result.
                                int errCode = Integer.parseInt(rc.get("error_code"));
                                // request_type defaults to send_data; only error code 1 with the
                                // message no_client switches it to new_keys.
                                rc.put("request_type", "send_data");
                                if (errCode == 1 && "no_client".equals(rc.get("error_message"))) {
                                    VelveTecLog.warn("The GetKeysRequest is not supported. It is an old flow.");
                                    rc.put("request_type", "new_keys"); // Old flow. No new keys are here
                                }
                            } else {
                                lastErrorCode = 2;
                                VelveTecLog.info("Unexpected HttpStatus code: response_code={0}, response_message={1}", responseCode,
                                        httpUrlConnection.getResponseMessage());
                            }
                        } catch (Exception exc) {
                            lastErrorCode = 2;
                            VelveTecLog.error("An exception occurred while getting response. Details: {0}", exc.getMessage());
                            return null;
                        } finally {
                            try {
                                // Runs on every path through the try, including both early null
                                // returns.
                                httpUrlConnection.disconnect();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // fatal error. Could not send a request to server
                        lastErrorCode = 2;
                        // No connection means rc stays null, so the observer receives null along
                        // with lastErrorCode 2.
                        VelveTecLog.fatal("An exception occurred while creating HttpUrlConnection.");
                    }

                    return rc;
                }
            };

            // serverUrl is read at send time, so setServerUrl affects only requests sent after it
            // is called.
            httpTask.send(this.serverUrl, headers, request, "POST", requestOptions, null);
        } catch (Exception e) {
            lastErrorCode = 2;
            VelveTecLog.error("An exception occurred while sending a request to GeoEngine. Details: {0}", e.getMessage());
        }
    }

    /**
     * Gets a possibility of access to internet from the device
     *
     * @return availability of internet
     */
    public static boolean isNetworkAvailable() {
        boolean bResult = false;

        try {
            ConnectivityManager conManager = (ConnectivityManager) ContextHolder.getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
            // A missing service or the absence of an active network makes this line throw, and the
            // catch turns that into false.
            bResult = conManager.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception exc) {
            bResult = false;
        }

        return bResult;
    }

    /**
     * Custom socket factory
     */
    private class TlsSocketFactory extends ObservableHttpRequest.PinnedSocketFactory {
        /**
         * Each factory instance has its own TLS context, built with the custom trust manager
         * below.
         */
        private final SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // Passing null key managers sends no client certificate, and a null SecureRandom lets
            // the context use its default.
            this.sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                private String message;

                @Override
                @SuppressLint("TrustAllX509TrustManager")
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                /**
                 * Verify the certificate. Verification is successful if the certificate equals or is signed by the
                 * trusted certificate and has not expired.
                 *
                 * @param cert        certificate to check
                 * @param trustedCert trusted certificate
                 * @return resulting boolean result. True if certificate is valid
                 */
                private boolean verifyCertificate(X509Certificate cert, X509Certificate trustedCert) {
                    // message keeps the reason for the latest failed check and becomes the text of
                    // the CertificateException thrown below.
                    message = "";

                    // An identical certificate skips the signature check; any other certificate
                    // must verify against the trusted key. Either way, the validity period is then
                    // checked against the current time.
                    if (!cert.equals(trustedCert)) {
                        try {
                            // certificate differs from the trusted one
                            cert.verify(trustedCert.getPublicKey());
                        } catch (Exception exc) {
                            message = "Certificate not trusted. Invalid public key";
                            VelveTecLog.error("An exception occurred while verifying a SSL-Connection. Details: {0}", exc.getMessage());
                            return false;
                        }
                    }

                    // check if it has expired
                    try {
                        cert.checkValidity();
                    } catch (Exception e) {
                        message = "Certificate not trusted. It has expired";
                        VelveTecLog.error("Certificate not trusted. Details: {0}", e.getMessage());
                        return false;
                    }

                    return true;
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // For each trusted certificate the chain is walked from index 0. The walk
                    // stops with success at the first entry that equals, or is signed by, that
                    // certificate. It moves up only while each entry is signed by the next one.
                    // For example, with a chain of leaf and intermediate and a trusted root that
                    // signed the intermediate, the leaf fails against the root, passes against the
                    // intermediate, and the intermediate then passes against the root.
                    boolean bVerified = false;
                    message = "";

                    // Empty or null inputs raise IllegalArgumentException rather than
                    // CertificateException.
                    if ((chain == null) || (chain.length == 0))
                        throw new IllegalArgumentException("null or zero-length certificate chain");

                    if ((authType == null) || (authType.length() == 0))
                        throw new IllegalArgumentException("null or zero-length authentication type");

                    // check every trusted certificate
                    for (X509Certificate trustedCert : trustedCertificates)
                        // check certificate chain, from the server's own certificate up
                        for (int i = 0; i < chain.length; i++) {
                            // and compare with each certificate in the chain
                            bVerified = verifyCertificate(chain[i], trustedCert);
                            if (bVerified)
                                return;
                            // one further up counts only when it signed this one
                            if (i + 1 < chain.length && !verifyCertificate(chain[i], chain[i + 1]))
                                break;
                        }

                    // With an empty trusted list the loops do nothing, and the exception carries
                    // an empty message.
                    if (!bVerified)
                        throw new CertificateException(message);
                }
            }}, null);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Both methods report no suites, but sockets come from sslContext and prepareSocket
            // does not change their suites, so the context defaults apply.
            return new String[0];
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {

            // Every createSocket overload obtains its socket from the context's factory and passes
            // it through prepareSocket, so all of them share the same protocol setup and trust
            // rules.
            SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
            return prepareSocket(ssl);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
            return prepareSocket(ssl);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
            return prepareSocket(ssl);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
            return prepareSocket(ssl);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
            return prepareSocket(ssl);
        }

        /**
         * Enables only protocols whose names start with TLS, so TLSv1.2 is kept and SSLv3 is
         * dropped. The handshake starts here, so a trust failure surfaces as an IOException from
         * createSocket.
         */
        private SSLSocket prepareSocket(SSLSocket socket) throws IOException {

            socket.setUseClientMode(true);
            List<String> protocols = new ArrayList<String>();
            for (String protocol : socket.getSupportedProtocols()) {
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            socket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            socket.startHandshake();

            return socket;
        }
    }
}
