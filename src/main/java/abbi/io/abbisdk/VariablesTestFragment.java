/*
 * Shows a blue full-screen panel listing each expression from PromotionManager's expression test
 * mode, with OK or FAILED beside it. An expression's type is the text before its first '('. VIEW
 * expressions pass when the inner name loads as a class, APP expressions pass when
 * PromotionEvaluator's filter accepts the whole expression, and any other type fails. Touching the
 * panel removes the fragment.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class VariablesTestFragment extends Fragment {
    private boolean checkVariable(String variable) {
        boolean varResult = false;
        String type = getVariableType(variable);
        String val = VariableResolver.extractInnerExpression(type, variable);
        switch (type) {
            case "VIEW": {
                varResult = isClassPresent(val);
                break;
            }
            case "APP": {
                varResult = PromotionEvaluator.getInstance().evalFilter(variable);
                break;
            }
        }
        return varResult;
    }

    private String getVariableType(String var) {
        // Returns the text before the first '('. With no '(' indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        return var.substring(0, var.indexOf('('));
    }

    private boolean isClassPresent(String str) {
        boolean result = false;
        try {
            // The one-argument forName also initializes the class, running its static initializers
            // if it loads.
            Class.forName(str);
            result = true;
        } catch (ClassNotFoundException e) {
            // Not in the Classpath
        }

        return result;
    }

    /**
     * Used to create new instance of VariablesTestFragment.
     */
    public static VariablesTestFragment newInstance() {
        return new VariablesTestFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Get screen size
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(new Point());
        int color = Color.parseColor("#2196f3");

        LinearLayout ll = new LinearLayout(ABBI.getApp().getApplicationContext());
        // Padding is in raw pixels: 50 on the left and 150 on top.
        ll.setPadding(50, 150, 0, 0);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(color);
        // Any ACTION_DOWN removes the fragment while the activity is still alive; returning true
        // consumes every touch on the panel.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // isDestroyed exists only from API 17, so earlier versions check isFinishing
                // alone.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed())) {
                    getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                            .remove(VariablesTestFragment.this).commit();
                }
                return true;
            }
        });

        TextView tvTitle = new TextView(AppContextProvider.getContext());
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setText("Variables Test : ");
        ll.addView(tvTitle);

        // A null array from parseJsonArray leaves only the title on the panel.
        JSONArray varsArray = UiUtils.parseJsonArray(PromotionManager.getInstance().getExpressionTestMode());
        if (varsArray != null)
            for (int i = 0; i < varsArray.length(); i++) {
                try {
                    // Each element is cast to String and used both as the label and as the
                    // expression to check.
                    String varStr = (String) varsArray.get(i);
                    // checkVariable runs once per element on the main thread, while the view is
                    // being built.
                    String result = String.format("%s : %s", varStr, checkVariable(varStr) ? "OK" : "FAILED");
                    TextView tv1 = new TextView(AppContextProvider.getContext());
                    tv1.setTextColor(Color.WHITE);
                    tv1.setText(result);

                    ll.addView(tv1);
                } catch (JSONException e) {
                    Logger.log(e);
                    Logger.log("==ERR Failed process ABVariablesTestFragment" + e.getLocalizedMessage(), getClass().getName(), Log.ERROR);
                }
            }
        return ll;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
