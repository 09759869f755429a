/*
 * Holds read-only ids and a name, where catalogueId links the category to its parent catalogue.
 * All fields stay 0 or null until set by reflection.
 */
package com.dordavia.sling.model.catalogue;

/**
 * A category row (table category).
 */
public class Category {
    private int categoryId;
    private String categoryName;
    private int catalogueId;

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCatalogueId() {
        return catalogueId;
    }
}
