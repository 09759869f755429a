// Part of the backend stand-in: the plans on sale (stubs/data/plans.json) and the purchases. A
// purchase is recorded as a subscription only when the payment service confirms its transaction
// (BillingStandIn) or when it names a coupon of the plan; each transaction counts once. No coupon
// is issued unless a test's own call to issueCoupon adds one.
package com.dordavia.sling.stubs.backend;

import com.dordavia.sling.network.ApiEndpoints.ApiEndpoint;
import com.dordavia.sling.stubs.billing.BillingStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PlanRoutes {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** The subscriptions of each user. */
    private static final Map<String, JsonArray> subscriptions = new HashMap<>();
    /** Transactions (and coupon uses, per user) already turned into a subscription. */
    private static final Set<String> usedTransactions = new HashSet<>();
    /** Coupon codes and the plan id each pays for. */
    private static final Map<String, Integer> coupons = new HashMap<>();

    /** For tests: issues a coupon code that pays for the plan. */
    public static synchronized void issueCoupon(String code, int planId) {
        coupons.put(code.toLowerCase(), planId);
    }

    public static void install() {
        Backend.route(ApiEndpoint.POST_GET_PLANS, new Backend.Route() {
            @Override
            public Backend.Reply handle(String body) {
                JsonObject data = Backend.loadJson("plans.json").getAsJsonObject();
                data.add("subscriptions", subscriptionsOf(Backend.json(body).get("userName").getAsString()).deepCopy());
                return Backend.Reply.envelope(200, data);
            }
        });
        Backend.route(ApiEndpoint.POST_SAVE_PURCHASE, new Backend.UserRoute() {
            @Override
            protected Backend.Reply handle(JsonObject purchase, Users.User user) {
                String userName = user.userName;
                JsonObject data = Backend.loadJson("plans.json").getAsJsonObject();
                JsonObject plan = Backend.find(data.getAsJsonArray("plans"), "planId", purchase.get("planId").getAsString());
                String transactionId = Backend.str(purchase, "transactionId");
                if (plan == null || transactionId == null) {
                    return Backend.Reply.http(400, null);
                }
                boolean coupon = "coupon".equals(purchase.get("paymentMode").getAsString());
                String key = coupon ? "coupon:" + userName + ":" + transactionId.toLowerCase() : transactionId;
                synchronized (subscriptions) {
                    boolean paid = coupon ? couponFits(transactionId, plan)
                            : BillingStandIn.isPaid(transactionId);
                    if (!paid || !usedTransactions.add(key)) {
                        return Backend.Reply.http(402, null);
                    }
                    long now = System.currentTimeMillis();
                    JsonObject subscription = new JsonObject();
                    subscription.addProperty("userName", userName);
                    subscription.add("planId", plan.get("planId"));
                    subscription.add("planTypeId", plan.get("planTypeId"));
                    subscription.addProperty("subscriptionStartTs", now);
                    subscription.addProperty("subscriptionExipryTs", now + plan.get("planValidity").getAsLong() * DAY_MS);
                    subscription.addProperty("userPlanSubscriptionStatus", 1);
                    subscription.addProperty("isSubscription", 1);
                    for (String field : new String[]{"catalogueId", "categoryId", "productId"}) {
                        subscription.add(field, purchase.get(field));
                    }
                    subscriptionsOf(userName).add(subscription);
                    return Backend.Reply.envelope(200, subscriptionsOf(userName));
                }
            }
        });
    }

    /** Whether the user has a subscription that has not expired (asked by LiveChatRoutes). */
    static boolean hasActiveSubscription(String userName) {
        synchronized (subscriptions) {
            for (JsonElement subscription : subscriptionsOf(userName)) {
                if (subscription.getAsJsonObject().get("subscriptionExipryTs").getAsLong() > System.currentTimeMillis()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonArray subscriptionsOf(String userName) {
        synchronized (subscriptions) {
            JsonArray list = subscriptions.get(userName);
            if (list == null) {
                list = new JsonArray();
                subscriptions.put(userName, list);
            }
            return list;
        }
    }

    private static synchronized boolean couponFits(String code, JsonObject plan) {
        Integer planId = coupons.get(code.toLowerCase());
        return planId != null && planId == plan.get("planId").getAsInt();
    }
}
