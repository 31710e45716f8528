package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one decision shortly after it is resumed; pausing drops a decision not yet run.
 */
public class DecisionTimer {

    private static final long DELAY_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable decide = new Runnable() {
        @Override
        public void run() {
            PromotionDecider.getInstance().decideAsync();
        }
    };

    public void pause() {
        handler.removeCallbacks(decide);
    }

    public void resume() {
        handler.removeCallbacks(decide);
        handler.postDelayed(decide, DELAY_MS);
    }
}
