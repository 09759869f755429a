/*
 * Holds read-only ids and a name, where productId links the chapter to its parent product. With no
 * setters, the fields stay 0 or null until set by reflection.
 */
package com.dordavia.sling.model.catalogue;

/**
 * A chapter row (table chapter) of one product.
 */
public class Chapter {
    private int chapterId;
    private int productId;
    private String chapterName;

    public int getChapterId() {
        return chapterId;
    }

    public int getProductId() {
        return productId;
    }

    public String getChapterName() {
        return chapterName;
    }
}
