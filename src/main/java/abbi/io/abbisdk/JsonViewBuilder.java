package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the view a JsonViewSpec describes in the activity. getState is 0 when it is shown, 1 when
 * it exists but is not shown and 2 when it is not found. A description naming no id, class or text
 * (a web element's) describes no view: the constructor throws.
 */
public class JsonViewBuilder {

    private final View view;

    public JsonViewBuilder(Activity activity, JSONObject json) throws JSONException {
        this(activity, new JsonViewSpec(json));
    }

    public JsonViewBuilder(Activity activity, JsonViewSpec spec) throws JSONException {
        if (spec.getId().isEmpty() && spec.getClassName().isEmpty() && spec.getText().isEmpty()) {
            throw new JSONException("not a view description");
        }
        View root = activity == null ? null : activity.getWindow().getDecorView();
        view = root == null ? null : find(root, spec);
    }

    private static boolean matches(View v, JsonViewSpec spec) {
        if (!spec.getId().isEmpty() && !spec.getId().equals(ViewUtils.getViewName(v))) {
            return false;
        }
        if (!spec.getClassName().isEmpty() && !spec.getClassName().equals(v.getClass().getName())
                && !spec.getClassName().equals(v.getClass().getSimpleName())) {
            return false;
        }
        if (!spec.getText().isEmpty() && !spec.getText().equals(ViewUtils.getText(v))) {
            return false;
        }
        return true;
    }

    private static View find(View v, JsonViewSpec spec) {
        if (matches(v, spec)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), spec);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public View getView() {
        return view;
    }

    public int getState() {
        if (view == null) {
            return 2;
        }
        return view.isShown() ? 0 : 1;
    }
}
