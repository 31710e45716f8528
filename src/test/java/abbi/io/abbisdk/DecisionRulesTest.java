package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    public void aStoredTextWithADollarSignIsComparedWhole() throws Exception {
        ABBI.setVariable("price", "US$ 5");
        assertTrue(PromotionEvaluator.getInstance().setPromotionContext(new ElementDescriptor(new JSONObject(
                "{\"promotions\": {\"62\": {\"filter\": {\"expression\": \"APP(price) == 'US$ 5'\"}}}}"))).evalPromotion("62"));
    }
}
