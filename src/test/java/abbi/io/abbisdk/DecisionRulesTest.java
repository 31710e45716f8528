package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the decider rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DecisionRulesTest {

    @Test
    public void theOnlyDynamicPromotionIsDrawn() throws Exception {
        PromotionSelector selector = new PromotionSelector();
        selector.setPromotionData(new PromotionManager2(new JSONObject(
                "{\"__ctx__\": {}, \"*\": [{\"_id\": 61, \"type\": 1, \"trigger\": 1, \"key\": \"k61\"}]}"), true));
        assertEquals(61, selector.selectPromotion().getId());
    }

    @Test
    public void refreshedDataReplacesTheDrawingPool() throws Exception {
        PromotionSelector selector = new PromotionSelector();
        selector.setPromotionData(new PromotionManager2(new JSONObject(
                "{\"__ctx__\": {}, \"*\": [{\"_id\": 61, \"type\": 1, \"trigger\": 1, \"key\": \"k61\"}]}"), true));
        // the refreshed data no longer serves 61
        selector.setPromotionData(new PromotionManager2(new JSONObject(
                "{\"__ctx__\": {}, \"*\": [{\"_id\": 62, \"type\": 1, \"trigger\": 1, \"key\": \"k62\"}]}"), true));
        for (int i = 0; i < 50; i++) {
            assertEquals(62, selector.selectPromotion().getId());
        }
    }
}
