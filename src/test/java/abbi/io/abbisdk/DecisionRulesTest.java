/*
 * Exercises promotion selection and evaluation directly, without a backend server. The tests cover
 * drawing from a catalog, comparing a stored variable in a filter expression, replacing catalog
 * data and loading content from which no promotion can be built.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the decider rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DecisionRulesTest {

    @Test
    public void theOnlyDynamicPromotionIsDrawn() throws Exception {
        PromotionSelector selector = new PromotionSelector();
        selector.setPromotionData(new PromotionCatalog(new JSONObject(
                "{\"__ctx__\": {}, \"*\": [{\"_id\": 61, \"type\": 1, \"trigger\": 1, \"key\": \"k61\"}]}"), true));
        // With one entry in the "*" list the selector has a single candidate, so 61 must come
        // back.
        assertEquals(61, selector.selectPromotion().getId());
    }

    @Test
    public void aStoredTextWithADollarSignIsComparedWhole() throws Exception {
        // The stored value holds a dollar sign and a space; the expression is true only if the
        // substituted value equals the quoted literal character for character.
        ABBI.setVariable("price", "US$ 5");
        assertTrue(PromotionEvaluator.getInstance().setPromotionContext(new PromotionContext(new JSONObject(
                "{\"promotions\": {\"62\": {\"filter\": {\"expression\": \"APP(price) == 'US$ 5'\"}}}}"))).evalPromotion("62"));
    }

    @Test
    public void refreshedDataReplacesTheDrawingPool() throws Exception {
        PromotionSelector selector = new PromotionSelector();
        selector.setPromotionData(new PromotionCatalog(new JSONObject(
                "{\"__ctx__\": {}, \"*\": [{\"_id\": 61, \"type\": 1, \"trigger\": 1, \"key\": \"k61\"}]}"), true));
        // the refreshed data no longer serves 61
        selector.setPromotionData(new PromotionCatalog(new JSONObject(
                "{\"__ctx__\": {}, \"*\": [{\"_id\": 62, \"type\": 1, \"trigger\": 1, \"key\": \"k62\"}]}"), true));
        // Every one of fifty draws must return 62, so 61 never comes back after the second
        // setPromotionData.
        for (int i = 0; i < 50; i++) {
            assertEquals(62, selector.selectPromotion().getId());
        }
    }

    @Test
    public void aPromotionThatCannotBeBuiltLeavesNothingShowing() throws Exception {
        // NextActivity from ShowPromotionTest serves as the host activity.
        Activity activity = Robolectric.buildActivity(ShowPromotionTest.NextActivity.class).setup().get();
        // content without widgets gives no promotion view
        ABPromotionLoader.loadPromotionIfPossible(activity, new PromotionKey(new JSONObject("{\"cls\": \"SURVEY\"}"), PromotionKey.Callback.PREVIEW), false);
        // Idling runs the work the load posted, so the following checks see its outcome.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BackendTestSupport.shown(activity));
        // so the decider may show the next promotion
        assertFalse(PromotionFragment.isPromotionShowing());
    }
}
