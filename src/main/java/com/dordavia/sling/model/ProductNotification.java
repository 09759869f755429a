/*
 * Holds three ids, for the product, category and catalogue, read through getters; the class has no
 * constructor or setters.
 */
package com.dordavia.sling.model;

/**
 * The "payload" of a course link or notification: the product to open and where it sits.
 */
public class ProductNotification {
    private int productId;
    private int categoryId;
    private int catalogueId;

    public int getProductId() {
        return productId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getCatalogueId() {
        return catalogueId;
    }
}
