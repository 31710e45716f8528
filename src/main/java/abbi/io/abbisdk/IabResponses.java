/*
 * Turns in-app billing results into numbers and text. getResponseCode reads the RESPONSE_CODE
 * extra of a result Intent as an int. describeResponse maps any int to a "code:message" string,
 * using one table for small non-negative billing codes and another for helper codes at or below
 * -1000.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.util.Log;

public class IabResponses {
    /**
     * Returns the response code integer.
     */
    public static int getResponseCode(Intent intent) {
        // getExtras() has to return a bundle here. The value may arrive boxed as Integer or Long,
        // so each type is unboxed on its own and a Long is narrowed to int.
        Object o = intent.getExtras().get("RESPONSE_CODE");
        if (o == null) {
            Logger.log("===ERR IAP Intent with no response code, assuming OK (known issue)", IabResponses.class.getName(), Log.INFO);
            // A missing code counts as 0, the value describeResponse reads as OK.
            return 0;
        } else if (o instanceof Integer) return ((Integer) o).intValue();
        else if (o instanceof Long) return (int) ((Long) o).longValue();
        else {
            Logger.log("===ERR IAP Unexpected type for intent response code.", IabResponses.class.getName(), Log.INFO);
            // Any other type gives -1, which describeResponse renders as "-1:Unknown".
            return -1;
        }
    }

    /**
     * Returns *something* for any integer response code.
     */
    public static String describeResponse(int response) {
        final String[] responses =
                ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable" +
                        "/4:Holder unavailable/5:Developer Error/6:Error" +
                        "/7:Holder Already Owned/8:Holder not owned").split("/");
        final String[] iabErrors =
                ("0:OK" +
                        "/-1001:Remote exception during initialization" +
                        "/-1002:Bad response received" +
                        "/-1003:Purchase signature verification failed" +
                        "/-1004:Send intent failed" +
                        "/-1005:User cancelled" +
                        "/-1006:Unknown purchase response" +
                        "/-1007:Missing token" +
                        "/-1008:Unknown error" +
                        "/-1009:Subscriptions not available" +
                        "/-1010:Invalid consumption attempt")
                        .split("/");
        // Helper codes are indexed by their distance below -1000, so -1003 gives index 3,
        // "-1003:Purchase signature verification failed". Exactly -1000 lands on entry 0, "0:OK".
        // -1011 and lower fall outside the table and get the unknown-helper text.
        if (response <= -1000) {
            int index = -1000 - response;
            if (index >= 0 && index < iabErrors.length) return iabErrors[index];
            else return String.valueOf(response) + ":Unknown IAB Helper Error";
        } else if (response < 0 || response >= responses.length)
            return String.valueOf(response) + ":Unknown";
        else return responses[response];
    }

}
