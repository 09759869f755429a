/*
 * Serves a product's chapters from the local chapter table and, when the table has none for that
 * product, asks the server for them once per run. getChapters reads the table and may call
 * fetchChapters, which marks the product in requested before posting. The reply comes back on
 * channel 3 as event CatalogueManager.REQ_CHAPTERS, and eventNotify stores the chapters under the
 * product id the reply carries. A caller gets an empty list at first and has to read again after
 * (8,155).
 */
package com.dordavia.sling.livechat;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.network.ApiResponse;
import com.dordavia.sling.ui.Analytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The chapters (with their topics) of each product: read from the chapter table, fetched from the
 * server the first time a product has none. Publishes (8,155) when they arrive, (8,156) on failure.
 */
public class ChapterManager implements EventListener {

    private static ChapterManager instance;

    /** Products asked for in this run, so a product without chapters is not asked for again. */
    private final Set<Integer> requested = new HashSet<Integer>();

    private ChapterManager() {
        // Registers for replies on channel 3; without this, eventNotify never receives the chapter
        // reply.
        EventBus.getInstance().getChannel(3).register(this, 1000);
    }

    public static synchronized ChapterManager getInstance() {
        if (instance == null) {
            instance = new ChapterManager();
        }
        return instance;
    }

    /** The stored chapters; when there are none yet they are fetched and an empty list is returned. */
    public ArrayList<Chapter> getChapters(int productId) {
        ArrayList<Chapter> chapters = CatalogueManager.read(Chapter.class, "SELECT * FROM chapter WHERE productId=? ORDER BY sortKey", String.valueOf(productId));
        // Checking requested means repeated reads of an empty product post only one request;
        // clear() allows a new one.
        if (chapters.isEmpty() && !requested.contains(productId)) {
            fetchChapters(productId);
        }
        return chapters;
    }

    public void fetchChapters(int productId) {
        // The product is marked before posting, so a failed reply still blocks a second request
        // until clear() runs.
        requested.add(productId);
        CatalogueManager.post(ApiEndpoints.ApiEndpoint.POST_GET_CHAPTERS, "productId", String.valueOf(productId), CatalogueManager.REQ_CHAPTERS);
    }

    void clear() {
        requested.clear();
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Replies to any other request on the channel are returned with 3 and left untouched.
        if (eventId != CatalogueManager.REQ_CHAPTERS) {
            return 3;
        }
        JsonElement reply = ((ApiResponse) data).getData();
        // A missing reply or one that is not an object counts as a failure, and nothing is stored.
        if (reply == null || !reply.isJsonObject()) {
            Analytics.track(8, 156, null);
            return 1;
        }
        JsonObject product = reply.getAsJsonObject();
        // The product id comes from the reply and not from requested, so the stored rows match
        // what the server answered.
        CatalogueManager.store("chapter", product.getAsJsonArray("chapters"), "productId", product.get("productId").getAsString());
        Analytics.track(8, 155, null);
        return 1;
    }
}
