/*
 * Turns the promotions payload into typed lists. It removes "__ctx__" and "*" from the JSON,
 * applies the context to session and web-view settings, and parses Promotion objects. From those
 * it derives a validity-filtered list and a state-filtered list split by type and trigger. The
 * dynamic, type-3 and launcher lists are sorted by descending priority. The JSON keys left over
 * are read as URI statistics for the static promotions. The constructor order matters:
 * buildUriStats reads staticPromos and the already-reduced JSON, so it must run last.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDataLoader {

    protected final List staticPromos;
    protected final List dynamicPromos;
    protected final List type3Promos;
    protected final List type4Promos;
    protected final List launcherPromos;
    protected final List promotions;
    protected final List uriStats;
    protected final PromotionContext context;

    /**
     * getJSONObject and getJSONArray throw JSONException when either key is missing or has the
     * wrong type. Removing them changes the caller's object, leaving only the keys buildUriStats
     * looks up.
     */
    PromotionDataLoader(JSONObject json, boolean preview) throws Exception {
        final JSONObject ctx = json.getJSONObject("__ctx__");
        final JSONArray promotionsJson = json.getJSONArray("*");

        json.remove("__ctx__");
        json.remove("*");

        context = new PromotionContext(ctx);
        applyContext();

        // promotions holds the filterValid result. filterByState and the type split start from the
        // full parsed list, not from that result.
        final List list = parsePromotions(promotionsJson);
        promotions = filterValid(list);
        final List filteredPromotions = filterByState(list, preview);

        List[] result = splitByType(filteredPromotions);
        dynamicPromos = result[0];
        staticPromos = result[1];
        type3Promos = result[2];
        type4Promos = result[3];
        // splitByType never adds to the launcher list, so it starts empty.
        // PromotionCatalog.onLastReply fills it later from dynamic promotions.
        launcherPromos = result[4];

        // Only these three are sorted; staticPromos and type4Promos keep their parsed order.
        sortByPriority(dynamicPromos);
        sortByPriority(type3Promos);
        sortByPriority(launcherPromos);

        uriStats = buildUriStats(json);
    }

    /**
     * When preview is true, the input list itself is returned. Otherwise, with a stored state and
     * decideEnabled set, NEVER, SENT, OK and unlisted states are skipped, and MAYBE is kept only
     * while isSeeing is true. A null state keeps the promotion.
     */
    private List filterByState(List promotions, boolean preview) {
        final List filtered;

        if (preview) {
            filtered = promotions;
        } else {
            filtered = new LinkedList();

            for (Promotion promotion : (List<Promotion>) promotions) {
                final Outcome state = SdkConstants.getInstance().getOutcome(promotion.getPromotionId());

                Logger.log(promotion.getPromotionId() + " : state is [" + state + "]", getClass().getName(), 4);

                // When decideEnabled is false, every promotion is kept whatever its stored state.
                if (state != null && PromotionDecider.decideEnabled) {
                    switch (state) {
                        case NEVER:
                            Logger.log(String.format("SKIP Promo %s was already rejected!..",
                                    promotion.getPromotionId()), getClass().getName(), 4);

                            continue;
                        case MAYBE:
                            if (!SdkConstants.getInstance().isSeeing(promotion.getPromotionId())) {
                                Logger.log(String.format("SKIP Promo %s was seeing..",
                                        promotion.getPromotionId()), getClass().getName(), 4);
                                continue;
                            }
                            break;
                        case SENT:
                        case OK:
                            Logger.log(String.format("SKIP Promo %s was already accepted!",
                                    promotion.getPromotionId()), getClass().getName(), 4);
                            continue;
                        // Any other Outcome value also skips the promotion.
                        default:
                            continue;
                    }
                }

                filtered.add(promotion);
            }
        }
        return filtered;
    }

    /**
     * A JSONException at one index, from getJSONObject or from the Promotion constructor, skips
     * only that entry and parsing continues.
     */
    private List parsePromotions(JSONArray json) {
        List promotions = new LinkedList();

        for (int i = 0; i < json.length(); i++) {
            try {
                final JSONObject promotionJson = json.getJSONObject(i);
                final Promotion promotion = new Promotion(promotionJson);
                promotions.add(promotion);
            } catch (JSONException e) {
                Logger.log("getPromotions() error: %s", e.getMessage());
            }
        }

        return promotions;
    }

    /**
     * For each static promotion, looks up the top-level key equal to its id in decimal. Each entry
     * under that key is a URI key holding "ctr" and "median". For example, id 12 with
     * {"12":{"/home":{"ctr":0.3,"median":2}}} gives PromotionWeight("/home", 0.3, 2.0, 12). A
     * promotion without such a key makes getJSONObject throw, which is logged and skips only that
     * promotion.
     */
    private List buildUriStats(JSONObject json) {
        List uriStats = new LinkedList();

        for (Promotion sPromotion : (List<Promotion>) staticPromos) {
            try {
                final String key = "" + sPromotion.getPromotionId();
                final JSONObject uriJson = json.getJSONObject(key);

                if (uriJson != null) {
                    Iterator uriKeys = uriJson.keys();
                    String uriKey;
                    while (uriKeys.hasNext()) {
                        uriKey = (String) uriKeys.next();
                        final JSONObject keyJson = uriJson.getJSONObject(uriKey);

                        if (keyJson != null) {
                            // optDouble yields NaN when the field is missing or not numeric.
                            final double ctr = keyJson.optDouble("ctr");
                            final double median = keyJson.optDouble("median");
                            uriStats.add(new PromotionWeight(uriKey, ctr, median, sPromotion.getPromotionId()));
                        }
                    }

                }
            } catch (Exception e) {
                Logger.log("===ERR generateURIStaticalList : " + e.getLocalizedMessage(),
                        PromotionDataLoader.class.getName(), 6);
            }
        }

        return uriStats;

    }

    /**
     * Scale is pushed to SessionInfo only when present. Element filters are gathered from the
     * values, not the keys, of the filter object and passed on only when there is at least one.
     */
    private void applyContext() {
        if (context.getScale() != null) {
            SessionInfo.getInstance().setScale(context.getScale());
        }

        if (context.getElementFilters() != null) {
            List<String> filters = new LinkedList<>();
            JSONObject ctxFilterList = context.getElementFilters();
            final Iterator<String> iterator = ctxFilterList.keys();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                filters.add(ctxFilterList.optString(iterator.next()));
            }

            if (filters != null && filters.size() > 0) {
                WebViewsManager.getInstance().setElementFilters(filters);
            }
        }
    }

    /**
     * Type 4 goes to both static and type-4 lists, and type 3 to the type-3 list. Any other type
     * is placed by trigger: 0 is static, 1 is dynamic, and any other trigger is dropped. The array
     * order dynamic, static, type3, type4, launcher matches the indexes read in the constructor.
     */
    private List[] splitByType(List promotions) {

        final List<Promotion> dynamicPromos = new ArrayList<>();
        final List<Promotion> staticPromos = new ArrayList<>();
        final List<Promotion> type3Promos = new ArrayList<>();
        final List<Promotion> type4Promos = new ArrayList<>();
        final List<Promotion> launcherPromos = new ArrayList<>();
        Promotion promotion;

        for (int i = 0; i < promotions.size(); i++) {
            promotion = (Promotion) promotions.get(i);

            switch (promotion.getType()) {
                case 4:
                    staticPromos.add(promotion);
                    type4Promos.add(promotion);
                    break;

                case 3:
                    type3Promos.add(promotion);
                    break;

                default:
                    if (promotion.getTrigger() == 0) {
                        staticPromos.add(promotion);
                    } else if (promotion.getTrigger() == 1) {
                        dynamicPromos.add(promotion);
                    }

            }


        }
        return new List[]{dynamicPromos, staticPromos,
                type3Promos, type4Promos, launcherPromos};
    }

    /**
     * Keeps promotions with a non-empty key, plus those with trigger -1 even without a key.
     */
    private List filterValid(List promotions) {
        List<Promotion> filteredPromos = new LinkedList<>();
        Promotion promotion;

        for (Promotion promo : (List<Promotion>) promotions) {
            promotion = promo;
            Logger.log("PromotionMetaDataPojo : " + promotion.getPromotionId()
                    + " : key is [" + promotion.getKey() + "] , Trigger Is ["
                    + promotion.getTrigger() + "]", getClass().getName(), 4);
            if ((promotion.getKey() != null && !"".equals(promotion.getKey())) || promotion.getTrigger() == -1) {
                filteredPromos.add(promotion);
            }
        }
        return filteredPromos;
    }

    /**
     * In-place bubble sort into descending priority. Swapping only on strictly greater keeps equal
     * priorities in their original order; for example priorities 1, 3, 2 end as 3, 2, 1.
     */
    private void sortByPriority(List promotions) {
        final int listSize = promotions.size();
        Promotion temp;
        for (int i = 0; i < listSize; i++) {
            for (int j = 0; j < listSize - 1; j++) {
                if (((Promotion) promotions.get(j + 1)).getPriority() > ((Promotion) promotions.get(j)).getPriority()) {
                    temp = (Promotion) promotions.get(j + 1);
                    promotions.set(j + 1, promotions.get(j));
                    promotions.set(j, temp);
                }
            }

        }
    }
}
