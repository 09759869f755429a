/*
 * Wraps the premium catalogues' view models, keeping and returning the list it was given as the
 * same instance.
 */
package com.dordavia.sling.model.viewmodel;

import java.util.ArrayList;

public class PremiumCataloguesViewModel {
    private final ArrayList<CatalogueViewModel> catalogues;

    public PremiumCataloguesViewModel(ArrayList<CatalogueViewModel> catalogues) {
        this.catalogues = catalogues;
    }

    public ArrayList<CatalogueViewModel> getCatalogues() {
        return catalogues;
    }
}
