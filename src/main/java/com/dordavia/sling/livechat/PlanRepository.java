/*
 * Keeps a local copy of the plans on sale and of the signed-in user's subscriptions, and answers
 * purchase questions from it with SQL counts. syncPlans or refreshPlans posts a request under
 * REQUEST_GET_PLANS. The reply arrives later in eventNotify through the registration made in the
 * constructor. There storePlans wipes the plan tables, rewrites them through store and saves the
 * payment items in preferences before 108 is tracked. Queries go through readRow and count against
 * the shared MasterDatabase, so answers reflect the last stored reply until the next one lands.
 */
package com.dordavia.sling.livechat;

import android.content.ContentValues;
import android.database.Cursor;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.network.ApiResponse;
import com.dordavia.sling.network.RequestSender;
import com.dordavia.sling.ui.Analytics;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The plans on sale and the signed-in user's subscriptions, fetched from the backend into the
 * plan, fortumo_config, product_plan_mapping and user_plan_subscription tables. Publishes 108
 * (plans loaded) or 109 (plans not loaded) on channel 8.
 */
public class PlanRepository implements EventListener {

    /**
     * Ties the posted request to its reply in eventNotify; any other event id is passed over
     * there.
     */
    public static final int REQUEST_GET_PLANS = 9201;
    private static final String TAG = "PlanRepository";
    // Plan type of the premium plan, which unlocks the whole catalogue.
    private static final int PLAN_TYPE_PREMIUM = 1;

    /**
     * Only these keys of each backend plan object are written; store drops every other key.
     */
    private static final String[] PLAN_COLUMNS = {"planId", "planName", "planDescription", "planValidity",
            "planAmount", "noOfLiveSessions", "planTypeId", "skuId", "promotionalPlanAmount", "noOfBotSessions",
            "fortumoConfigId", "offer", "summary", "sortKey"};
    private static final String[] FORTUMO_COLUMNS = {"fortumoConfigId", "serviceId", "appSecret", "productName"};
    private static final String[] MAPPING_COLUMNS = {"planId", "productId", "isAvailable"};
    /**
     * Rows keep userName, which storeSubscriptions deletes by, and planTypeId, which isSubscribed
     * filters on.
     */
    private static final String[] SUBSCRIPTION_COLUMNS = {"userName", "planId", "subscriptionStartTs", "subscriptionExipryTs",
            "completedLiveSessionCount", "userPlanSubscriptionStatus", "catalogueId", "categoryId", "productId",
            "completedBotSessionCount", "isSubscription", "planTypeId"};

    /**
     * Created with the class, so the registration in the constructor happens on first use of
     * PlanRepository.
     */
    private static PlanRepository instance = new PlanRepository();

    private MasterDatabase db = MasterDatabase.getInstance();

    private PlanRepository() {
        // Registers on channel 3 with the value 1000 so that the plans reply reaches eventNotify;
        // without it, fetched plans would never be stored.
        EventBus.getInstance().getChannel(3).register(this, 1000);
    }

    public static PlanRepository getInstance() {
        return instance;
    }

    /**
     * Fetches the plans when forced or when none are stored; otherwise reports the stored ones (108).
     */
    public void syncPlans(boolean force) {
        // Example: with no stored plans and force false, count gives 0, so fetch is true and the
        // backend is asked. With stored plans and force false, refreshPlans only tracks 108.
        refreshPlans(true, force || count("SELECT COUNT(*) FROM plan", new String[0]) == 0);
    }

