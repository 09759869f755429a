/*
 * Keeps the catalogue tree in the database and serves it back as beans and view models.
 * fetchCatalogue and fetchBotsList send a one-field JSON body through post. The replies reach
 * eventNotify on bus channel 3 under the request id, and store writes each JSON row, and its
 * nested arrays in turn, into the matching table. read turns query rows back into gson beans
 * through toJson. CATALOGUE_DATA_TS in Preferences records the last stored fetch, which
 * updateCatalogues reads and clearCache resets. The CURRENT_* preference keys and pendingRefreshId
 * hold the user's selection.
 */
package com.dordavia.sling.livechat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.common.framework.events.EventBus;
import com.common.framework.events.EventListener;
import com.common.framework.logging.Logger;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.BotStats;
import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.catalogue.HelpItem;
import com.dordavia.sling.model.catalogue.PaymentReminderItem;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.network.ApiEndpoints;
import com.dordavia.sling.network.ApiResponse;
import com.dordavia.sling.network.RequestSender;
import com.dordavia.sling.ui.Analytics;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.Preferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The catalogue (catalogues, categories, products) and its topics: fetched from the server into the
 * catalogue tables of MasterDatabase, read back from there, and the user's current selection.
 * Publishes (8,153)/(8,154) after a catalogue fetch and (8,155)/(8,156) after a topics fetch.
 */
public class CatalogueManager implements EventListener {

    private static final String TAG = "CatalogueManager";
    /**
     * Request ids come back as the event ids of channel 3 replies, so they must differ from those
     * of other channel 3 listeners, such as ConfigManager's 9180 and 9181.
     */
    static final int REQ_CATALOGUE = 9190;
    static final int REQ_CHAPTERS = 9191;
    static final int REQ_BOTS_LIST = 9192;
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static final long CATALOGUE_MAX_AGE = 60 * 60 * 1000L;
    /** Nested arrays of a server reply and the table their rows go to. */
    private static final String[][] CHILDREN = {{"categories", "category"}, {"products", "product"},
            {"chapters", "chapter"}, {"topics", "topic"}};

    private static CatalogueManager instance;

    /**
     * Set by handleDeepLink and kept until clearPlanLink; null while no link is waiting.
     */
    private String planLink;
    /**
     * -1 means no product waits for a progress refresh. selectTrend and setPendingRefreshId
     * overwrite it.
     */
    private int pendingRefreshId = -1;

    private CatalogueManager() {
        // Registration happens when the instance is built, so it always comes before any request
        // this class sends.
        EventBus.getInstance().getChannel(3).register(this, 1000);
    }

    public static synchronized CatalogueManager getInstance() {
        if (instance == null) {
            instance = new CatalogueManager();
        }
        return instance;
    }

    /** Asks the server for the catalogue; the reply is stored and announced as event 153 or 154. */
    public void fetchCatalogue() {
        // The body holds the self user name under userName, and eventNotify handles the reply as
        // REQ_CATALOGUE.
        post(ApiEndpoints.ApiEndpoint.POST_GET_CATALOGUE, "userName", UserManager.getInstance().getSelfUserName(), REQ_CATALOGUE);
    }

    /**
     * Fetches the catalogue when it is missing or older than an hour, else reports it as current
     * and, as after a fetch, syncs its plans (events 108/109 rebuild the list).
     */
    public void updateCatalogues() {
        // A missing timestamp reads as 0, which makes age the whole current epoch time and forces
        // a fetch; clearCache relies on this. A catalogue stored 30 minutes ago gives 1,800,000
        // ms, under the limit.
        long age = System.currentTimeMillis() - Preferences.getInstance().getLong("CATALOGUE_DATA_TS", 0L);
        // An empty catalogue table forces a fetch even when the timestamp is fresh.
        if (age > CATALOGUE_MAX_AGE || getCatalogues().isEmpty()) {
            fetchCatalogue();
        } else {
            Analytics.track(8, 153, null);
            // Plans are synced on both paths, so the rebuild that follows the plans happens
            // whether or not the network fetch ran.
            PlanRepository.getInstance().syncPlans(false);
        }
    }

    public void resetCatalogueState() {
        fetchCatalogue();
    }

    /** Forgets the stored catalogue and topics (after the user's group changed). */
    public void clearCache() {
        MasterDatabase db = MasterDatabase.getInstance();
        // Empties all five catalogue tables. The zero timestamp below then makes the next
        // updateCatalogues fetch.
        for (String table : new String[]{"topic", "chapter", "product", "category", "catalogue"}) {
            db.delete(table, null, null);
        }
        Preferences.getInstance().putLong("CATALOGUE_DATA_TS", 0L);
        ChapterManager.getInstance().clear();
    }

