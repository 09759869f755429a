/*
 * Wraps one Catalogue and forwards the id, name and premium flag to it, adding a mutable list of
 * its category view models. A null Catalogue makes those forwarding getters throw.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.catalogue.Catalogue;

import java.util.ArrayList;

public class CatalogueViewModel {
    private final Catalogue catalogue;
    /**
     * Starts empty rather than null, so it can be iterated without a check until setCategories
     * stores a null, which it keeps as given.
     */
    private ArrayList<CategoryViewModel> categories = new ArrayList<CategoryViewModel>();

    public CatalogueViewModel(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    public int getCatalogueId() {
        return catalogue.getCatalogueId();
    }

    public String getCatalogueName() {
        return catalogue.getCatalogueName();
    }

    public boolean isPremium() {
        return catalogue.isPremium();
    }

    public ArrayList<CategoryViewModel> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<CategoryViewModel> categories) {
        this.categories = categories;
    }
}
