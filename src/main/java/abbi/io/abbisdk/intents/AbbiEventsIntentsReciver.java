/*
 * Receives broadcast intents carrying a JSON payload in the extra abbi.intent.data and forwards
 * the four promotion event types to ViewTracker as stats events under "events"; any other type is
 * ignored.
 */
package abbi.io.abbisdk.intents;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.ViewTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class AbbiEventsIntentsReciver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            JSONObject msg = new JSONObject(intent.getStringExtra("abbi.intent.data"));
            Logger.log("===onReceive external intent event  : " + msg, ABBI.class.getName(),Log.DEBUG);
            String reqType = msg.getString("type");
            boolean shouldProcess = false;
            // The four cases fall through to one assignment, so e.g. type promo_imp sets
            // shouldProcess while any other type leaves it false.
            switch (reqType) {
                case "promo_clk" :
            case "promo_imp" :
            case "promo_req_failed":
            case "promo_req":
                shouldProcess = true;
            }

            if (shouldProcess ) {
                ViewTracker.getInstance().sendStatsEvent("events", reqType, false, msg);
            }

        } catch (Exception e) {
            // Malformed JSON, a missing type field or a missing extra all end here and are only
            // logged.
            Logger.log("===ERR Failed process Intent , err " + e.getLocalizedMessage(), ABBI.class.getName(), Log.ERROR);
        }

    }
}
