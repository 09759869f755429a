/*
 * Holds the view model as a plain Object, so readers must cast it to the type that matches
 * itemType. Nothing here checks that the two agree.
 */
package com.dordavia.sling.model.viewmodel;

/**
 * One row of the catalogue list: its view type (CatalogueAdapter) and what it shows.
 */
public class CatalogueListItem {
    private final int itemType;
    private final Object viewModel;

    public CatalogueListItem(int itemType, Object viewModel) {
        this.itemType = itemType;
        this.viewModel = viewModel;
    }

    public int getItemType() {
        return itemType;
    }

    public Object getViewModel() {
        return viewModel;
    }
}
