/*
 * Binds a plain click listener to the view; each click runs the call to action through
 * dismiss(false), so DismissManager receives true.
 */
package abbi.io.abbisdk;

import android.view.View;

public class ButtonClickHandler extends ClickHandler implements View.OnClickListener {

    protected ButtonClickHandler(PromotionKey.Callback origin, CtaPojo actionContext) {
        super(origin, actionContext);
    }

    @Override
    void bind(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        dismiss(false);
    }
}
