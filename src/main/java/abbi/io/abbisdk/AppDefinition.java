/*
 * Builds a read-only view of an app definition payload. The payload constructor runs parse once,
 * which reads the "__ctx__" object for capabilities, view-path and session-duration settings, then
 * the top-level "enabled" flag, then the preview states and the user goals. The getters return
 * these fields unchanged. Parsing failures are logged and swallowed, so a partly parsed object is
 * still returned. The no-argument constructor skips parsing, which leaves enabled false, the
 * preview mode null and the goal list empty.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class AppDefinition extends JSONObject {

    private boolean enabled;
    private final JSONObject definition;
    private long medianSessionDuration;
    private String previewMode;
    private String screenCaptureMode = "", expressionTestMode = "";
    private final Map headers;

    private JSONObject appContext;
    private JSONObject capabilities;
    private int viewPathMinDuration;
    private ArrayList userGoals = new ArrayList();

    /**
     * Skips parse, so capabilities is an empty object without the defaults that parse adds when
     * "__ctx__" is missing.
     */
    public AppDefinition(){
        super();
        definition = null;
        headers = null;
        capabilities = new JSONObject();
    }

    public AppDefinition(JSONObject payload, Map headers) {
        capabilities = new JSONObject();
        definition = payload;
        this.headers = headers;
        parse();
    }

    private void parse() {
        try {
            appContext = definition.optJSONObject("__ctx__");
            if(appContext != null) {
                // If "__ctx__" has no "caps" object, this sets capabilities to null and
                // getCapabilities returns null.
                capabilities = appContext.optJSONObject("caps");
                viewPathMinDuration = appContext.optInt("view_path_min_duration",3);
                // A non-numeric "sd_median" such as "abc" throws here, so the catch below skips
                // "enabled", preview and goals, and enabled stays false.
                medianSessionDuration = Long.valueOf(appContext.optString("sd_median","-1")).longValue();
            }
            else {
                capabilities.put("imps_delta", 30000).put("max_session_imps", 10);
            }
            enabled = definition.optBoolean("enabled", false);

            parsePreviewMode();
            parseUserGoals();
        }catch (Exception e){
            Logger.log("=== ERR Failed parse app def model", AppDefinition.class.getName(), Log.DEBUG);
        }


    }

    private void parsePreviewMode(){
        String mode = null;
        try {
            if(appContext != null) {
                // getJSONObject throws when "states" is absent, so the catch below runs and the
                // preview mode comes from the header instead.
                JSONObject statesObject = appContext.getJSONObject("states");
                if (statesObject != null) {
                    screenCaptureMode = statesObject.optString("screen_capture");
                    expressionTestMode = statesObject.optString("expression_test");
                    // a non-empty "simulate" state triggers simulation for app keys 9999 and 1234
                    if(!TextUtils.isEmpty(statesObject.optString("simulate"))) {
                        AppContextProvider.simulate(9999);
                        AppContextProvider.simulate(1234);
                    }
                    else {
                        // Reached only when there is no simulate state, so simulation and an
                        // in-payload preview never apply together.
                        String previewString = statesObject.optString("preview");
                        if (!TextUtils.isEmpty(previewString)) {
                            mode = previewString;
                        }
                    }
                }
            }
        }catch (Exception e){
            Logger.log("=== ERR Failed to get preview-mode", AppContextProvider.class.getName(), Log.DEBUG);
        }

        // The header is the fallback whenever the payload gave no non-empty preview value,
        // including after an exception above.
        if(mode == null){
            mode = HeaderUtils.getHeader(headers,"x-abbi-preview");
        }

        previewMode = mode;

    }
    private void parseUserGoals(){
        try {
            if(appContext != null) {
                JSONObject userObject = appContext.getJSONObject("user");
                if (userObject != null) {
                    // getString throws on a missing "goals", which leaves userGoals as an empty
                    // list.
                    String goals = userObject.getString("goals");
                    if(goals != null){
                        // Splits on a literal pipe: "a|b|" gives [a, b], because split drops
                        // trailing empty strings.
                        userGoals = new ArrayList(Arrays.asList(goals.split("\\|")));
                    }
                }
            }
        }catch (Exception e){
            Logger.log("=== ERR Failed to get user goals", AppContextProvider.class.getName(), Log.DEBUG);
        }
    }


    public long getMedianSessionDuration() {
        return medianSessionDuration;
    }

    public JSONObject getCapabilities() {
        return capabilities;
    }

    public boolean isEnabled(){
        return enabled;
    }
    public String getPreviewMode() {
        return previewMode;
    }

    public String getScreenCaptureMode() {
        return screenCaptureMode;
    }

    public String getExpressionTestMode() {
        return expressionTestMode;
    }

    public ArrayList getUserGoals() {
        return userGoals;
    }
}
