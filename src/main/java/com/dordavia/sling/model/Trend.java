/*
 * Holds one topic's ids and int flags, and decides whether the topic is locked for the signed-in
 * user. Only isTrendLocked reads a flag, and it treats exactly 1 as locked. The check queries the
 * subscription table through MasterDatabase on every call, with no caching.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.database.MasterDatabase;

import java.io.Serializable;

/**
 * A topic (table topic): one bot script of a chapter.
 */
public class Trend implements Serializable {
    private int trendId;
    private String topic;
    private String botFileName;
    private int isLockedTrend;
    private int isLearnBot;
    private int isTestBot;
    private int isSeparator;
    private int chapterId;

    public int getTrendId() {
        return trendId;
    }

    public String getTopic() {
        return topic;
    }

    public String getBotFileName() {
        return botFileName;
    }

    public int getIsLearnBot() {
        return isLearnBot;
    }

    public int getIsTestBot() {
        return isTestBot;
    }

    public int getIsSeparator() {
        return isSeparator;
    }

    public int getChapterId() {
        return chapterId;
    }

    /**
     * A locked topic opens only for a user with a running subscription to its product, category
     * or catalogue.
     */
    public boolean isTrendLocked(int catalogueId, int categoryId, int productId) {
        // Any value other than 1, including 0 or an unset field, means unlocked, and the database
        // is not touched.
        if (isLockedTrend != 1) {
            return false;
        }
        // A row counts only if it belongs to the current user, expires later than now in
        // milliseconds, and matches any one of the three ids. For example, a subscription to
        // product 7 opens a topic in product 7 whatever its category or catalogue.
        Cursor cursor = MasterDatabase.getInstance().rawQuery("SELECT planId FROM user_plan_subscription WHERE userName=? AND subscriptionExipryTs>? AND (productId=? OR categoryId=? OR catalogueId=?)",
                new String[]{UserManager.getInstance().getSelfUserName(), String.valueOf(System.currentTimeMillis()),
                        String.valueOf(productId), String.valueOf(categoryId), String.valueOf(catalogueId)});
        // Only whether any row exists matters, and the cursor is closed before the method returns.
        boolean subscribed = cursor.getCount() > 0;
        cursor.close();
        return !subscribed;
    }
}
