/*
 * Wraps one Category, forwards its id and name, and holds the view models of that category's
 * products.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;

public class CategoryViewModel {
    private final Category category;
    /**
     * Starts as an empty list. setProducts replaces the instance outright, even with null, and
     * getProducts returns the live list.
     */
    private ArrayList<ProductViewModel> products = new ArrayList<ProductViewModel>();

    public CategoryViewModel(Category category) {
        this.category = category;
    }

    public int getCategoryId() {
        return category.getCategoryId();
    }

    public String getCategoryName() {
        return category.getCategoryName();
    }

    public ArrayList<ProductViewModel> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<ProductViewModel> products) {
        this.products = products;
    }
}
