/*
 * Fills a vertical list for a "see all" screen from CatalogueManager, using the type argument and
 * the category or catalogue id stored in Preferences. The type picks which categories are read.
 * Each category then adds either one row that opens its own list, or all of its products built for
 * the user's plan.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.util.Preferences;

import java.util.ArrayList;

/**
 * "See all" (argument DATA_TYPE): the categories of the selected catalogue (TYPE_CATEGORY), the
 * products of the selected category (TYPE_LIST) or those of the selected catalogue (TYPE_PRODUCTS).
 */
public class SeeAllFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_see_all, container, false);
        LinearLayout list = (LinearLayout) rootView.findViewById(R.id.llItems);
        // With no arguments, or no type in them, the screen shows the single-category list.
        int type = getArguments() == null ? ScrSeeAll.TYPE_LIST : getArguments().getInt(ScrSeeAll.DATA_TYPE_KEY, ScrSeeAll.TYPE_LIST);
        ArrayList<Category> categories = new ArrayList<Category>();
        if (type == ScrSeeAll.TYPE_LIST) {
            Category category = CatalogueManager.getInstance().getCategory(Preferences.getInstance().getInt("CURRENT_CATEGORY_ID", -1));
            // An unknown category leaves the list empty and the title unchanged.
            if (category != null) {
                categories.add(category);
                getActivity().setTitle(category.getCategoryName());
            }
        } else {
            categories = CatalogueManager.getInstance().getCategories(Preferences.getInstance().getInt("CURRENT_CATALOGUE_ID", -1));
        }
        for (final Category category : categories) {
            // Category rows open a TYPE_LIST screen for that category instead of showing its
            // products.
            if (type == ScrSeeAll.TYPE_CATEGORY) {
                CatalogueAdapter.addItem(list, category.getCategoryName(), "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CatalogueAdapter.openSeeAll(getActivity(), ScrSeeAll.TYPE_LIST, category.getCategoryId(), -1);
                    }
                });
                continue;
            }
            // TYPE_LIST and TYPE_PRODUCTS both end here, for one category or for every category of
            // the catalogue; the product models are built with the user's premium and subscription
            // state.
            for (ProductViewModel product : CatalogueManager.getInstance().getProductViewModels(category.getCatalogueId(), category.getCategoryId(),
                    PlanRepository.getInstance().isPremiumPlan(), PlanRepository.getInstance().isSubscribed())) {
                CatalogueAdapter.addProduct(list, product);
            }
        }
        return rootView;
    }
}
