/*
 * Takes the lists parsed by PromotionDataLoader and, in init, requests each promotion's content by
 * URL through the ApiClient. Each reply is applied to its Promotion, which is then indexed by
 * priority, id and key. Its widgets are scanned for links to other promotions, which are fetched
 * and indexed in turn, and image widgets are preloaded. loadedCount counts replies, successes and
 * errors alike, until it equals the number of requests. At that point onLastReply moves
 * LAUNCHER-class dynamic promotions into launcherPromos and hands control to
 * PromotionManager.applyMode. init also groups the loader's URI statistics by key, and the getters
 * return the catalog's own collections rather than copies.
 */
package abbi.io.abbisdk;

import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionCatalog {

    /**
     * Resolved from the ViewTracker singleton when the catalog is constructed, because field
     * initializers run before the constructor body.
     */
    private final ApiClient apiClient = ViewTracker.getInstance().getApiClient();

    /**
     * Promotion key to a List of Promotion, appended to by registerPromotion for every
     * successfully fetched top-level promotion.
     */
    private final Map promotionsByKey = new HashMap<>();
    private final PromotionDataLoader loader;

    /**
     * Priority value to a List of Promotion; a promotion is added only once per priority list.
     */
    private final LongSparseArray promotionsByPriority = new LongSparseArray<>();
    /**
     * Promotion id to Promotion. It covers fetched top-level promotions and also the linked
     * promotions found through widget cta links.
     */
    private final LongSparseArray promotionsById = new LongSparseArray<>();
    /**
     * PromotionWeight key to the List of weights sharing that key, filled by init from the
     * loader's uriStats.
     */
    private final LongSparseArray uriWeights = new LongSparseArray<>();
    /**
     * Ids of promotions fetched because a widget's cta pointed to them. They are kept in
     * promotionsById but not in the key or priority indexes.
     */
    private final Set linkedIds = new HashSet<>();

    private final List staticPromos;
    private final List dynamicPromos;
    private final List launcherPromos;
    private final List type3Promos;
    private final List type4Promos;
    private final List promotions;
    private final PromotionContext context;

    /**
     * Replies received so far from fetchContent, counting both onSuccess and onError, compared
     * with the request count to detect the final reply.
     */
    private int loadedCount;

    /**
     * The loader throws if the JSON lacks "__ctx__" or "*". The lists assigned here are the
     * loader's own list objects, so later changes such as onLastReply's moves are visible through
     * both.
     */
    PromotionCatalog(JSONObject object, boolean preview) throws Exception {
        loader = new PromotionDataLoader(object, preview);
        staticPromos = loader.staticPromos;
        dynamicPromos = loader.dynamicPromos;
        launcherPromos = loader.launcherPromos;
        type3Promos = loader.type3Promos;
        type4Promos = loader.type4Promos;
        promotions = loader.promotions;
        context = loader.context;
    }

    /**
     * Keeps the first promotion seen for each promotion id and preserves order; for example ids 5,
     * 7, 5 become 5, 7. If anything throws, the input list is returned unchanged.
     */
    private List<Promotion> removeDuplicates(List<Promotion> promotions) {
        final List<Promotion> promos = new LinkedList<>();
        try {
            final Set<Long> idsSet = new HashSet<>();
            for (Promotion idPromo : promotions) {
                if (!idsSet.contains(idPromo.getPromotionId())) {
                    idsSet.add(idPromo.getPromotionId());
                    promos.add(idPromo);
                }
            }
            promotions = promos;
        } catch (Exception e) {
            Logger.log("Err validatePromotionData ", new Object[]{e.getMessage()});
        }
        return promotions;
    }

    /**
     * Creates the list on the first weight for a key. Later weights are appended unless an equal
     * one is already present.
     */
    private synchronized void addUriWeight(long key, PromotionWeight weight) {
        List<PromotionWeight> weights = (List<PromotionWeight>) uriWeights.get(key);

        if (weights == null) {
            weights = new ArrayList<>();
            weights.add(weight);
            uriWeights.put(key, weights);
        } else if (!weights.contains(weight)) {
            weights.add(weight);
        }
    }

    /**
     * Same grouping pattern as addUriWeight, keyed by the promotion's priority as an int. A
     * promotion already in its priority list is not added again.
     */
    private synchronized void addByPriority(Integer priority, Promotion promotion) {
        List<Promotion> promotions = (List<Promotion>) promotionsByPriority.get(priority.intValue());

        if (promotions == null) {
            promotions = new ArrayList<>();
            promotions.add(promotion);
            promotionsByPriority.put(priority.intValue(), promotions);
        } else if (!promotions.contains(promotion)) {
            promotions.add(promotion);
        }
    }

    /**
     * size is the total number of requests made by fetchContents, so whichever reply raises
     * loadedCount to size triggers onLastReply. For example, with size 3, the third reply triggers
     * it, whatever its order or outcome.
     */
    private synchronized void fetchContent(String url, final Promotion promo, final int size) {
        fetchPromoData(url, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject res, Map headers) {
                // Every reply counts, an empty or unreadable one too, so applyMode is reached.
                loadedCount++;
                if (res != null) {
                    try {
                        // Stamps the catalog's promotion id into the reply before applyJson, so
                        // the applied JSON carries the id of the promotion that requested it.
                        res.put("promotion_id", promo.getPromotionId());
                        promo.applyJson(res);
                        // Seeded with this promotion's own id so a widget linking back to it does
                        // not fetch it again. The same set then travels through every nested link.
                        Set<Long> toBeFetched = new HashSet<>();
                        toBeFetched.add(promo.getPromotionId());
                        addByPriority(promo.getPriority(), promo);
                        promotionsById.put(promo.getPromotionId(), promo);
                        registerPromotion(promo);
                        handleContent(res, promo, toBeFetched);
                    } catch (Exception e) {
                        Logger.log("===ERR getPromotionContent " + e.getLocalizedMessage(), PromotionManager.class.getName(), 6);
                    }
                }

                // An exception thrown while applying the reply is caught above, so this check is
                // still reached and the count still advances.
                if (loadedCount == size) {
                    onLastReply();
                }
            }

            @Override
            public void onError(JSONObject res) {
                Logger.log("getPromotionContent#httpCallCompletedWithError() error. res: " + (res != null ? res.toString() : "no json"), new Object[0]);
                loadedCount++;
                if (loadedCount == size) {
                    onLastReply();
                }
            }
        });
    }

    /**
     * Runs after the last reply, whether it succeeded or failed. Dynamic promotions whose JSON
     * "cls" is "LAUNCHER" are moved to launcherPromos. Using iterator.remove() avoids a
     * ConcurrentModificationException while the list is being walked.
     */
    private void onLastReply() {
        final Iterator<Promotion> iterator = dynamicPromos.iterator();

        while (iterator.hasNext()) {
            final Promotion dynamicPromo = iterator.next();
            final JSONObject json = dynamicPromo.getJson();
            // optString returns an empty string when "cls" is absent, so promotions without it
            // stay in dynamicPromos.
            if (json.optString("cls").equals("LAUNCHER")) {
                launcherPromos.add(dynamicPromo);
                iterator.remove();
            }
        }

        // Called after the launcher moves, so applyMode runs with launcherPromos and dynamicPromos
        // already updated.
        PromotionManager.getInstance().applyMode();
    }

    /**
     * Passes the shared toBeFetched set down, so links are followed recursively without requesting
     * the same id twice in one walk.
     */
    private void handleContent(JSONObject res, Promotion promo, Set<Long> toBeFetched) {
        // type 6 promotions keep their widgets inside "steps"
        if (promo.getType() != 6) {
            handleWidgets(res, toBeFetched);
        } else {
            handleWalkthroughSteps(res, toBeFetched);
        }
    }

    /**
     * Without a "steps" array nothing is scanned. A step that is not a JSON object stops the walk,
     * so widgets in later steps are not processed.
     */
    private void handleWalkthroughSteps(JSONObject res, Set<Long> toBeFetched) {
        try {
            JSONArray steps = res.optJSONArray("steps");
            if (steps == null) {
                return;
            }

            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.optJSONObject(i);
                if (step == null) {
                    Logger.warn("no object while parsing walkthrough. index: %s. json: %s", i, res.toString());
                    return;
                }

                handleWidgets(step, toBeFetched);
            }
        } catch (Exception e) {
            Logger.log("===ERR handleLinkedPromotions " + e.getLocalizedMessage(), PromotionManager.class.getName(), 6);
        }
    }

    /**
     * A null list does nothing. Every request receives the same list size as its target count for
     * loadedCount.
     */
    private void fetchContents(List<Promotion> promotions) {
        if (promotions != null) {
            for (Promotion promotion : promotions) {
                fetchContent(promotion.getUrl(), promotion, promotions.size());
            }
        }
    }

    /**
     * For each entry under "widgets", a promotion URL or safe-start cta yields a target id. That
     * promotion is fetched unless already in toBeFetched. The fetched promotion is indexed by id,
     * recorded in linkedIds and passed to handleContent, so links are followed to any depth while
     * toBeFetched stops cycles. Image widgets have their URL preloaded.
     */
    private void handleWidgets(JSONObject res, final Set<Long> toBeFetched) {
        try {
            final JSONObject widgets = res.optJSONObject("widgets");

            if (widgets != null) {
                final Iterator<String> keys = widgets.keys();

                while (keys.hasNext()) {
                    final String key = keys.next();
                    final JSONObject widget = widgets.optJSONObject(key);

                    final String cta = widget.optString("cta", "");
                    if (ClickHandler.isPromotionUrl(cta) || ClickHandler.isSafeStartUrl(cta)) {
                        String idString = "";

                        if (ClickHandler.isPromotionUrl(cta)) {
                            final String[] split = cta.split("promotion/");
                            if (split.length > 1) {
                                idString = split[1];
                            }
                        } else {
                            final SafeStartLink safeStartLink = ClickHandler.parseSafeStart(cta);
                            if (safeStartLink != null) {
                                idString = safeStartLink.getTargetId();
                            }
                        }

                        // Long.valueOf throws NumberFormatException when idString is empty or not
                        // numeric. The outer catch then logs it, and the remaining widgets of this
                        // object are not processed.
                        final long promoId = Long.valueOf(idString);
                        // Ids of zero or below are ignored. The id is added before the request, so
                        // another widget naming the same id in this walk is skipped even before
                        // the reply arrives.
                        if (promoId > 0 && !toBeFetched.contains(promoId)) {
                            toBeFetched.add(promoId);

                            ViewTracker.getInstance().fetchPromotion(promoId, new ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject res, Map headers) {
                                    try {
                                        if (res != null) {
                                            // Both "promotion_id" and "_id" are set to the linked
                                            // id before the Promotion is built from this reply.
                                            res.put("promotion_id", promoId);
                                            res.put("_id", promoId);
                                            final Promotion promotion = new Promotion(res);
                                            promotion.applyJson(res);

                                            promotionsById.put(promotion.getPromotionId(), promotion);
                                            linkedIds.add(promotion.getPromotionId());

                                            handleContent(res, promotion, toBeFetched);
                                        } else {
                                            Logger.log("content promotion of id %s returned empty.", promoId);
                                        }
                                    } catch (Exception e) {
                                        Logger.log("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(),
                                                PromotionManager.class.getName(), 6);
                                    }
                                }

                                @Override
                                public void onError(JSONObject res) {
                                    // Only logs; the id stays in toBeFetched, so it is not
                                    // requested again during this walk.
                                    Logger.log("Couldn't get promotion: %s", widget.toString());
                                }
                            });
                        }
                    }

                    // A widget without "type" reads as "-1", so it is not treated as an image.
                    final String type = widget.optString("type", "-1");
                    if ("img".equals(type)) {
                        final String url = widget.optString("url");

                        if (url != null && !"".equals(url)) {
                            BitmapLoader.getInstance().preload(url);
                        }
                    }


                }
            }
        } catch (Exception e) {
            Logger.log("Error: %s" + e.getMessage(), new Object[0]);
        }
    }

    /**
     * Returns null for an id that has not been indexed yet, including before its reply has
     * arrived.
     */
    public Promotion getPromoById(long key) {
        return (Promotion) promotionsById.get(key);
    }

    /**
     * Gathers every list, with type-4 promotions included through staticPromos, and drops
     * duplicate ids, because promotions overlaps the typed lists. With nothing to fetch, no reply
     * would ever reach onLastReply, so applyMode is called directly.
     */
    public void init() {
        List<Promotion> allPromos = new LinkedList<>();
        allPromos.addAll(dynamicPromos);
        allPromos.addAll(type3Promos);
        allPromos.addAll(staticPromos);
        allPromos.addAll(promotions);
        allPromos.addAll(launcherPromos);

        if (allPromos.size() == 0) {
            PromotionManager.getInstance().applyMode();
            return;
        }

        allPromos = removeDuplicates(allPromos);
        fetchContents(allPromos);
        final List<PromotionWeight> tempURIHistoricalData = loader.uriStats;

        if (tempURIHistoricalData == null) {
            Logger.log("init() stopped. tempURIHistoricalData=null.", new Object[0]);
            return;
        }

        // Groups the loader's weights by their key; a weight equal to one already stored under the
        // key is skipped.
        for (PromotionWeight pWeight : tempURIHistoricalData) {
            addUriWeight(pWeight.getKey(), pWeight);
        }
    }

    /**
     * Appends without a duplicate check, so a promotion registered twice appears twice in its
     * key's list.
     */
    public void registerPromotion(Promotion promotion) {
        if (promotionsByKey.containsKey(promotion.getKey())) {
            final List<Promotion> promotions = (List<Promotion>) promotionsByKey.get(promotion.getKey());
            promotions.add(promotion);
        } else {
            List<Promotion> newList = new LinkedList<>();
            newList.add(promotion);
            promotionsByKey.put(promotion.getKey(), newList);
        }
    }

    /**
     * Wraps the caller's callback so failures are logged with the URL first. An exception thrown
     * while starting the request is logged here, and neither callback method is then called.
     */
    public void fetchPromoData(final String url, final ResponseCallback callback) {
        try {
            apiClient.fetch(SessionInfo.getInstance().buildPayload(), url, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject res, Map headers) {
                    callback.onSuccess(res, headers);
                }

                @Override
                public void onError(JSONObject res) {
                    Logger.log("Failed to get promotion data of url '%s'. res: %s", url, res != null ? res.toString() : "{}");
                    callback.onError(res);
                }
            });
        } catch (Exception e) {
            Logger.log(e);
            Logger.log("==ERR Failed to parse promotion" + e.getLocalizedMessage(), ApiClient.class.getName(), 6);
        }
    }

    public PromotionContext getContext() {
        return context;
    }

    /**
     * Searches only staticPromos and cancels every promotion whose id matches, not just the first.
     */
    public void cancelPromotion(long promoId) {
        for (Promotion promo : (List<Promotion>) staticPromos) {
            if (promo.getPromotionId() == promoId) {
                promo.cancel();
            }
        }
    }

    /**
     * These getters hand out the catalog's live collections, so callers that modify them change
     * the catalog's state.
     */
    public LongSparseArray getUriWeights() {
        return uriWeights;
    }

    public Set getLinkedIds() {
        return linkedIds;
    }

    public List getType4Promos() {
        return type4Promos;
    }

    public Map getPromotionsByKey() {
        return promotionsByKey;
    }

    public List getType3Promos() {
        return type3Promos;
    }

    public List getStaticPromos() {
        return staticPromos;
    }

    public List getDynamicPromos() {
        return dynamicPromos;
    }

    public List getLauncherPromos() {
        return launcherPromos;
    }

    public List<Promotion> getPromotions() {
        return promotions;
    }
}