    /** Fetches the topics of the selected product again. */
    public void fetchTopics() {
        // -1 means no product is selected, and then nothing is requested.
        int productId = Preferences.getInstance().getInt("CURRENT_PRODUCT_ID", -1);
        if (productId != -1) {
            ChapterManager.getInstance().fetchChapters(productId);
        }
    }

    /** Asks for the topics of every product of a catalogue. */
    public void fetchBotsList(int catalogueId) {
        post(ApiEndpoints.ApiEndpoint.POST_GET_BOTS_LIST, "catalogueId", String.valueOf(catalogueId), REQ_BOTS_LIST);
    }

    static void post(ApiEndpoints.ApiEndpoint endpoint, String key, String value, int requestId) {
        // The body is a one-key JSON object whose value is always a string, so catalogueId 12 is
        // sent as "12".
        RequestSender.send(endpoint.getUrl(), JsonUtils.toJsonObject(key, value).toString(), RequestSender.jsonHeaders(), requestId, false);
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Returning 3 (EVENT_NOT_HANDLED) lets channel 3 delivery go on to the next listener.
        if (eventId != REQ_CATALOGUE && eventId != REQ_BOTS_LIST) {
            return 3;
        }
        JsonElement reply = ((ApiResponse) data).getData();
        boolean catalogue = eventId == REQ_CATALOGUE;
        // A missing or non-object body counts as a failure: nothing is stored, and the request's
        // failure event (154 or 156) is raised.
        if (reply == null || !reply.isJsonObject()) {
            Logger.log(6, TAG, "request " + eventId + " failed");
            Analytics.track(8, catalogue ? 154 : 156, null);
            // Returns 1 (EVENT_CONSUMED) even on failure, so no later channel 3 listener sees this
            // reply.
            return 1;
        }
        JsonObject object = reply.getAsJsonObject();
        if (catalogue) {
            MasterDatabase db = MasterDatabase.getInstance();
            // Old product, category and catalogue rows are removed so that entries dropped by the
            // server do not linger. Chapter and topic rows are left as they are.
            for (String table : new String[]{"product", "category", "catalogue"}) {
                db.delete(table, null, null);
            }
            // Writes the catalogue rows with no parent column; store follows their nested
            // categories and products through CHILDREN.
            store("catalogue", object.getAsJsonArray("catalogues"), null, null);
            // Stamped after the rows are written, so updateCatalogues measures age from the last
            // stored fetch.
            Preferences.getInstance().putLong("CATALOGUE_DATA_TS", System.currentTimeMillis());
            Analytics.track(8, 153, null);
            // The list is rebuilt when the plans for these products arrive (events 108/109).
            PlanRepository.getInstance().syncPlans(false);
        } else {
            for (JsonElement product : object.getAsJsonArray("products")) {
                JsonObject row = product.getAsJsonObject();
                // Each product's chapters are stored with that product's productId. Their nested
                // topics then get the chapter's chapterId through CHILDREN.
                store("chapter", row.getAsJsonArray("chapters"), "productId", row.get("productId").getAsString());
            }
            ContentValues values = new ContentValues();
            values.put("isBotsFetchListRequired", 0);
            // Clears isBotsFetchListRequired on the catalogue named in the reply, marking its
            // topics as fetched.
            MasterDatabase.getInstance().updateRows("catalogue", values, "catalogueId=?", new String[]{object.get("catalogueId").getAsString()});
            Analytics.track(8, 155, null);
        }
        return 1;
    }

