/*
 * Runs one HTTP request on an AsyncTask and reports the outcome through a ResponseCallback. GET
 * puts params in the query string; any other method opens the URL as is, and only POST writes a
 * body. A 200 response body goes through parseResponse, and that string is delivered in a
 * JSONObject under "htmlString". Every other outcome, including any exception, ends in
 * onFailure(null). method defaults to "GET" and, being protected, can be changed by a subclass.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebApi {
    protected String url;
    /**
     * Sent as the query string for GET or wrapped in the body for POST; it is also logged for
     * every request.
     */
    protected JSONObject params;
    protected String method;
    protected ResponseCallback callback;

    public WebApi(String url, JSONObject params, ResponseCallback callback) {
        this.url = url;
        this.params = params;
        this.method = "GET"; //default
        this.callback = callback;

    }

    /**
     * The base version returns null, and JSONObject.put with a null value drops the key, so
     * without an override the success result is an empty object.
     */
    protected String parseResponse(String res){
        //do nothing. override
        return null;
    }

    /**
     * Each call starts a new task. If starting it throws, the error is only logged and the
     * callback is never called.
     */
    public void execute(){

        try {
            new RequestTask().execute();
        } catch (Exception e) {
            Logger.log("Failed to execute async http get in " + getClass().getSimpleName() + " , ERR " + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
        }
    }


    class RequestTask extends AsyncTask<Void, Void, Void> {
        private boolean success = false;
        JSONObject result;
        /**
         * Kept as a field so deliverResult can read the response headers after performRequest
         * returns.
         */
        HttpURLConnection connection = null;

        @Override
        protected Void doInBackground(Void... voids) {
            performRequest();
            return null;
        }

        @Override
        protected void onPostExecute(Void data) {
            deliverResult(data);
        }

        protected void performRequest() {
            URL urlTarget;

            try {
                urlTarget = new URL(url);

                StringBuffer urlBuffer = new StringBuffer();
                // Every GET value must be a String. Another type throws ClassCastException, which
                // the inner catch does not take, so the whole request fails. Values are URL-encoded,
                // spaces as %20, so "a b" becomes "a%20b" and "a&b" becomes "a%26b".
                if ("GET".equals(method)) {
                    //set params
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        // The first parameter is preceded by "?" and the rest by "&", e.g. {a:"1",
                        // b:"2"} gives "?a=1&b=2", in JSONObject key order.
                        if (urlBuffer.length() == 0) {
                            urlBuffer.append("?");
                        } else {
                            urlBuffer.append("&");
                        }


                        String key = keys.next();

                        String valStr;
                        try {
                            valStr = (String) params.get(key);
                            urlBuffer.append(key).append("=").append(URLEncoder.encode(valStr, "UTF-8").replace("+", "%20"));
                        } catch (JSONException ex) {
                            // nothing to do
                        }
                    }

                    // The query is added to the string form of the URL, so a URL that already has
                    // a query gets a second "?".
                    String getUrl = urlTarget.toString() + urlBuffer.toString();
                    URL urlObj = new URL(getUrl);
                    connection = (HttpURLConnection) urlObj.openConnection();

                } else {
                    connection = (HttpURLConnection) urlTarget.openConnection();
                    connection.setDoOutput(true); // It tells the connection object you want to send data.

                }

                // Redirects are not followed, so a 3xx answer has a non-200 code and ends in
                // failure.
                connection.setInstanceFollowRedirects(false);
                connection.setDoInput(true); //It tells the connection object you want to get data from connection
                // The JSON content type is set for every method, including GET, which has no body.
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod(method);
                connection.connect();


                Logger.log("JSON " + method + " Req : " + params.toString(), getClass().getName(), Log.INFO);
                if ("POST".equals(method)) {
                    // The body wraps params under "data", so params {"a":1} is sent as
                    // {"data":{"a":1}}.
                    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());//its automatically connect()
                    JSONObject data = new JSONObject();
                    data.put("data", params);
                    wr.write(data.toString());
                    wr.flush();
                    wr.close();

                }
                // For status codes of 400 and above, getInputStream throws, so those reach the
                // catch block; other non-200 codes reach the else branch.
                InputStream is = connection.getInputStream();

                if ((connection.getResponseCode() == 200)) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    // readLine drops line breaks, so the text given to parseResponse has no
                    // newlines.
                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                    }


                    Logger.log("JSON " + method + "Res : " + builder.toString(), getClass().getName(), Log.INFO);
                    String jsonStr = builder.toString();
                    String methodRes = parseResponse(jsonStr);

                    result = new JSONObject();
                    result.put("htmlString", methodRes);
                    success = true;


                } else
                    success = false;


            } catch (Exception e) {
                Logger.logException(e);
                Logger.log("ABWebApi Failed - doHTTPNativeGet : " + e.getLocalizedMessage() + " , ERR " + e.getLocalizedMessage(), this.getClass().getName(), Log.ERROR);
                success = false;
            } finally {
                // Runs on success and failure alike, after the body has been read.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }


        /**
         * Called from onPostExecute, so the callback runs on the main thread. On success it gets
         * the result object and the connection's header map.
         */
        protected void deliverResult(Void data) {
            if (success) {
                callback.onSuccess(result, connection.getHeaderFields());
            } else {
                callback.onFailure(null);

            }

        }


    }
}
