package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a captured view the way a walkthrough step and JsonViewSpec read it: a native view by
 * its id name, class and text; a web element as its web view's description ("element") with the
 * element's own description as "selector", its type and its label.
 */
public class ViewToJson {

    private final View view;
    private final Activity activity;
    private final String selector;
    private final String type;
    private final String label;

    public ViewToJson(View view, Activity activity) {
        this(view, activity, null, null, null);
    }

    public ViewToJson(WebView webView, Activity activity, String elementDesc, String type, String label) {
        this((View) webView, activity, elementDesc, type, label);
    }

    private ViewToJson(View view, Activity activity, String selector, String type, String label) {
        this.view = view;
        this.activity = activity;
        this.selector = selector;
        this.type = type;
        this.label = label;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject element = new JSONObject()
                .put("id", ViewUtils.getViewName(view))
                .put("class", view.getClass().getName())
                .put("text", ViewUtils.getText(view))
                .put("activity", activity == null ? "" : activity.getClass().getName());
        if (selector == null) {
            return element;
        }
        return new JSONObject().put("element", element).put("selector", selector).put("type", type).put("label", label);
    }
}