    /** Stores rows (and their nested rows) whose keys are the table's columns. */
    static void store(String table, JsonArray rows, String parentColumn, String parentId) {
        // A missing array stores nothing, which also ends the recursion for rows without children.
        if (rows == null) {
            return;
        }
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            ContentValues values = new ContentValues();
            // The parent key is put first, so a row field of the same name overwrites it.
            if (parentColumn != null) {
                values.put(parentColumn, parentId);
            }
            for (Map.Entry<String, JsonElement> field : row.entrySet()) {
                // Only primitives become columns, each in its string form, so true becomes "true"
                // and 7 becomes "7". Nested arrays, objects and JSON nulls are skipped here.
                if (field.getValue().isJsonPrimitive()) {
                    values.put(field.getKey(), field.getValue().getAsString());
                }
            }
            MasterDatabase.getInstance().replace(table, null, values);
            for (String[] child : CHILDREN) {
                if (row.has(child[0])) {
                    // The child's parent column is this table's name plus Id, filled with this
                    // row's own id. For example, a catalogue row with catalogueId 4 and a
                    // categories array yields category rows with catalogueId "4". A row without
                    // its own id gives its children a null parent id.
                    store(child[1], row.getAsJsonArray(child[0]), table + "Id", values.getAsString(table + "Id"));
                }
            }
        }
    }

    /** Reads rows into gson beans whose fields are named as the columns. */
    static <T> ArrayList<T> read(Class<T> type, String sql, String... args) {
        ArrayList<T> rows = new ArrayList<T>();
        Cursor cursor = MasterDatabase.getInstance().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // Each row passes through JSON so gson can fill fields named like the columns; columns
            // without a matching field are ignored.
            rows.add(JsonUtils.fromJson(toJson(cursor).toString(), type));
        }
        cursor.close();
        return rows;
    }

    /** The cursor's current row keyed by column name; NULL columns are left out. */
    static JsonObject toJson(Cursor cursor) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // NULL and BLOB columns fall to default and are left out, so the matching bean field
            // keeps its default value.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    row.addProperty(cursor.getColumnName(i), cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.addProperty(cursor.getColumnName(i), cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    row.addProperty(cursor.getColumnName(i), cursor.getString(i));
                    break;
                default:
                    break;
            }
        }
        return row;
    }

    private static <T> T first(ArrayList<T> rows) {
        // Null when nothing matched, so callers of getProduct and getCategory must check the
        // result.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** In the server's order. Never null. */
    public ArrayList<Catalogue> getCatalogues() {
        // read always builds a new list, so an empty table gives an empty list.
        return read(Catalogue.class, "SELECT * FROM catalogue ORDER BY sortKey");
    }

    public ArrayList<Category> getCategories(int catalogueId) {
        return read(Category.class, "SELECT * FROM category WHERE catalogueId=? ORDER BY sortKey", String.valueOf(catalogueId));
    }

    public ArrayList<Product> getProducts(int categoryId) {
        return read(Product.class, "SELECT * FROM product WHERE categoryId=? ORDER BY sortKey", String.valueOf(categoryId));
    }

    public ArrayList<Trend> getTrends(int chapterId) {
        return read(Trend.class, "SELECT * FROM topic WHERE chapterId=? ORDER BY sortKey", String.valueOf(chapterId));
    }

    public Product getProduct(int productId) {
        return first(read(Product.class, "SELECT * FROM product WHERE productId=?", String.valueOf(productId)));
    }

    public Category getCategory(int categoryId) {
        return first(read(Category.class, "SELECT * FROM category WHERE categoryId=?", String.valueOf(categoryId)));
    }

    /** Premium catalogues first (the catalogue list relies on it). */
    public ArrayList<CatalogueViewModel> getCatalogueViewModels() {
        ArrayList<CatalogueViewModel> viewModels = new ArrayList<CatalogueViewModel>();
        // isPremiumCatalogue DESC puts catalogues marked 1 before those marked 0, and sortKey
        // orders each group.
        for (Catalogue catalogue : read(Catalogue.class, "SELECT * FROM catalogue ORDER BY isPremiumCatalogue DESC, sortKey")) {
            viewModels.add(new CatalogueViewModel(catalogue));
        }
        return viewModels;
    }

    public ArrayList<CategoryViewModel> getCategoryViewModels(int catalogueId) {
        ArrayList<CategoryViewModel> viewModels = new ArrayList<CategoryViewModel>();
        for (Category category : getCategories(catalogueId)) {
            viewModels.add(new CategoryViewModel(category));
        }
        return viewModels;
    }

    /**
     * The products of a premium or paid catalogue are locked until the user subscribes
     * (hasPremiumPlan, whether a premium plan is on sale, does not change that).
     */
    public ArrayList<ProductViewModel> getProductViewModels(int catalogueId, int categoryId, boolean hasPremiumPlan, boolean isSubscribed) {
        Catalogue catalogue = first(read(Catalogue.class, "SELECT * FROM catalogue WHERE catalogueId=?", String.valueOf(catalogueId)));
        // An unknown catalogueId leaves products unlocked. A premium catalogue locks every product
        // while isSubscribed is false and none once it is true.
        boolean locked = catalogue != null && (catalogue.isPremium() || catalogue.isAllPaid()) && !isSubscribed;
        ArrayList<ProductViewModel> viewModels = new ArrayList<ProductViewModel>();
        for (Product product : getProducts(categoryId)) {
            viewModels.add(new ProductViewModel(product, catalogueId, locked));
        }
        return viewModels;
    }

    /** Two tips while the user has not started any topic. */
    public ArrayList<SecondWalkthroughItem> getSecondWalkthroughItems(Context context) {
        ArrayList<SecondWalkthroughItem> items = new ArrayList<SecondWalkthroughItem>();
        // -1 counts every started topic, so the tips appear only while that count is 0.
        if (BotStats.getInstance().getTopicCount(UserManager.getInstance().getSelfUserName(), -1) < 1) {
            items.add(new SecondWalkthroughItem(context.getString(R.string.lbl_walkthrough_pick_course)));
            items.add(new SecondWalkthroughItem(context.getString(R.string.lbl_walkthrough_start_topic)));
        }
        return items;
    }

    /** Topics to finish before the expert chat unlocks (from the first catalogue). */
    public int getHelpItemThreshold() {
        ArrayList<Catalogue> catalogues = getCatalogues();
        // 1 when no catalogue is stored; otherwise the first catalogue by sortKey decides.
        return catalogues.isEmpty() ? 1 : catalogues.get(0).getUnlockExpertBotCount();
    }

    public boolean isHelpItemUnlocked() {
        // For example, with a threshold of 3, two finished topics keep it locked and the third
        // unlocks it.
        return BotStats.getInstance().getBotCount(UserManager.getInstance().getSelfUserName(), -1) >= getHelpItemThreshold();
    }

    public HelpItem getHelpItem(Context context) {
        // The first argument is the locked flag, the inverse of isHelpItemUnlocked.
        return new HelpItem(!isHelpItemUnlocked(), getHelpItemThreshold());
    }

    /** A reminder while some listed course is locked, else null. */
    public PaymentReminderItem getPaymentReminderItem(Context context, ArrayList<CatalogueViewModel> catalogues) {
        int locked = 0;
        for (CatalogueViewModel catalogue : catalogues) {
            for (CategoryViewModel category : catalogue.getCategories()) {
                for (ProductViewModel product : category.getProducts()) {
                    // Counts locked products across all three levels. Two catalogues with 1 and 2
                    // locked products give a reminder for 3.
                    locked += product.isLocked() ? 1 : 0;
                }
            }
        }
        return locked > 0 ? new PaymentReminderItem(locked) : null;
    }

    /** Keeps a link that needs the plans (followed when they arrive). */
    public void handleDeepLink(String link) {
        planLink = link;
    }

    public String getPlanLink() {
        return planLink;
    }

    public void clearPlanLink() {
        planLink = null;
    }

    /** The product whose progress must be read again when the catalogue shows up, or -1. */
    public int getPendingRefreshId() {
        return pendingRefreshId;
    }

    public void setPendingRefreshId(int productId) {
        pendingRefreshId = productId;
    }

    /** Remembers the opened topic; its product's progress is refreshed on return. */
    public void selectTrend(int trendId) {
        Preferences.getInstance().putInt("CURRENT_TREND_ID", trendId);
        // Maps the topic to its product through its chapter. When no row matches, CURRENT_TREND_ID
        // is still written but pendingRefreshId keeps its earlier value.
        Cursor cursor = MasterDatabase.getInstance().rawQuery("SELECT chapter.productId FROM topic JOIN chapter ON topic.chapterId=chapter.chapterId WHERE trendId=?", new String[]{String.valueOf(trendId)});
        if (cursor.moveToFirst()) {
            pendingRefreshId = cursor.getInt(0);
        }
        cursor.close();
    }

    /** Saves the current selection; -1 leaves a level as it was. */
    public void saveProductSelection(int productId, int categoryId, int catalogueId) {
        String[] keys = {"CURRENT_PRODUCT_ID", "CURRENT_CATEGORY_ID", "CURRENT_CATALOGUE_ID"};
        int[] ids = {productId, categoryId, catalogueId};
        for (int i = 0; i < keys.length; i++) {
            // For example, (12, -1, 3) writes CURRENT_PRODUCT_ID 12 and CURRENT_CATALOGUE_ID 3 and
            // keeps the stored category.
            if (ids[i] != -1) {
                Preferences.getInstance().putInt(keys[i], ids[i]);
            }
        }
    }
}
