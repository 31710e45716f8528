/*
 * Decides whether a promotion's filter passes, through one shared instance. The promotion context
 * is set and stored by setPromotionContext, or loaded from stored JSON the first time a
 * promotion's JSON is needed. Each evaluation takes the promotion's filter expression, resolves
 * its variables with VariableResolver against that context, and has ExpressionEngine evaluate the
 * result, either at once or through a callback. Most failures are logged and end as a result
 * rather than being thrown: false for the promotion paths and true for evalFilter.
 */
package abbi.io.abbisdk;

import android.util.Log;

import org.json.JSONObject;

public class PromotionEvaluator {
    /**
     * Created on first use. getInstance is synchronized, so only one instance is ever built.
     */
    private static volatile PromotionEvaluator instance = null;

    /**
     * Shared by every evaluation. It is null until setPromotionContext runs or the first lookup
     * loads it from storage.
     */
    private PromotionContext promotionContext;
    private boolean hasContext = false;

    private PromotionEvaluator() {
    }

    public static synchronized PromotionEvaluator getInstance() {
        if (instance == null) {
            instance = new PromotionEvaluator();
        }
        return instance;
    }

    private JSONObject getPromotionContextJson(String promoId) {
        JSONObject notificationJson = null;
        try {
            // context has not yet inited
            if (promotionContext == null) {
                // Only a lookup made while no context is cached reads storage; later lookups reuse
                // the cached one. If the stored text fails to parse or build, the catch runs and
                // promotionContext stays null, so the next call tries again.
                String ctx = (String)SdkConstants.getInstance().get(SdkConstants.STORAGE_TYPE, "abbi.io.local_notifications.ctx");
                JSONObject json = new JSONObject(ctx);
                promotionContext = new PromotionContext(json);
            }

            notificationJson = promotionContext.getContextJson(promoId);
        } catch (Exception ex) {
            Logger.error("getPromotionContextJsonObject() error: %s", ex.getMessage());
            // On failure an empty object is returned instead of null. Both evaluation paths then
            // find no filter and yield false.
            notificationJson = new JSONObject();
        }

        return notificationJson;
    }

    /***
     *  Set promotion context and store it.
     */
    public synchronized PromotionEvaluator setPromotionContext(PromotionContext ctx) {
        promotionContext = ctx;
        // Stored under the same key that getPromotionContextJson reads while promotionContext is
        // null. The method returns this so calls can be chained.
        SdkConstants.getInstance().put(SdkConstants.STORAGE_TYPE, "abbi.io.local_notifications.ctx", ctx.toString());

        return this;
    }

    /**
     * Evaluate promo filter expression
     *
     * @param promoId
     *            the promotion id
     */
    public synchronized void evalPromotionFilterAsync(String promoId, final BooleanCallback callback) throws Exception {
        Logger.info(String.format("Eval promotion expression: %s", promoId), VariableResolver.class.getName(), Log.INFO);

        JSONObject notificationJson = getPromotionContextJson(promoId);
        JSONObject filter = notificationJson == null ? null : notificationJson.optJSONObject("filter");
        // No context for the promotion, or no filter in it, gives false, as evalPromotion does.
        if (filter == null) {
            callback.onResult(false);
            return;
        }
        String expression = (String) filter.opt("expression");
        // promotionContext is set at this point, because a real filter can only have come from it.
        final String parsed = VariableResolver.parseExpression(expression, promotionContext.getSource(), promotionContext);
        final String s = String.format("Eval promotion expression: %s, parsed expression: %s", parsed, parsed);
        // The lock is released as soon as the evaluation is handed off, so the callback may run
        // after this method returns. Boolean.valueOf is true only for "true", ignoring case; any
        // other result, including null, reports false.
        ExpressionEngine.evaluateAsync(parsed, new ExpressionEngine.ResultCallback() {
            @Override
            public void onResult(String result) {

                Log.d("","");
                Logger.log("evalPromotionFilter--> " + parsed + " : res = " + result,
                        VariableResolver.class.getName(), Log.INFO);
                callback.onResult(Boolean.valueOf(result));
            }
        });
        Logger.log(s, VariableResolver.class.getName(), Log.INFO);
    }

    /**
     * Parse a filter expression; false only when it resolves to nothing.
     *
     * @param expression
     *            the filter expression
     */
    public boolean evalFilter(String expression) {
        boolean result = true;

        try {
            String s = null;

            // No source is passed here, unlike the promotion paths.
            s = VariableResolver.parseExpression(expression, null, promotionContext);
            // An exception is only logged and leaves result at true.
            if (s == null || s.isEmpty())
                result = false;
        } catch (Exception ex) {
            Logger.error(ex);
            Logger.log("ERR Failed to evalFilter : " + ex.getLocalizedMessage(), getClass().getName(), Log.ERROR);

        }

        return result;
    }

    /**
     * Evaluate promo filter expression
     *
     * @param promoId
     *            the promotion id
     */
    public synchronized boolean evalPromotion(String promoId) throws Exception {
        Boolean result = false;
        String filterExpression = null;
        try {
            Logger.log(String.format("Eval promotion expression: %s", promoId), getClass().getName(), Log.VERBOSE);
            JSONObject promDataJson = getPromotionContextJson(promoId);
            if (promDataJson != null) {
                String parsed = null;
                // A promotion JSON without "filter" throws here and is caught, so result stays
                // false. A filter without "expression" also leaves it false.
                filterExpression = promDataJson.optJSONObject("filter").optString("expression", null);
                if (filterExpression != null) {
                    parsed = VariableResolver.parseExpression(filterExpression, promotionContext.getSource(),
                            promotionContext);
                    result = Boolean.valueOf(ExpressionEngine.evaluate(parsed));
                }

            } else {
                Logger.error("failed to eval promotion: promoId is empty", new Object[0]);
            }
        } catch (Exception e) {
            Logger.error("evalPromotionFilter() error: %s", e.getMessage());

        }
        return result;
    }
}
