/*
 * Holds read-only fields with no setters, where categoryId links the product to its category. This
 * class does not compute productTopicCount; it is stored as given.
 */
package com.dordavia.sling.model.catalogue;

/**
 * A product (course) row (table product).
 */
public class Product {
    private int productId;
    private String productName;
    private String imageURL;
    private int categoryId;
    private int productTopicCount;

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getProductTopicCount() {
        return productTopicCount;
    }
}
