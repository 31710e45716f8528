/*
 * Rewrites a condition expression string so that each recognised keyword call becomes a literal
 * value: stored values, session facts, view visits, on-screen element state, element interactions
 * and campaign history. parseExpression is the entry point. It runs one regex pass per keyword in
 * a fixed order and hands each match to a helper, which builds the replacement (mostly "true" or
 * "false") through replaceWithValue. The element helper reads and writes the shared ViewTracker
 * maps, so evaluating a condition also updates the cache that later evaluations, and the fallback
 * path when no view can be built, rely on. Every method is static and the class holds no fields.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VariableResolver {

    /**
     * Unwraps APP(...) and looks the inner text up in storage; for example,
     * APP(getSharedPreferences("prefs","level")) is resolved as the storage key prefs.level.
     */
    private static String resolveAppValue(String match) {
        return evaluateAbbiExpression(extractInnerExpression("APP", match));
    }

    /**
     * Returns the text between the '(' that follows the keyword and the last ')' in match, so
     * match must begin with keyword immediately followed by '('. For keyword "ABBI" and match
     * "ABBI(network)", start is 5 and end is 12, giving "network". A match with no ')' makes end
     * -1, and substring throws StringIndexOutOfBoundsException.
     */
    public static String extractInnerExpression(String keyword, String match) {
        int start = keyword.length() + 1;
        int end = match.lastIndexOf(')');

        return match.substring(start,end);
    }

    /**
     * Returns the milliseconds elapsed since the stored end of the last session, as a decimal
     * string, or "0" when nothing numeric is stored. With now at 10000 and a stored 4000, the
     * result is "6000".
     */
    private static String timeSinceLastSession(){
        String sinceLastSession = "0";
        // Any exception inside, such as a value that Long.parseLong rejects, is swallowed and
        // leaves "0".
        try {
            Long now = System.currentTimeMillis();
            String lastSessionEndTsKey = SdkConstants.STORAGE_PREFIX + ".user.last_session_end_ts";
            String lastSessionEndTsStr = getStoredValue(lastSessionEndTsKey);
            // getStoredValue returns an empty string for absent or non-numeric values, which skips
            // the subtraction and keeps "0".
            if (!lastSessionEndTsStr.isEmpty()) {
                Long lastSessionEndTs = Long.parseLong(lastSessionEndTsStr);
                sinceLastSession = Long.toString(now - lastSessionEndTs);
            }
        }catch (Exception ignored){

        }
        return sinceLastSession;
    }

    /**
     * Returns exp with every recognised keyword call replaced by its value; text outside the calls
     * is kept as is. Passes run in order: APP, ABBI, view keywords, element keywords, then
     * campaign keywords. The negated forms must run before the plain ones because the pattern
     * VIEW\\( also matches inside !VIEW( and VISITED_VIEW(. Example with sessionCNT "5": "VIEW(x)
     * AND ABBI(sessions_cnt) > 3" becomes "VIEW(x) AND 5 > 3", then "true AND 5 > 3" if
     * ViewTracker reports x in view.
     */
    public static String parseExpression(String exp, String sessionCNT, PromotionContext condition) throws JSONException {
        String res = exp;

        if(exp.contains("APP")) {
            // The argument may contain no whitespace, and the greedy [^\\s]+ runs to the last ')'
            // before a space, so a nested call such as getSharedPreferences("p","k") stays inside
            // one match.
            String regex = "APP\\(([^\\s]+)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(exp);

            // The matcher scans exp, not res, yet each find lines up with the leftmost remaining
            // occurrence in res, because replaceFirst has already replaced every earlier one.
            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                // quoteReplacement stops a '$' or '\\' in a stored value from being read as a
                // group reference by replaceFirst.
                res = res.replaceFirst(regex, Matcher.quoteReplacement(resolveAppValue(match)));
            }
        }

        if(exp.contains("ABBI")) {
            // The lazy .*? stops at the first ')', so ABBI arguments cannot contain parentheses.
            String regex = "ABBI\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(exp);

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, Matcher.quoteReplacement(evaluateAbbiFunction(match, sessionCNT)));
            }
        }

        // Runs before the VISITED_VIEW pass because that pattern also matches the text after the
        // '!'. The result is wrapped as NOT(true) or NOT(false) rather than inverted here.
        if(exp.contains("!VISITED_VIEW")) {
            String regex = "!VISITED_VIEW\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(exp);

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, "NOT(" + evaluateViewExpression("!VISITED_VIEW", match,true) + ")");
            }
        }

        if(exp.contains("VISITED_VIEW")) {
            String regex = "VISITED_VIEW\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            // This pass matches against res, where every !VISITED_VIEW call has already become
            // NOT(...).
            Matcher outerMatcher = outerPattern.matcher(res);

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                // Replacements here and below are true, false or NOT(...), which carry no '$' or
                // '\\', so no quoting is needed.
                res = res.replaceFirst(regex, evaluateViewExpression("VISITED_VIEW", match,true));
            }
        }

        // Uses the same NOT(...) wrapping as !VISITED_VIEW; passing is_visited false makes the
        // helper ask about the current view instead of past visits.
        if(res.contains("!VIEW")) {
            String regex = "!VIEW\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            // Trimming removes only outer whitespace, so the matched text also appears in res and
            // replaceFirst still finds it.
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, "NOT("+ evaluateViewExpression("!VIEW", match,false) + ")");
            }
        }

        // Checking and matching res, not exp, keeps this pattern from hitting the VISITED_VIEW and
        // !VIEW calls already rewritten above.
        if(res.contains("VIEW")) {
            String regex = "VIEW\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, evaluateViewExpression("VIEW", match,false));
            }
        }

        // Each element pass hands the same condition to parseElementExpression, which sets the
        // element expression on it for every call.
        if(res.contains("ELEMENT_CURRENTLY_SHOWN")) {
            String regex = "ELEMENT_CURRENTLY_SHOWN\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, parseElementExpression("ELEMENT_CURRENTLY_SHOWN", match, condition));
            }
        }

        if(res.contains("ELEMENT_CURRENTLY_NOT_SHOWN")) {
            String regex = "ELEMENT_CURRENTLY_NOT_SHOWN\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, parseElementExpression("ELEMENT_CURRENTLY_NOT_SHOWN", match, condition));
            }
        }

        if(res.contains("ELEMENT_WAS_INTERACTED")) {
            String regex = "ELEMENT_WAS_INTERACTED\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, parseElementExpression("ELEMENT_WAS_INTERACTED", match, condition));
            }
        }

        if(res.contains("ELEMENT_WAS_NOT_INTERACTED")) {
            String regex = "ELEMENT_WAS_NOT_INTERACTED\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, parseElementExpression("ELEMENT_WAS_NOT_INTERACTED", match, condition));
            }
        }

        if(res.contains("ELEMENT_WAS_SHOWN")) {
            String regex = "ELEMENT_WAS_SHOWN\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, parseElementExpression("ELEMENT_WAS_SHOWN", match, condition));
            }
        }

        if(res.contains("ELEMENT_WAS_NOT_SHOWN")) {
            String regex = "ELEMENT_WAS_NOT_SHOWN\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, parseElementExpression("ELEMENT_WAS_NOT_SHOWN", match, condition));
            }
        }

        if(res.contains("CAMPAIGN_WAS_SHOWN_IN_SESSION")) {
            String regex = "CAMPAIGN_WAS_SHOWN_IN_SESSION\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, evaluateCampaignExpression("CAMPAIGN_WAS_SHOWN_IN_SESSION", match, condition));
            }
        }

        if(res.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION")) {
            String regex = "CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, evaluateCampaignExpression("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", match, condition));
            }
        }

        if(res.contains("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION")) {
            String regex = "CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, evaluateCampaignExpression("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", match, condition));
            }
        }

        if(res.contains("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION")) {
            String regex = "CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION\\((.*?)\\)";
            Pattern outerPattern = Pattern.compile(regex);
            Matcher outerMatcher = outerPattern.matcher(res.trim());

            while (outerMatcher.find()) {
                String match = outerMatcher.group();
                res = res.replaceFirst(regex, evaluateCampaignExpression("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", match, condition));
            }
        }

        Logger.debug("parsing expression completed. exp: %s, sessionCNT: %s, res: %s",
                exp, sessionCNT, res);

        return  res;
    }

    /**
     * Answers VIEW-style calls from ViewTracker, keyed by the inner text: is_visited true asks
     * wasInView, false asks isInView. The keyword only sets how many characters to skip; for the
     * "!" forms, the caller applies the negation.
     */
    private static String evaluateViewExpression(String keyword, String match, boolean is_visited ) {
        // Get just the inner JSON stuff
        String innerExp = extractInnerExpression(keyword, match);

        boolean wasInView = is_visited ? ViewTracker.getInstance().wasInView(innerExp) : ViewTracker.getInstance().isInView(innerExp);
        Logger.debug("Eval : parseView : wasInView [%s] ,innerExp [%s] ",is_visited,innerExp);

        return replaceWithValue(String.valueOf(wasInView), match);

    }

    /**
     * Returns the stored value for key only when it is a String that AbbiUtils.isNumeric accepts;
     * absent, non-String and non-numeric values all give an empty string.
     */
    private static String getStoredValue(String key) {
        String value = "";

        // Retrieve the value associated with the key from the store.
        Object storedValueUntyped = SdkConstants.getStorage().getObject(key);

        // Only a numeric String value is returned.
        if (storedValueUntyped != null && storedValueUntyped instanceof String && AbbiUtils.isNumeric("" + storedValueUntyped)) {
            value = storedValueUntyped.toString();
        }
        return value;
    }

    /**
     * Appends whatever follows the last ')' in match to value. Matches from the lazy patterns in
     * parseExpression end with ')', so the tail is empty and the result is just value; for
     * example, ("true", "VIEW(x)") gives "true".
     */
    private static String replaceWithValue(String value, String match) {
        return value + match.substring(match.lastIndexOf(')') + 1);
    }

    /**
     * Rewrites one element keyword call to "true" or "false". With no current activity, every
     * keyword yields "false", including the NOT forms. The cache key is the element's JSON text,
     * so conditions describing the same element share ViewTracker entries.
     */
    private static String parseElementExpression(String keyword, String match, PromotionContext condition) throws JSONException {

        boolean isConditionFullfilled = false;

        // The element description travels through condition: the inner text is set on it, then
        // read back as JSON on the next line.
        condition.setElementExpression(extractInnerExpression(keyword, match));

        JSONObject details = condition.getElementJson();
        // String.valueOf yields "null" as the key if getElementJson returns null.
        String key = String.valueOf(details);
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        // Only the live ELEMENT_CURRENTLY_SHOWN check compares against this name, and an empty
        // name matches any activity.
        String activityName = condition.getActivityName();

        // Get the Necessary param before proceeding
        if (activity == null) {
            Logger.warn("parseElement() no activity found.");
            isConditionFullfilled = false;
            return replaceWithValue(String.valueOf(isConditionFullfilled), match);
        }

        ViewTracker viewPool = ViewTracker.getInstance();

        // Create the JsonToView object
        JsonViewBuilder jsonToView = null;
        // Interaction keywords never build a view, so for them jsonToView stays null and only the
        // interactable state map decides.
        if(!"ELEMENT_WAS_INTERACTED".equals(keyword) && !"ELEMENT_WAS_NOT_INTERACTED".equals(keyword)) {
            try {
                Logger.debug("JsonToView:: json value: %s", details.toString());
                // If the constructor throws, the catch leaves jsonToView null, which sends the
                // switch to the fallback branches gated by ActivityTracker.isActive().
                jsonToView = new JsonViewBuilder(activity, new JsonViewSpec(details));
                // If the view is not currently visible
                if (jsonToView.getState() == 2 || jsonToView.getState() == 1) {
                    // States 1 and 2 both count as not visible, and state 0 as visible. wasShown
                    // is reset to false and set back to true only if the cache still marks the
                    // element as currently shown, so an element cached as visible earlier and
                    // hidden now reads as was shown.
                    viewPool.getWasShown().put(key, false);
                    if (viewPool.getCurrentlyShown().containsKey(key) && viewPool.getCurrentlyShown().get(key)) {
                        viewPool.getWasShown().put(key, true);
                    }
                } else {
                    // A visible element is marked in currentlyShown, which a later hidden
                    // evaluation turns into wasShown true.
                    viewPool.getCurrentlyShown().put(key, true);
                }
            } catch (Exception e) {
                Logger.debug("JsonToView:: cant find view : %s", e.getMessage());
            }
        }

        switch (keyword) {
            case "ELEMENT_CURRENTLY_SHOWN":
                // Check in cached currently shown elements
                if (jsonToView != null) {

                    // Match activity name
                    if (!TextUtils.isEmpty(activityName) && !activity.getClass().getCanonicalName().equals(activityName)) {
                        // A mismatched activity gives false before the view state is read.
                        Logger.warn("parseElement() not in the correct activity.");
                        return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                    }

                    // Only state 0 counts as shown; state 1 or 2 falls through to break and gives
                    // false.
                    int viewState = jsonToView.getState();
                    if (viewState == 0) {
                        viewPool.getCurrentlyShown().put(key, true);
                        isConditionFullfilled = true;
                        return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                    }
                } else if(ActivityTracker.getInstance().isActive() && Boolean.TRUE.equals(viewPool.getCurrentlyShown().get(key))){
                    isConditionFullfilled = true;
                    return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                }
                break;

            case "ELEMENT_CURRENTLY_NOT_SHOWN":
                // Check in cached currently shown elements
                if (jsonToView != null) {
                    int viewState = jsonToView.getState();
                    // The negative form also writes the cache, setting currentlyShown to false so
                    // that a later hidden evaluation no longer turns wasShown true.
                    if (viewState == 2 || viewState == 1) {
                        viewPool.getCurrentlyShown().put(key, false); // cache the fact that it's not visible
                        isConditionFullfilled = true;
                        return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                    }
                } else if(ActivityTracker.getInstance().isActive() && (viewPool.getCurrentlyShown().get(key) == null || !viewPool.getCurrentlyShown().get(key))){
                    isConditionFullfilled = true;
                    return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                }
                break;

            case "ELEMENT_WAS_SHOWN":
                // Check in cache
                if (jsonToView != null) {
                    // The pre-step above writes this entry on every hidden evaluation, so this is
                    // true when the element was cached visible and is now hidden.
                    if(Boolean.TRUE.equals(viewPool.getWasShown().get(key))) {
                        isConditionFullfilled = true;
                        return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                    }
                } else if(ActivityTracker.getInstance().isActive() && Boolean.TRUE.equals(viewPool.getWasShown().get(key))){
                    isConditionFullfilled = true;
                    return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                }
                break;

            case "ELEMENT_WAS_NOT_SHOWN":
                // Check in cache
                if (jsonToView != null) {
                    // Absent and false entries both count as not shown.
                    if (!Boolean.TRUE.equals(viewPool.getWasShown().get(key))) {
                        Logger.debug("Element ELEMENT_WAS_NOT_SHOWN show promotion :  %s", key);

                        isConditionFullfilled = true;
                        return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                    }
                } else if(ActivityTracker.getInstance().isActive() && (viewPool.getWasShown().get(key) == null || !viewPool.getWasShown().get(key))){
                    isConditionFullfilled = true;
                    return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                }
                break;

            case "ELEMENT_WAS_INTERACTED":
                // The interaction map is keyed by stripIsInteractable of the element key, not by
                // the key itself.
                String actKey = viewPool.stripIsInteractable(key); // key for the interacted map
                // An unknown key gives false on this evaluation and is registered through
                // markNotInteractable in the else branch.
                if(viewPool.getInteractableStates().containsKey(actKey)) {
                    String interactedTS = viewPool.getInteractableStates().get(actKey);

                    // Anything other than "false" is parsed as a millisecond timestamp; text that
                    // Long.parseLong rejects throws NumberFormatException out to the caller.
                    if(!interactedTS.equals("false")){
                        // The interaction counts only once 300 ms have passed since it was
                        // recorded: a timestamp of 1000000 becomes true once the clock passes
                        // 1000300.
                        long markedAfterMillis = Long.parseLong(interactedTS) + 300;
                        if (System.currentTimeMillis() > markedAfterMillis) {
                            isConditionFullfilled = true;
                            Logger.debug("Element Interaction show promotion :  %s", actKey);
                            return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                        }
                    }


                } else {
                    // Mark the action as not interacted yet
                    viewPool.markNotInteractable(actKey);
                }
                break;

            case "ELEMENT_WAS_NOT_INTERACTED":
                String actKeyI = viewPool.stripIsInteractable(key); // key for the interacted map
                if(viewPool.getInteractableStates().containsKey(actKeyI)) {
                    String interactedTS = viewPool.getInteractableStates().get(actKeyI);
                    // Only an entry equal to "false" counts as not interacted; a key seen for the
                    // first time gives false now and is registered for later evaluations.
                    if (interactedTS.equals("false")) {
                        isConditionFullfilled = true;
                        return replaceWithValue(String.valueOf(isConditionFullfilled), match);
                    }
                }else {
                    // Mark the action as not interacted yet
                    viewPool.markNotInteractable(actKeyI);
                }
                break;
        }
        // Reached when no case returned true, or for an unlisted keyword.
        return replaceWithValue(String.valueOf(isConditionFullfilled), match);
    }

    /**
     * Looks up a storage value and formats it for the expression. A string other than true, false
     * or a number is wrapped in single quotes, so gold becomes 'gold'; numbers and booleans are
     * inserted bare. A null or empty value gives an empty string, and any text without the
     * getSharedPreferences prefix is used unchanged as the key.
     */
    private static String evaluateAbbiExpression(String exp){
        String output = "";
        String expression = exp;
        try {
            // getSharedPreferences("name", "key") is looked up as "name.key"
            if(expression.startsWith("getSharedPreferences")) {
                // Trace for getSharedPreferences("prefs","level"): the text between '(' and ',' is
                // "prefs" with its quotes, stripped to prefs; the text from ',' to the first ')'
                // is ,"level", stripped to level; the key becomes prefs.level. A missing ',' or
                // quote makes substring throw, and the outer catch returns an empty string.
                int idxCom = exp.indexOf(',');
                int idxParen = exp.indexOf('(');
                String prefName = exp.substring(idxParen+1, idxCom);
                prefName = prefName.substring(prefName.indexOf('"')+1, prefName.lastIndexOf('"'));
                // extract key
                int idxCloseParen = exp.indexOf(')');
                String key = exp.substring(idxCom, idxCloseParen);
                key = key.substring(key.indexOf('"')+1, key.lastIndexOf('"'));
                expression = prefName+"."+key;
            }
            // Failures of the lookup itself are logged here and leave output empty, but unlike
            // parse failures they still reach the INFO log below.
            try {
                // Check if pref exists
                Object value = SdkConstants.getStorage().getObject(expression);
                if(value != null && !"".equals(""+value)) {
                    if(value instanceof String && !"true".equals(value) && !"false".equals(value) && !AbbiUtils.isNumeric(""+value))
                        output = "'"+value+"'";
                    else
                        output = value.toString();
                } else {
                    output = "";
                }
            }catch (Exception ex){
                Logger.log("Failed to parseSharedPreferences ABBI Expression : "+ ex.getMessage(), VariableResolver.class.getName(), Log.ERROR);
            }

        }catch (Exception ex){
            Logger.log("Failed to parse ABBI Expression : "+exp+" , ERR "+ex.getLocalizedMessage(), VariableResolver.class.getName(), Log.ERROR);
            return "";
        }

        Logger.log("ABBI Expression ["+exp+"], output : ["+output+"]", VariableResolver.class.getName(), Log.INFO);

        return output;
    }

    /**
     * Maps the name inside ABBI(...) to a session or view value; unknown names and any exception
     * give an empty string. The network value comes out lowercased in single quotes, so WIFI
     * becomes 'wifi', while counts and durations are inserted bare.
     */
    private static String evaluateAbbiFunction(String exp, String sessionCNT) {
        String output;

        try {
            String expression = extractInnerExpression("ABBI", exp);

            switch (expression) {
                case "app_was_used":
                    // Milliseconds since the last session ended, or "0" when unknown.
                    output = timeSinceLastSession();
                    output =  replaceWithValue(output, exp);
                    break;
                case "network":
                    output = SessionInfo.getInstance().getNetwork();
                    output =  "'" + output.toLowerCase() + "'";
                    break;
                case "sessions_cnt":
                    // Inserts the caller's sessionCNT string unchanged.
                    output =  replaceWithValue(sessionCNT, exp);
                    break;
                case "session_duration":
                    output =  replaceWithValue(String.valueOf(SessionInfo.getInstance().getSessionDurationSec()), exp);
                    break;
                case "place":
                    output =  replaceWithValue(SessionInfo.getInstance().getQuotedSegment(), exp);
                    break;
                case "user_pdr":
                    output =  replaceWithValue(SessionInfo.getInstance().getQuotedUserPdr(), exp);
                    break;
                case "time_on_screen":
                    output =  replaceWithValue(String.valueOf(ViewTracker.getInstance().getViewDuration()), exp);
                    break;
                default:
                    output = "";
            }
        }catch (Exception ex){
            Logger.log("Failed to parse ABBI Expression : " + exp + " , ERR " + ex.getLocalizedMessage(), VariableResolver.class.getName(), Log.ERROR);
            output = "";
        }

        return output;
    }

    /**
     * Answers campaign calls from ViewTracker: the IN_SESSION pair uses isPromoSeenRecently, the
     * IN_PREVIOUS_SESSION pair uses isPromoSeenBefore, and each NOT form negates its plain form.
     * For CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION(42), the result is "true" when isPromoSeenRecently(42)
     * is false.
     */
    private static String evaluateCampaignExpression(String keyword, String match, PromotionContext condition) throws JSONException {

        // The inner text must be a plain integer id; anything else throws NumberFormatException
        // out through parseExpression.
        long campId = Long.parseLong(extractInnerExpression(keyword, match));
        ViewTracker viewPool = ViewTracker.getInstance();

        switch (keyword) {
            case "CAMPAIGN_WAS_SHOWN_IN_SESSION":
                if (viewPool.isPromoSeenRecently(campId)) {
                    return replaceWithValue(String.valueOf(true), match);
                }
                break;

            case "CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION":
                if (!viewPool.isPromoSeenRecently(campId)) {
                    return replaceWithValue(String.valueOf(true), match);
                }
                break;

            case "CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION":
                if (viewPool.isPromoSeenBefore(campId)) {
                    return replaceWithValue(String.valueOf(true), match);
                }
                break;

            case "CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION":
                if (!viewPool.isPromoSeenBefore(campId)) {
                    return replaceWithValue(String.valueOf(true), match);
                }
                break;

        }
        // Any case whose test fails, and any unknown keyword, falls through to false.
        return replaceWithValue(String.valueOf(false), match);
    }
}
