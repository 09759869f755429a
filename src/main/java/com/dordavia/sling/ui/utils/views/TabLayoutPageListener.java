/*
 * Adds nothing to the support library's TabLayoutOnPageChangeListener. Registered on a ViewPager,
 * it moves the given TabLayout's indicator and selection as pages change.
 */
package com.dordavia.sling.ui.utils.views;

import android.support.design.widget.TabLayout;

/**
 * Keeps the selected tab in step with the pager.
 */
public class TabLayoutPageListener extends TabLayout.TabLayoutOnPageChangeListener {

	public TabLayoutPageListener(TabLayout tabLayout) {
		super(tabLayout);
	}
}
