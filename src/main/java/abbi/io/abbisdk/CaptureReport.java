/*
 * Builds one JSON capture event from the shared session info plus a user-entered name, a locator,
 * a category and an interactability flag, then sends it through an ApiClient under a role derived
 * from the current screen capture mode. The constructor does all the building, so send must come
 * after it. If any put throws, payload is never assigned and stays null, and only a warning is
 * logged.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureReport {

    private JSONObject payload;
    public CaptureReport(String userElName, String locator, String category, @Nullable Object clientCtx, boolean isInteractable){

        try {
            JSONObject eventValue = SessionInfo.getInstance().buildPayload();
            // Single quotes are stripped from the quoted user value, so "'abc'" is stored as
            // "abc".
            eventValue.put("pdr", SessionInfo.getInstance().getQuotedUserPdr().replace("'",""));
            eventValue.put("ssid", SessionInfo.getInstance().getSsid());
            eventValue.put("timezone", SessionInfo.getInstance().getTimezone());
            eventValue.put("network", SessionInfo.getInstance().getNetwork());
            eventValue.put("name", userElName);
            eventValue.put("value", locator);
            eventValue.put("category", category);

            // Only "walkthrough" gets type 3; every other category, including "element" and
            // "view", gets type 1.
            if(category.equals("walkthrough")){
                eventValue.put("type", 3);
            } else {
                eventValue.put("type", 1);
            }
            // The flag is sent as the string "1" or "0", not as a JSON boolean.
            eventValue.put("isInteractable", isInteractable ? "1" : "0");
            if(clientCtx != null) {
                eventValue.put("client_ctx", clientCtx);
            }

            payload = eventValue;
            Logger.debug("ReportCaptureResults() %s", payload.toString());
        } catch (JSONException e) {
            Logger.warn("ReportCaptureResults() json exception. message: %s", e.getMessage());
        }
    }

    /**
     * Both callbacks only log, so a failed send is not retried and is not reported back to the
     * caller.
     */
    public void send(ApiClient client){
        String role = PromotionManager.getInstance().getScreenCaptureMode();

        String formattedRole = DialogFactory.formatRole(role);
        client.sendCapture(payload, formattedRole, new ResponseCallback() {
            @Override
            public void onFailure(JSONObject obj) {
                Logger.log("sendCaptureScreen FAILED", ViewTracker.class.getName(), Log.ERROR);
            }

            @Override
            public void onSuccess(JSONObject obj, Map params) {
                Logger.log("sendCaptureScreen Success", ViewTracker.class.getName(), Log.INFO);
            }
        });
    }
}