    /**
     * fetch asks the backend (108/109 follow its reply); without it, notify reports the stored plans.
     */
    public void refreshPlans(boolean notify, boolean fetch) {
        if (fetch) {
            // The body is a JSON object with one field, userName, holding the signed-in user's
            // name.
            String data = JsonUtils.toJson(JsonUtils.toJsonObject("userName", UserManager.getInstance().getSelfUserName()));
            // Nothing is tracked here after sending; 108 or 109 follows only when eventNotify
            // receives the reply for REQUEST_GET_PLANS.
            RequestSender.send(ApiEndpoints.ApiEndpoint.POST_GET_PLANS.getUrl(), data, RequestSender.jsonHeaders(), REQUEST_GET_PLANS, false, true);
        } else if (notify) {
            Analytics.track(8, 108, null);
        }
    }

    public Plan getPlanById(int planId) {
        // Null when no stored plan has that id.
        JsonObject plan = readRow("SELECT * FROM plan WHERE planId = ?", new String[]{String.valueOf(planId)});
        if (plan == null) {
            return null;
        }
        // The Fortumo row is nested under fortumoConfig, so the JSON-to-Plan mapping fills
        // Plan.fortumoConfig along with the plan's own columns.
        if (plan.has("fortumoConfigId")) {
            plan.add("fortumoConfig", readRow("SELECT * FROM fortumo_config WHERE fortumoConfigId = ?",
                    new String[]{plan.get("fortumoConfigId").getAsString()}));
        }
        return JsonUtils.fromJson(plan.toString(), Plan.class);
    }

    /**
     * The plan that unlocks the given product (-1: none), else the premium plan; null without plans.
     */
    public Plan getPlanToBuy(int productId) {
        // Among the available mappings for the product, the plan with the lowest sortKey wins. For
        // example, if plans 3 (sortKey 2) and 7 (sortKey 1) are both mapped, the result is plan 7.
        JsonObject row = readRow("SELECT p.planId FROM plan p JOIN product_plan_mapping m ON m.planId = p.planId"
                + " WHERE m.productId = ? AND m.isAvailable = 1 ORDER BY p.sortKey LIMIT 1", new String[]{String.valueOf(productId)});
        if (row == null) {
            // Used when no available mapping exists: the premium plan with the lowest sortKey.
            row = readRow("SELECT planId FROM plan WHERE planTypeId = ? ORDER BY sortKey LIMIT 1",
                    new String[]{String.valueOf(PLAN_TYPE_PREMIUM)});
        }
        // Reloads the chosen plan through getPlanById so that it comes back with its Fortumo
        // configuration.
        return row == null ? null : getPlanById(row.get("planId").getAsInt());
    }

    /** A premium plan (one that unlocks the whole catalogue) is on sale. */
    public boolean isPremiumPlan() {
        return count("SELECT COUNT(*) FROM plan WHERE planTypeId = ?", new String[]{String.valueOf(PLAN_TYPE_PREMIUM)}) > 0;
    }

    /** A subscriber's plans screen shows the subscription (description and points), not a price. */
    public boolean isCatalogueMode() {
        // Gives the same answer as isSubscribed: an unexpired premium subscription.
        return isSubscribed();
    }

    /** A purchase now is the upgrade to premium. */
    public boolean isPremiumUpgrade() {
        // Example: a premium plan is stored and the user holds no unexpired premium subscription,
        // so this is true; once the user subscribes it turns false.
        return isPremiumPlan() && !isSubscribed();
    }

    /** The signed-in user holds an unexpired premium subscription, which unlocks the whole catalogue. */
    public boolean isSubscribed() {
        // Expiry is compared with the current time in milliseconds; a subscription whose expiry
        // equals now no longer counts.
        return count("SELECT COUNT(*) FROM user_plan_subscription WHERE userName = ? AND subscriptionExipryTs > ? AND planTypeId = ?",
                new String[]{UserManager.getInstance().getSelfUserName(), String.valueOf(System.currentTimeMillis()),
                        String.valueOf(PLAN_TYPE_PREMIUM)}) > 0;
    }

