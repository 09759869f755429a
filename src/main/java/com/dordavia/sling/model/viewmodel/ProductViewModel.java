/*
 * Wraps a Product with its catalogue id, a lock flag fixed at construction, and the user's
 * progress, which is read from CourseManager.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.dao.UserManager;
import com.dordavia.sling.livechat.CourseManager;
import com.dordavia.sling.model.catalogue.Product;

public class ProductViewModel {
    private final Product product;
    private final int catalogueId;
    private final boolean locked;
    private int progress;

    public ProductViewModel(Product product, int catalogueId, boolean locked) {
        this.product = product;
        this.catalogueId = catalogueId;
        this.locked = locked;
        // Progress is read during construction, so building one calls CourseManager and
        // UserManager at once and passes the product straight to CourseManager.
        initProductProgress();
    }

    /** Reads again the share of the product's topics the user has finished (0-100). */
    public void initProductProgress() {
        // Call this again after the user finishes a topic; otherwise progress keeps the value from
        // the last time it was read.
        progress = CourseManager.getInstance().getProgress(UserManager.getInstance().getSelfUserName(), product);
    }

    public int getProductId() {
        return product.getProductId();
    }

    public int getCategoryId() {
        return product.getCategoryId();
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getProductName() {
        return product.getProductName();
    }

    public boolean isLocked() {
        return locked;
    }

    public int getProgress() {
        return progress;
    }
}
