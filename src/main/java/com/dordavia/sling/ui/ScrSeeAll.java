/*
 * Hosts a SeeAllFragment. It is set up either from a deep-link URI whose payload query parameter
 * is a category id, or from the launch extras.
 */
package com.dordavia.sling.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.CatalogueManager;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.util.StringUtils;

public class ScrSeeAll extends BaseNavigationActivity {

	/**
	 * These values are stored under DATA_TYPE_KEY in the fragment arguments.
	 */
	public static int TYPE_CATEGORY = 0;
	public static int TYPE_LIST = 1;
	public static int TYPE_PRODUCTS = 3;

	public static String DATA_TYPE_KEY = "DATA_TYPE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_see_all);
		Fragment f = new SeeAllFragment();
		Uri data = getIntent().getData();
		if (data != null && StringUtils.isNotEmpty(data.getQueryParameter("payload"))) {
			String categoryId = data.getQueryParameter("payload");
			Category category = null;
			try {
				// For example, payload "12" looks up category 12, while a non-numeric payload
				// throws and leaves category null.
				category = CatalogueManager.getInstance().getCategory(Integer.valueOf(categoryId));
			} catch (NumberFormatException e) {
				// Any other payload names no category.
			}

			// An unknown or unparsable category closes the screen without showing anything.
			if (category == null) {
				finish();
				return;
			}

			// Records the chosen category, with -1 for the other two selection values, before
			// opening it as a list.
			CatalogueManager.getInstance().saveProductSelection(-1, category.getCategoryId(), -1);
			Bundle bundle = new Bundle();
			bundle.putInt(DATA_TYPE_KEY, TYPE_LIST);
			f.setArguments(bundle);
		} else {
			if(getIntent().getExtras() != null) {
				f.setArguments(getIntent().getExtras());
			}
		}
		addFragment(f, R.id.flContainer);
	}
}