    /** The signed-in user has an unexpired subscription to a plan that costs money. */
    public boolean isPaidSubscription() {
        // Joins to plan for the price, so a subscription whose plan is no longer stored is not
        // counted.
        return count("SELECT COUNT(*) FROM user_plan_subscription s JOIN plan p ON p.planId = s.planId"
                        + " WHERE s.userName = ? AND s.subscriptionExipryTs > ? AND p.planAmount > 0",
                new String[]{UserManager.getInstance().getSelfUserName(), String.valueOf(System.currentTimeMillis())}) > 0;
    }

    /**
     * Replaces the stored subscriptions of the signed-in user with the given ones (backend rows).
     */
    void storeSubscriptions(JsonArray subscriptions) {
        // Only the signed-in user's rows are removed, so other users' stored subscriptions
        // survive; a null array then leaves this user with none.
        db.delete("user_plan_subscription", "userName = ?", new String[]{UserManager.getInstance().getSelfUserName()});
        store("user_plan_subscription", SUBSCRIPTION_COLUMNS, subscriptions);
    }

    private void storePlans(JsonObject data) {
        // All three tables are emptied before writing, so plans or mappings left out of the reply
        // disappear, and a missing array leaves its table empty.
        db.delete("plan", null, null);
        db.delete("fortumo_config", null, null);
        db.delete("product_plan_mapping", null, null);
        store("plan", PLAN_COLUMNS, data.getAsJsonArray("plans"));
        store("fortumo_config", FORTUMO_COLUMNS, data.getAsJsonArray("fortumoConfigs"));
        store("product_plan_mapping", MAPPING_COLUMNS, data.getAsJsonArray("productPlanMapping"));
        storeSubscriptions(data.getAsJsonArray("subscriptions"));
        // paymentItems is kept whole as JSON text in preferences under PAYMENT_ITEMS, not in a
        // table.
        Preferences.getInstance().putString("PAYMENT_ITEMS", JsonUtils.toJson(data.getAsJsonArray("paymentItems")));
    }

    /**
     * Writes the named columns of each row; a non-primitive value (e.g. the summary points) is kept as
     * its JSON text.
     */
    private void store(String table, String[] columns, JsonArray rows) {
        // A missing array in the reply writes nothing.
        if (rows == null) {
            return;
        }
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            ContentValues values = new ContentValues();
            for (String column : columns) {
                JsonElement value = row.get(column);
                // Absent keys and JSON nulls are left out of the values, so this row supplies
                // nothing for those columns.
                if (value != null && !value.isJsonNull()) {
                    // Example: {"planId":5,"summary":[{"point":"x"}]} gives planId "5" and, for
                    // summary, the text [{"point":"x"}].
                    values.put(column, value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
            // One replace per row. An element that is not an object makes getAsJsonObject throw
            // before any part of that row is written.
            db.replace(table, null, values);
        }
    }

    private JsonObject readRow(String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        // Only the first row is read: extra rows are ignored and an empty result gives null. The
        // cursor is closed before returning.
        JsonObject row = cursor.moveToFirst() ? CatalogueManager.toJson(cursor) : null;
        cursor.close();
        return row;
    }

    /** The first column of the first row (a COUNT), 0 without rows. */
    static int count(String sql, String[] args) {
        Cursor cursor = MasterDatabase.getInstance().rawQuery(sql, args);
        // Example: COUNT(*) on an empty table gives one row holding 0; a query that returns no
        // rows also gives 0.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Returns 3 for every other event id, and 1 once the plans reply has been handled.
        if (eventId != REQUEST_GET_PLANS) {
            return 3;
        }
        JsonElement reply = ((ApiResponse) data).getData();
        // Any reply that is not a JSON object, including a missing one, counts as a failure and
        // leaves the stored plans untouched.
        if (reply != null && reply.isJsonObject()) {
            storePlans(reply.getAsJsonObject());
            Analytics.track(8, 108, null);
        } else {
            Logger.log(6, TAG, "Plans not loaded");
            Analytics.track(8, 109, null);
        }
        return 1;
    }
}
