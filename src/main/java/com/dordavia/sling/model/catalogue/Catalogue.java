/*
 * Exposes the int flag columns as booleans, where exactly 1 means true and any other value means
 * false.
 */
package com.dordavia.sling.model.catalogue;

/**
 * A catalogue row (table catalogue); gson bean read from the server reply and from the database.
 */
public class Catalogue {
    private int catalogueId;
    private String catalogueName;
    private int isPremiumCatalogue;
    private int isAllPaid;
    private int isBotsFetchListRequired;
    /**
     * Defaults to 1, unlike the other ints. An object built through the no-arg constructor without
     * this field set still returns 1 from getUnlockExpertBotCount.
     */
    private int unlockExpertBotCount = 1;

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getCatalogueName() {
        return catalogueName;
    }

    public boolean isPremium() {
        return isPremiumCatalogue == 1;
    }

    public boolean isAllPaid() {
        return isAllPaid == 1;
    }

    public boolean isBotsFetchListRequired() {
        return isBotsFetchListRequired == 1;
    }

    public int getUnlockExpertBotCount() {
        return unlockExpertBotCount;
    }
}
