/*
 * Exposes an HTTP helper as a bound Android service: a client binds, receives a LocalBinder, calls
 * getService to reach this instance, and then sends GET or POST requests, which are delegated to a
 * single RequestSender with the caller's callback passed through.
 */
package abbi.io.abbisdk.http;

import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.RequestSender;
import abbi.io.abbisdk.ResponseCallback;
import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.net.URL;

import org.json.JSONObject;

public class ABHttpService extends Service {

    private String logTag = "ABHttpService";



    public class LocalBinder extends Binder {
        public ABHttpService getService() {
            return ABHttpService.this;
        }
    }

    /**
     * The same binder instance is returned for every bind.
     */
    private IBinder binder = new LocalBinder();

    private RequestSender httpClient = new RequestSender();

    public void sendGet(URL url, JSONObject data, ResponseCallback callback) {
        httpClient.sendGet(url,data,callback);
    }

    public void sendPost(URL url, JSONObject data, ResponseCallback callback) {
        httpClient.sendPost(url, data, callback);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning false means onRebind is not called when clients bind again after all have
        // unbound.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("===ABHttpService : onStartCommand", ABLocalNotificationsPeriodicTaskReceiver.class.getName());
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent if none is pending.
        return START_STICKY;
    }
}
