package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A promotion view in its plainest form: the promotion's widgets ("widgets" keyed "0", "1", ...)
 * one under the other. An "img" widget shows its loaded image, a widget with a "cta" is a button
 * running that call to action, any other widget shows its "text" (bold for a "title").
 */
class ContentView extends PromotionView {

    ContentView(Context context, PromotionData data, PromotionStyle style) {
        super(context, data, true, true);
        // The view sits in the activity's content area, below any action bar: it takes that area's
        // height rather than the screen's, so a top or bottom promotion stays inside the window.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ((Activity) context).findViewById(android.R.id.content).getHeight()));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);
        int padding = ViewUtils.dpToPx(context, 16);
        column.setPadding(padding, padding, padding, padding);

        PromotionKey key = data.getPromotionConfig();
        JSONObject json = key.getJson();
        JSONObject widgets = json == null ? null : json.optJSONObject("widgets");
        if (widgets == null) {
            setWasCreatedSuccessfully(false);
            return;
        }
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.optJSONObject(String.valueOf(i));
            if (widget == null) {
                continue;
            }
            String type = widget.optString("type");
            if ("img".equals(type)) {
                Bitmap bitmap = BitmapLoader.getInstance().getBitmap(widget.optString("url", null));
                if (bitmap != null) {
                    ImageView image = new ImageView(context);
                    image.setImageBitmap(bitmap);
                    image.setAdjustViewBounds(true);
                    column.addView(image);
                }
            } else if (!widget.optString("cta").isEmpty()) {
                Button button = new Button(context);
                button.setText(widget.optString("text"));
                ClickHandler.create(button, key.getCallback(), new CtaPojo(widget, key.getPromoId(), key.getCallback()), null, false);
                column.addView(button);
            } else {
                TextView text = new TextView(context);
                text.setText(widget.optString("text"));
                text.setTextColor(Color.BLACK);
                if ("title".equals(type)) {
                    text.setTypeface(Typeface.DEFAULT_BOLD);
                }
                column.addView(text);
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        String position = style.getPosition();
        params.addRule("top".equals(position) ? ALIGN_PARENT_TOP : "bottom".equals(position) ? ALIGN_PARENT_BOTTOM : CENTER_VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(column, params);
    }
}
