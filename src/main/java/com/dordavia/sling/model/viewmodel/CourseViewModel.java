/*
 * Holds an immutable snapshot: all five values are fixed in the constructor, so a change in
 * progress needs a new object.
 */
package com.dordavia.sling.model.viewmodel;

/**
 * A course the user has started: its product and how far the user got (0-100).
 */
public class CourseViewModel {
    private final int productId;
    private final int categoryId;
    private final int catalogueId;
    private final String productName;
    private final int progress;

    /**
     * The three int ids sit side by side in product, category, catalogue order, so swapping them
     * compiles silently. Progress is stored as given and not clamped to 0-100.
     */
    public CourseViewModel(int productId, int categoryId, int catalogueId, String productName, int progress) {
        this.productId = productId;
        this.categoryId = categoryId;
        this.catalogueId = catalogueId;
        this.productName = productName;
        this.progress = progress;
    }

    public int getProductId() {
        return productId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getProductName() {
        return productName;
    }

    public int getProgress() {
        return progress;
    }
}
